/*
 * Each test drives the running server that TestOccm holds: over REST as the admin, through the
 * actor system, and through the S3 and upload folders it exposes. Those are shared with other
 * tests, so each test reads a baseline first and waits for a change relative to it. It never
 * assumes an empty state, and it switches ASUP off again in a finally block. The trigger tests are
 * skipped when no local S3 endpoint is configured. The push test starts the server itself and
 * saves a tenant and a working environment of its own.
 */
package com.soltevo.oncloud.asup

import java.io.File

import com.soltevo.oncloud.asup.actor.ExternalAsupTriggerActor
import com.soltevo.oncloud.asup.actor.ExternalAsupTriggerActor.TriggerExternalCheck
import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.common.dao.PersistenceTest
import com.soltevo.oncloud.nps.model.{ClusterCredentials, Vsa}
import com.soltevo.oncloud.security.OnCloudSecurityManager
import com.soltevo.oncloud.server.{Caller, OccmActorServer, TestOccm}
import com.soltevo.oncloud.tenant.dao.TenantDao
import com.soltevo.oncloud.tenant.model.Tenant
import com.soltevo.oncloud.workingenvironment.dao.VsaWorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, VsaWorkingEnvironmentType}
import org.junit.Assert._
import org.junit.{Assume, Test}
import spray.json.{JsArray, JsString}

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * AutoSupport that runs here: a trigger another instance leaves in the trigger bucket for this
 * system has the scheduled check send an ASUP bundle to the upload address (the ASUP stand-in) and
 * clear the trigger; the bundles VSAs push are kept per working environment, the newest only, and
 * a push without the environment's hash is refused.
 */
class AsupTasksTest {

  @Test
  def anExternalTriggerSendsAnAsupAndIsCleared(): Unit = {
    Assume.assumeTrue("s3rver is not installed", TestOccm.s3Endpoint.isDefined)
    val admin = TestOccm.admin
    val systemId = new Caller().call("GET", "occm/system/about").field("systemId")
    // list returns null when the upload directory does not exist yet, so null counts as zero
    // uploaded bundles.
    val uploaded = Option(TestOccm.asupDirectory.list).fold(0)(_.length)
    assertEquals(204, admin.call("PUT", "occm/asup", """{"enabled": true}""").status)
    try {
      // The trigger is the object named after this system's id in the trigger bucket; its content
      // is not checked here.
      TestOccm.s3.putObject("oncloud-asup-trigger", s"$systemId.obj", "send one")
      // The check message goes straight to the trigger actor instead of waiting for its schedule.
      // The headless context is marked as scheduled, like the real timer run.
      OccmActorServer.actorSystem.actorSelection(s"/user/${ExternalAsupTriggerActor.name}") !
        TriggerExternalCheck(RequestContext.headless("Trigger Asup", auditEnabled = false, isSched = true))
      // Success means exactly one more bundle than the baseline and then the trigger object gone.
      // Both waits poll for up to 60 seconds.
      TestOccm.waitFor("the bundle uploaded", 60)(TestOccm.asupDirectory.list.length == uploaded + 1)
      TestOccm.waitFor("the trigger cleared", 60)(!TestOccm.s3.doesObjectExist("oncloud-asup-trigger", s"$systemId.obj"))
    } finally admin.call("PUT", "occm/asup", """{"enabled": false}""")
  }

  @Test
  def anAsupThatFailsToUploadEndsFailedAndKeepsItsTrigger(): Unit = {
    Assume.assumeTrue("s3rver is not installed", TestOccm.s3Endpoint.isDefined)
    val admin = TestOccm.admin
    val systemId = new Caller().call("GET", "occm/system/about").field("systemId")
    val configDao = new ConfigDao()(OccmActorServer.actorSystem)
    implicit val context: OccmContext = OccmContext("test", "test", "asup-test", auditEnabled = false)
    // Counts the audit groups with this action name and the status Failed among the newest 50
    // entries. Other tests write to the same audit log, so results are compared with the counts
    // taken before.
    def failed(action: String) = admin.call("GET", "audit?limit=50").json.asInstanceOf[JsArray].elements.map(_.asJsObject.fields)
      .count(group => group("actionName") == JsString(action) && group("status") == JsString("Failed"))
    val (triggersFailed, sendsFailed) = (failed("Asup Trigger"), failed("Send Asup"))
    assertEquals(204, admin.call("PUT", "occm/asup", """{"enabled": true}""").status)
    // Points the upload at a path under the upload address that does not exist, so every send in
    // this test fails at the upload step.
    Await.result(configDao.setValue(ConfigPaths.ASUP_URL, s"${TestOccm.asup.url}/gone"), 30.seconds)
    try {
      TestOccm.s3.putObject("oncloud-asup-trigger", s"$systemId.obj", "send one")
      OccmActorServer.actorSystem.actorSelection(s"/user/${ExternalAsupTriggerActor.name}") !
        TriggerExternalCheck(RequestContext.headless("Trigger Asup", auditEnabled = false, isSched = true))
      TestOccm.waitFor("the triggered ASUP to fail", 120)(failed("Asup Trigger") == triggersFailed + 1)
      // A failed triggered send leaves the trigger object in place.
      assertTrue(TestOccm.s3.doesObjectExist("oncloud-asup-trigger", s"$systemId.obj"))

      // The REST send only accepts the request with 202. Its failure shows up later, only as a new
      // failed Send Asup audit entry.
      assertEquals(202, admin.call("POST", "occm/asup/send").status)
      TestOccm.waitFor("the ASUP sent from the REST API to fail", 120)(failed("Send Asup") == sendsFailed + 1)
    } finally {
      // The trigger object, the real upload URL and the disabled flag are all restored even when
      // an assertion fails, because later tests share them.
      TestOccm.s3.deleteObject("oncloud-asup-trigger", s"$systemId.obj")
      Await.result(configDao.setValue(ConfigPaths.ASUP_URL, TestOccm.asup.url), 30.seconds)
      admin.call("PUT", "occm/asup", """{"enabled": false}""")
    }
  }

  @Test
  def theNewestBundleAVsaPushesIsKept(): Unit = {
    TestOccm.start()
    val tenant = new TenantDao().save(Tenant("tenant-asup", "", "cc"))
    // The hash and the folder below use the saved environment's publicId.
    val we = new VsaWorkingEnvironmentDao().save(VsaWorkingEnvironment("we-asup", "vpc-6", null, tenant,
      Vsa("10.0.0.10", new ClusterCredentials("admin", "svm-secret6"), "stack-6"), PersistenceTest.saveUser("asup@oncloud.test", tenant),
      "us-east-1", VsaWorkingEnvironmentType.AWS, null)).publicId
    // The push URL carries the SHA-256 hash of the public id in Base64, with slashes removed
    // because it is a single path segment.
    val hash = OnCloudSecurityManager.removeSlashFromHash(OnCloudSecurityManager.toSha256AsBase64(we))
    def push(hash: String, file: String) = new Caller().call("PUT", s"occm/asup/asup-from-ontap-cloud/$hash/$we/$file", s"bundle $file",
      Map("Content-Type" -> "application/octet-stream")).status
    // Pushed bundles land under asup/, in a folder named after the environment's name and public
    // id.
    val folder = new File(s"asup/we-asup-$we")

    assertEquals(202, push(hash, "first.7z"))
    TestOccm.waitFor("first.7z", 60)(new File(folder, "first.7z").isFile)
    // A push with the wrong hash still gets 202. The refusal shows only at the end, where other.7z
    // is not in the folder.
    assertEquals(202, push("not-its-hash", "other.7z"))
    assertEquals(202, push(hash, "second.7z"))
    // The second valid push replaces the first, so the folder holds exactly one file at the end.
    TestOccm.waitFor("second.7z in place of first.7z", 60)(new File(folder, "second.7z").isFile && !new File(folder, "first.7z").exists)
    assertEquals(Seq("second.7z"), folder.list.toSeq)
  }
}
