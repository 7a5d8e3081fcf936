package com.soltevo.oncloud.workingenvironment

import java.io.File

import com.soltevo.oncloud.asup.actor.AskForAsupFromVsasActor
import com.soltevo.oncloud.asup.actor.AskForAsupFromVsasActor.AskForAsup
import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.modules.schedule.{StartStopRange, TimePoint, VsaSchedule}
import com.soltevo.oncloud.server.{OccmActorServer, TestOccm}
import org.joda.time.{DateTime, LocalDate}
import com.soltevo.oncloud.server.TestOccm.waitFor
import org.junit.Assert._
import org.junit.Test
import spray.json.DefaultJsonProtocol._
import spray.json._

/**
 * The scheduled tasks that act on running VSAs, on one BYOL VSA of the test program (TestOccm)
 * against the AWS, cluster and IPA stand-ins: the subscription sync renews the cluster's license
 * to the support contract's end, the nodes asked for AutoSupport send their bundles to the
 * program, and a start/stop schedule stops the VSA and starts it again.
 */
class VsaScheduledTasksTest {

  import AwsVsaTest._
  import VsaScheduledTasksTest._

  @Test
  def subscriptionSyncRenewsTheLicenseToTheContractEnd(): Unit = {
    val account = TestOccm.ipaAccounts.nss.head
    assertEquals(200, admin.call("PUT", s"tenants/$tenant/nss-keys", s"""{"nssUserName": "${account.user}", "nssPassword": "${account.password}"}""").status)
    def licenses = field(describe(byol, "supportRegistrationInformation"), "supportRegistrationInformation").convertTo[Seq[JsObject]]
      .map(l => str(l, "serialNumber") -> str(l, "licenseExpiryDate").toLong)
    assertEquals(Seq(Serial -> LicenseEnd.toDateTimeAtStartOfDay.getMillis), licenses)
    assertEquals(200, admin.call("POST", s"vsa/working-environments/$byol/support-registration").status)
    assertEquals(204, admin.call("POST", "vsa/working-environments/sync-subscription").status)
    // the IPA stand-in's contract runs 365 days from the registration's start, the VSA's creation
    waitFor("license renewed", 30)(licenses == Seq(Serial -> LocalDate.now.plusDays(365).toDateTimeAtStartOfDay.getMillis))
    assertEquals(1, audit(byol).count(g => str(g, "actionName") == "Update Cloud subscription"))
  }

  @Test
  def nodesAskedForAsupSendTheirBundles(): Unit = {
    val folder = new File(s"asup/vsasched-$byol")
    OccmActorServer.actorSystem.actorSelection(s"/user/${AskForAsupFromVsasActor.ASK_FOR_ASUP_FROM_VSAS}") !
      AskForAsup(RequestContext.headless("Ask for ASUP", auditEnabled = false, isSched = true))
    waitFor("the node's bundle", 30)(Option(folder.list).exists(_.exists(_.endsWith(".7z"))))
  }

  @Test
  def aScheduleStopsTheVsaAndStartsItAgain(): Unit = {
    assertEquals("ON", status(byol))
    // a stop in the current minute and a start in the next, on the same day
    while (DateTime.now.getSecondOfMinute > 40 || DateTime.now.getMinuteOfDay == 1439) Thread.sleep(1000)
    val (stop, start) = (DateTime.now, DateTime.now.plusMinutes(1))
    def schedules(enabled: Boolean) =
      s"""{"schedules": [{"name": "Weekdays", "enabled": $enabled, "schedule": [{"stop": {"day": ${stop.getDayOfWeek}, "hour": ${stop.getHourOfDay},
         | "minute": ${stop.getMinuteOfHour}}, "start": {"day": ${start.getDayOfWeek}, "hour": ${start.getHourOfDay}, "minute": ${start.getMinuteOfHour}}}]},
         | {"name": "Weekend", "enabled": false, "schedule": []}]}""".stripMargin
    assertEquals(204, admin.call("PUT", s"vsa/working-environments/$byol/schedules", schedules(enabled = true)).status)
    waitFor("stopped by its schedule", 30)(status(byol) == "OFF")
    // saved again while its stop time lasts, the schedule does not stop the VSA twice: it is not running
    assertEquals(204, admin.call("PUT", s"vsa/working-environments/$byol/schedules", schedules(enabled = true)).status)
    waitFor("started by its schedule", 120)(status(byol) == "ON")
    assertEquals(204, admin.call("PUT", s"vsa/working-environments/$byol/schedules", schedules(enabled = false)).status)
    assertEquals(Seq("Scheduled ONTAP Cloud Start" -> "Success", "Scheduled ONTAP Cloud Stop" -> "Success"),
      audit(byol).map(g => str(g, "actionName") -> str(g, "status")).filter(_._1.startsWith("Scheduled")))
  }

  @Test
  def aStopOverTheWeekEndJoinsARangeItOverlaps(): Unit = {
    // stopped from Sunday 22:00 to Monday 08:00 and from Monday 06:00 to 10:00: no start before Monday 10:00
    val ranges = Seq(StartStopRange(TimePoint(7, 22, 0), TimePoint(1, 8, 0)), StartStopRange(TimePoint(1, 6, 0), TimePoint(1, 10, 0)))
    assertEquals(Seq(StartStopRange(TimePoint(7, 22, 0), TimePoint(1, 10, 0))), VsaSchedule.flatten(Seq(VsaSchedule("Nights", ranges, enabled = true))))
  }
}

object VsaScheduledTasksTest {
  val Serial = "90120130000000000077"
  val LicenseEnd: LocalDate = LocalDate.now.plusDays(30)

  /** A VSA that brings its own license: its platform serial number and a license file that ends in 30 days. */
  lazy val byol: String = AwsVsaTest.created("vsasched", "premium-byol", "m4.xlarge", metadata =
    s""", "platformSerialNumber": "$Serial", "providedLicense": ${JsString(s"""{"statusResp": {"serialNumber": "$Serial", "contractEnd": "$LicenseEnd"}}""")}""")
}
