package com.soltevo.oncloud.workingenvironment

import com.soltevo.oncloud.rest.encryption.CertificatesTest
import com.soltevo.oncloud.server.TestOccm
import com.soltevo.oncloud.server.TestOccm.waitFor
import org.junit.Assert._
import org.junit.Test
import spray.json.DefaultJsonProtocol._
import spray.json._

/**
 * The storage-encryption jobs on one AWS VSA created with ONTAP encryption, through the program's
 * REST API (TestOccm) against the AWS, cluster and key-manager stand-ins: the create sets up the
 * cluster's client certificate, key-manager CA certificate and key manager; the key-manager CA
 * certificate and the client certificate are then replaced, and key managers added and deleted.
 */
class AwsVsaEncryptionTest {

  import AwsVsaEncryptionTest._
  import AwsVsaTest._

  private def encryption = field(describe(vsa, "encryptionProperties"), "encryptionProperties")

  private def keyManagers = field(encryption, "keyManagers").convertTo[Seq[JsObject]].map(k => str(k, "address") -> str(k, "status")).toMap

  private def certificates(kind: String) = field(encryption, "encryptionCertificates").convertTo[Seq[JsObject]].filter(str(_, "certificateType") == kind)

  @Test
  def createdVsaEncryptsItsAggregatesWithItsKeyManager(): Unit = {
    assertEquals(JsTrue, field(encryption, "ontapEncryption"))
    assertEquals(Some("available"), keyManagers.get(first))
    assertEquals(Seq("ontapEncrypted"), admin.call("GET", s"vsa/aggregates?workingEnvironmentId=$vsa").json.convertTo[Seq[JsObject]].map(str(_, "encryptionType")).distinct)
    assertEquals(400, createRequest("vsaenc2", "standard-paygo", "m4.2xlarge", encrypted("KeyManager-none", firstCa)).status)
  }

  @Test
  def keyManagersAreAddedAndDeleted(): Unit = {
    assertEquals(204, admin.call("POST", s"vsa/encryption/$vsa/key-managers/$second").status)
    assertEquals(Some("available"), keyManagers.get(second))
    assertEquals(400, admin.call("POST", s"vsa/encryption/$vsa/key-managers/127.40.0.77").status)
    assertEquals(204, admin.call("DELETE", s"vsa/encryption/$vsa/key-managers/$second").status)
    assertEquals(Set(first), keyManagers.keySet)
    assertEquals(400, admin.call("DELETE", s"vsa/encryption/$vsa/key-managers/$first").status)
  }

  @Test
  def keyManagerCaCertificateIsReplaced(): Unit = {
    def update(id: String) = admin.call("POST", s"vsa/encryption/$vsa/update-key-manager-ca-certificate", s"""{"keyManagerCaCertificateId": "$id"}""")
    assertEquals(400, update("KeyManagerCaCertificate-none").status)
    assertEquals(secondCa, update(secondCa).field("publicId"))
    assertEquals(Seq("CN=KMIP CA 2"), certificates("server_ca").map(str(_, "subjectName")).filter(_.startsWith("CN=KMIP")))
    assertEquals(Some("available"), keyManagers.get(first))
  }

  @Test
  def clientCertificateIsRenewedByTheDelegateCa(): Unit = {
    val before = certificates("client").map(str(_, "serialNumber"))
    val renewed = admin.call("POST", s"vsa/encryption/$vsa/update-client-certificate")
    assertEquals(admin.call("GET", "occm/encryption/certificate").field("subjectName"), renewed.field("directIssuerName"))
    assertEquals(Seq(renewed.field("serialNumber")), certificates("client").map(str(_, "serialNumber")))
    assertNotEquals(before, certificates("client").map(str(_, "serialNumber")))
    assertTrue(admin.call("POST", s"vsa/encryption/$explore/update-client-certificate").body.contains("Only encrypted"))
  }
}

object AwsVsaEncryptionTest {

  import AwsVsaTest._

  val Seq(first, second) = TestOccm.KeyManagerAddresses

  /** The create request's part that asks for ONTAP encryption (its dataEncryptionType replaces the request's NONE). */
  def encrypted(keyManagerId: String, caId: String): String =
    s""", "dataEncryptionType": "ONTAP", "ontapEncryptionParameters": {"keyManagerIds": ["$keyManagerId"], "keyManagerCaCertificateId": "$caId"}"""

  private def added(path: String, body: JsValue): String = {
    val reply = admin.call("POST", path, body.compactPrint)
    assertEquals(reply.body, 200, reply.status)
    reply.field("publicId")
  }

  /**
   * The server's delegate CA certificate (signed from its CSR), two key-manager CA certificates
   * and a key manager at each key-manager address and one where none answers; a create with that
   * one alone is rolled back, and the VSA is then created (on the addresses it freed) with the first of each.
   */
  lazy val (firstCa, secondCa, vsa) = {
    val csr = admin.call("POST", "occm/encryption/csr").field("csr")
    added("occm/encryption/certificate", JsObject("occmCertificate" -> JsString(CertificatesTest.signed(csr))))
    val Seq(firstCa, secondCa) = Seq("KMIP CA 1", "KMIP CA 2").map(name =>
      added("occm/encryption/key-managers-ca-certificates", JsObject("certificate" -> JsString(stubs.zapi.Pki.selfSigned(name)))))
    val Seq(keyManager, _, unavailable) = Seq("kmip1" -> first, "kmip2" -> second, "kmipdown" -> "127.40.0.99").map { case (name, address) =>
      added("occm/encryption/key-managers", JsObject("name" -> JsString(name), "address" -> JsString(address)))
    }
    assertEquals(202, createRequest("vsaencdown", "standard-paygo", "m4.2xlarge", encrypted(unavailable, firstCa)).status)
    waitFor("vsaencdown rolled back")(admin.call("GET", "working-environments/exists/vsaencdown").body == "false")
    (firstCa, secondCa, AwsVsaTest.created("vsaenc", "standard-paygo", "m4.2xlarge", encrypted(keyManager, firstCa)))
  }
}
