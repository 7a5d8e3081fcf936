package com.soltevo.oncloud.rest.encryption

import java.io.{StringReader, StringWriter}
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Date

import com.soltevo.oncloud.server.{Reply, TestOccm}
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.{BasicConstraints, Extension, SubjectPublicKeyInfo}
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.junit.Assert._
import org.junit.Test
import spray.json._

/**
 * The certificates the server keeps, through REST: its HTTPS certificate signed from its own CSR,
 * the CAs it trusts, the client certificate it shows key managers (signed from its CSR), and the
 * key managers with their CA certificates. A test CA signs.
 */
class CertificatesTest {
  import CertificatesTest._

  private val admin = TestOccm.admin

  private def json(field: String, value: String) = JsObject(field -> JsString(value)).compactPrint

  private def ok(reply: Reply): Reply = {
    assertTrue(reply.toString, reply.status < 300)
    reply
  }

  @Test
  def theServersCertificateIsSignedFromItsRequest(): Unit = {
    val csr = ok(admin.call("POST", "occm/key-store", """{"commonName": "occm.oncloud.test"}""")).field("csr")
    val installed = ok(admin.call("POST", "occm/key-store/signed-certificate", json("occmCertificate", signed(csr) + pem(ca))))
    assertEquals(("CN=occm.oncloud.test", "CN=Test CA"), (installed.field("subjectName"), installed.field("directIssuerName")))
    assertEquals(installed.field("serialNumber"), admin.call("GET", "occm/key-store/signed-certificate").field("serialNumber"))
    assertEquals(400, admin.call("POST", "occm/key-store/signed-certificate", json("occmCertificate", "not a certificate")).status)
  }

  @Test
  def trustedCertificatesAreAddedAndDeleted(): Unit = {
    val boundary = "test-boundary"
    val upload = ok(admin.call("POST", "occm/key-store/trusted-certificate-file",
      s"""--$boundary\r\nContent-Disposition: form-data; name="certificate"; filename="ca.pem"\r\n\r\n${pem(ca)}\r\n--$boundary--\r\n""",
      Map("Content-Type" -> s"multipart/form-data; boundary=$boundary", "filename" -> "ca.pem")))
    val id = upload.field("id")
    def listed = admin.call("GET", "occm/key-store/user-trusted-certificates").json.asInstanceOf[JsArray].elements.map(_.asJsObject.fields)
      .find(_("id") == JsString(id))
    assertEquals(Some(JsString("CN=Test CA")), listed.map(_("certificateInfo").asJsObject.fields("subjectName")))
    ok(admin.call("DELETE", s"occm/key-store/trusted-certificate/$id"))
    assertTrue(listed.forall(_("status") == JsString("PENDING_DELETED")))
    assertEquals(404, admin.call("DELETE", "occm/key-store/trusted-certificate/cert-none").status)
  }

  @Test
  def theClientCertificateMustAnswerTheServersRequest(): Unit = {
    val csr = ok(admin.call("POST", "occm/encryption/csr")).field("csr")
    assertEquals(csr, admin.call("GET", "occm/encryption/csr").field("csr"))
    assertEquals(404, admin.call("POST", "occm/encryption/certificate", json("occmCertificate", pem(ca))).status)
    val installed = ok(admin.call("POST", "occm/encryption/certificate", json("occmCertificate", signed(csr))))
    assertEquals("CN=Test CA", installed.field("directIssuerName"))
    assertEquals(installed.field("publicId"), admin.call("GET", "occm/encryption/certificate").field("publicId"))
  }

  @Test
  def keyManagersAndTheirCaCertificatesAreKept(): Unit = {
    val caId = ok(admin.call("POST", "occm/encryption/key-managers-ca-certificates", json("certificate", pem(ca)))).field("publicId")
    assertEquals(400, admin.call("POST", "occm/encryption/key-managers-ca-certificates", json("certificate", pem(ca))).status)
    assertEquals("CN=Test CA", admin.call("GET", s"occm/encryption/key-managers-ca-certificates/$caId").field("subjectName"))
    ok(admin.call("DELETE", s"occm/encryption/key-managers-ca-certificates/$caId"))
    assertEquals(404, admin.call("GET", s"occm/encryption/key-managers-ca-certificates/$caId").status)

    val id = ok(admin.call("POST", "occm/encryption/key-managers", """{"name": "km1", "address": "10.1.2.3"}""")).field("publicId")
    assertEquals(400, admin.call("POST", "occm/encryption/key-managers", """{"name": "km2", "address": "no-address"}""").status)
    assertEquals("10.1.2.4", ok(admin.call("PUT", s"occm/encryption/key-managers/$id", """{"name": "km1", "address": "10.1.2.4"}""")).field("address"))
    assertEquals("10.1.2.4", admin.call("GET", s"occm/encryption/key-managers/$id").field("address"))
    ok(admin.call("DELETE", s"occm/encryption/key-managers/$id"))
    assertEquals(404, admin.call("GET", s"occm/encryption/key-managers/$id").status)
  }
}

object CertificatesTest {
  private val caKeys = {
    val generator = KeyPairGenerator.getInstance("RSA")
    generator.initialize(2048)
    generator.generateKeyPair()
  }
  private val caName = new X500Name("CN=Test CA")

  private def certificate(subject: X500Name, key: SubjectPublicKeyInfo, isCa: Boolean): X509Certificate = {
    val now = System.currentTimeMillis
    val builder = new X509v3CertificateBuilder(caName, BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), subject, key)
    if (isCa) builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
    new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate)))
  }

  val ca: X509Certificate = certificate(caName, SubjectPublicKeyInfo.getInstance(caKeys.getPublic.getEncoded), isCa = true)

  def pem(certificate: X509Certificate): String = {
    val text = new StringWriter
    val writer = new JcaPEMWriter(text)
    try writer.writeObject(certificate) finally writer.close()
    text.toString
  }

  /** The CA's answer to a certificate signing request. */
  def signed(csr: String): String = {
    val request = new PEMParser(new StringReader(csr)).readObject().asInstanceOf[PKCS10CertificationRequest]
    pem(certificate(request.getSubject, request.getSubjectPublicKeyInfo, isCa = false))
  }
}
