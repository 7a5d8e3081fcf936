package com.soltevo.oncloud.rest.volumeView

import com.soltevo.oncloud.common.configuration.{ConfigActor, ConfigPaths}
import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.server.{Caller, TestOccm}
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test
import spray.json._

/**
 * The account settings of the volume view (managed volumes) through REST: the ONTAP Cloud password
 * its systems get (kept encrypted), the AWS tags its resources get, the user's own name and email;
 * with no managed volume, no action is required.
 */
class VolumeViewSettingsTest {

  @Test
  def theAccountSettingsOfManagedVolumesAreKept(): Unit = {
    val admin = TestOccm.admin
    admin.call("POST", "users", """{"firstName": "Vv", "lastName": "User", "email": "volume-view@oncloud.test", "roleId": "Role-1", "password": "User-pass1"}""")
    val user = Caller.login("volume-view@oncloud.test", "User-pass1")
    val path = "managed/aws/vsa/volumes"

    assertEquals(400, user.call("PUT", s"$path/ontap-cloud-password", """{"ontapCloudPassword": "short"}""").status)
    assertEquals(204, user.call("PUT", s"$path/ontap-cloud-password", """{"ontapCloudPassword": "Ontap-pass1"}""").status)
    assertEquals("true", user.call("GET", s"$path/ontap-cloud-password").field("exists"))
    val stored = ConfigFactory.parseFile(ConfigActor.appConfigFile).getString(s"occm.${ConfigPaths.STORAGE_PASSWORD}")
    assertEquals("Ontap-pass1", EncryptedStringType.decrypt(stored))

    val tags = """[{"tagKey": "team", "tagValue": "storage"}]"""
    assertEquals(204, user.call("PUT", s"$path/aws-tags", s"""{"tags": $tags}""").status)
    assertEquals(tags.parseJson, user.call("GET", s"$path/aws-tags").json)

    assertEquals(204, user.call("PUT", s"$path/update-user", """{"firstName": "Vera", "lastName": "View", "email": "vera@oncloud.test"}""").status)
    assertEquals(("Vera", "vera@oncloud.test"), (user.call("GET", "auth/current-user").field("firstName"), user.call("GET", "auth/current-user").field("email")))
    assertEquals(JsArray(), user.call("GET", s"$path/actions-required").json)
  }
}
