/*
 * Checks the server's own endpoints as TestOccm.admin and as an anonymous Caller. The tests cover
 * config values written and read back in flat, dotted and nested form, the environment switch seen
 * through the about endpoint, and simplicator settings. They also cover public about, flag and
 * placement reads, the task list while a call hangs, async answers polled by tab id, browser logs
 * reaching log4j, and audit entries for failed calls. Conditions that depend on background work go
 * through eventually, which hands them to TestOccm.waitFor. The environment test puts staging back
 * in a finally block.
 */
package com.soltevo.oncloud.rest.occm

import java.net.ServerSocket
import java.util.concurrent.ConcurrentLinkedQueue

import com.soltevo.oncloud.server.{Caller, DatabaseMigration, TestOccm}
import org.apache.log4j.spi.LoggingEvent
import org.apache.log4j.{AppenderSkeleton, Logger}
import org.junit.Assert._
import org.junit.Test
import spray.json.DefaultJsonProtocol._
import spray.json._

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/**
 * The server's own jobs through REST: its settings and environment, the simplicator settings, what
 * it tells about itself, its running tasks and queued async answers, the browsers' logs and the
 * audit log.
 */
class SystemTest {

  private val admin = TestOccm.admin

  /**
   * The by-name condition is evaluated again on each poll; the first argument is only the label.
   */
  private def eventually(condition: => Boolean): Unit = TestOccm.waitFor("30 s", 30)(condition)

  @Test
  def configValuesAreStoredAndReadBack(): Unit = {
    // The flat config body returns the stored value as a string field, even though it was sent as
    // a number.
    assertEquals("5697", admin.call("PUT", "occm/config", """{"keyManagerPort": 5697}""").field("keyManagerPort"))
    assertEquals("5697", admin.call("GET", "occm/config").field("keyManagerPort"))
    assertEquals("30 s", admin.call("GET", "occm/config/simplicator.monitor.modify-instance-type").field("value"))
    // A single-key PUT takes the value as a string plus a valueType. The all view then nests the
    // dotted key as encryption, then key-manager-port, and returns a JSON number.
    assertEquals(204, admin.call("PUT", "occm/config/encryption.key-manager-port", """{"value": "5696", "valueType": "int"}""").status)
    assertEquals("5696", admin.call("GET", "occm/config/encryption.key-manager-port").field("value"))
    assertEquals(JsNumber(5696), admin.call("GET", "occm/config/all").json.asJsObject.fields("encryption").asJsObject.fields("key-manager-port"))
    // A value that does not parse as the given int type is refused with 400.
    assertEquals(400, admin.call("PUT", "occm/config/encryption.key-manager-port", """{"value": "many", "valueType": "int"}""").status)
  }

  @Test
  def theEnvironmentChangesTheModeTheServerRunsIn(): Unit = {
    // Anonymous Caller reads show the mode; staging is restored in finally even if an assertion
    // fails, then checked again.
    try {
      assertEquals(200, admin.call("PUT", "occm/config/environment", """{"environment": "testing"}""").status)
      assertEquals("testing", new Caller().call("GET", "occm/system/about").field("environment"))
    } finally admin.call("PUT", "occm/config/environment", """{"environment": "staging"}""")
    assertEquals("staging", new Caller().call("GET", "occm/system/about").field("environment"))
  }

  @Test
  def simplicatorSettingsAreReadAndReset(): Unit = {
    val current = admin.call("GET", "occm/config/simplicator")
    // The reported uri must equal the occm.simplicator.uri system property of this JVM.
    assertEquals((System.getProperty("occm.simplicator.uri"), "REACHABLE"), (current.field("uri"), current.field("status")))
    val reset = admin.call("POST", "occm/config/simplicator/reset")
    assertEquals((200, "maximumSize=10000,expireAfterWrite=60s"), (reset.status, reset.field("cacheConfig")))
  }

  @Test
  def anyoneReadsAboutFlagsSupportServicesAndPlacement(): Unit = {
    val anonymous = new Caller()
    val about = anonymous.call("GET", "occm/system/about")
    // dbVersion must match the migration version read in-process.
    assertEquals(("3.2.0", DatabaseMigration.currentVersion()), (about.field("version"), about.field("dbVersion")))
    assertEquals("true", anonymous.call("GET", "occm/system/feature-flags").field("azure"))
    assertEquals("true", anonymous.call("GET", "occm/system/support-services").field("volumeViewEnabled"))
    val placement = anonymous.call("GET", "occm/system/occm-instance-placement")
    assertEquals(("us-east-1", "AWS", "false"), (placement.field("region"), placement.field("installLocation"), placement.field("ic")))
  }

  @Test
  def aRunningCallIsListedAmongTheTasks(): Unit = {
    // a directory server that takes the connection and never answers holds the check in flight
    val silent = new ServerSocket(0)
    // Runs on the global execution context so this thread can poll the task list while the check
    // hangs.
    val check = Future(admin.call("POST", "active-directory/check-connection",
      s"""{"host": "localhost", "port": ${silent.getLocalPort}, "userName": "someone@oncloud.local", "password": "secret"}"""))
    // Closing the socket in finally ends the hung check whether or not the task was seen.
    try eventually(admin.call("GET", "occm/system/tasks").body.contains("Check Connection To Active Directory"))
    finally silent.close()
    // Await.ready does not rethrow the call's own failure; it only waits up to 60 s for it to end
    // before the task must leave the list.
    Await.ready(check, 60.seconds)
    eventually(!admin.call("GET", "occm/system/tasks").body.contains("Check Connection To Active Directory"))
  }

  @Test
  def answersOfAsyncCallsArePolled(): Unit = {
    // The X-Occm-Use-Async header turns the GET into a 202, and its answer is kept under the tab
    // id tab-1.
    assertEquals(202, admin.call("GET", "tenants", headers = Map("X-Occm-Use-Async" -> "tab-1")).status)
    // Read once with no wait, so exactly one stored answer with statusCode 200 is expected right
    // after the 202.
    val answers = admin.call("GET", "async/tab-1").json.asInstanceOf[JsArray].elements.map(_.asJsObject.fields)
    assertEquals(Seq(JsNumber(200)), answers.map(_("statusCode")))
    assertTrue(answers.head("response").toString, answers.head("response").toString.contains("Setup tenant"))
  }

  @Test
  def browserLogsGoToTheServerLog(): Unit = {
    // Thread-safe queue, since log4j may call append from server threads while this thread reads
    // it.
    val logged = new ConcurrentLinkedQueue[String]
    // Records level and rendered message only, so no layout is needed.
    val appender = new AppenderSkeleton {
      override def append(event: LoggingEvent): Unit = logged.add(s"${event.getLevel} ${event.getRenderedMessage}")
      override def close(): Unit = ()
      override def requiresLayout(): Boolean = false
    }
    Logger.getRootLogger.addAppender(appender)
    try {
      // The anonymous post holds two entries: an error and one with an unknown level.
      assertEquals(204, new Caller().call("POST", "occm/client-logs",
        """[{"level": "error", "time": "t-1", "message": "the page broke"}, {"level": "loud", "time": "t-2", "message": "odd"}]""",
        Map("User-Agent" -> "test-browser")).status)
      // Error lines keep their time and end with the User-Agent in braces.
      eventually(logged.asScala.exists(line => line.startsWith("ERROR t-1 [") && line.endsWith("the page broke - {test-browser}")))
      // An unmapped level is logged as WARN naming it upper-cased (loud becomes LOUD) with its
      // time.
      eventually(logged.asScala.exists(_.startsWith("WARN Could not map the following log level: LOUD - t-2")))
    } finally Logger.getRootLogger.removeAppender(appender)
  }

  @Test
  def theAuditLogHoldsEachCallWithItsRecords(): Unit = {
    // The new tenant's id later finds the audit group of the failing NSS call.
    val tenant = admin.call("POST", "tenants", """{"name": "Tenant-audit"}""").field("publicId")
    // Bad NSS credentials make the call fail with 400.
    assertEquals(400, admin.call("PUT", s"tenants/$tenant/nss-keys", """{"nssUserName": "nss-user", "nssPassword": "not-it"}""").status)
    // A def, so each poll reads the latest 20 audit groups afresh and finds the one whose
    // parameters mention the tenant.
    def group = admin.call("GET", "audit?limit=20").json.asInstanceOf[JsArray].elements.map(_.asJsObject)
      .find(_.fields("actionParameters").toString.contains(tenant))
    eventually(group.exists(_.fields("status") == JsString("Failed")))
    // The by-id read returns an array whose first element is the group with this requestId.
    val requestId = group.get.fields("requestId").convertTo[String]
    val byId = admin.call("GET", s"audit/$requestId").json.asInstanceOf[JsArray].elements.head.asJsObject.fields
    assertEquals((JsString("Set Tenant Nss Keys"), JsString("Ad Min"), JsString("Invalid NSS Credentials")),
      (byId("actionName"), byId("userName"), byId("errorMessage")))
    // The call's sub-records, one of which must be the failed authentication step.
    val records = byId("records").asInstanceOf[JsArray].elements.map(_.asJsObject.fields)
    assertTrue(records.toString, records.exists(r => r("actionName") == JsString("Ipa Authenticate V5") && r("status") == JsString("Failed")))
    // a call refused before its work starts (its body fails validation) ends failed with the refusal
    assertEquals(400, admin.call("POST", "tenants", "{}").status)
    // Matched on status and message only, since this group carries no tenant id to find it by.
    eventually(admin.call("GET", "audit?limit=20").json.asInstanceOf[JsArray].elements.map(_.asJsObject.fields)
      .exists(g => g("status") == JsString("Failed") && g("errorMessage") == JsString("Request contains invalid parameters. name must not be null")))
  }
}
