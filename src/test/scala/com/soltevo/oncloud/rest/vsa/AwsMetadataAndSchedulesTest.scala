/*
 * Checks the read-only metadata endpoints that the AWS create wizard uses, with a caller whose
 * user was given AWS keys by the admin. The answers come from the data TestOccm loads: the region
 * eu-west-1 with its default VPC, key pair, encryption-key alias and ONTAP permutations. The
 * schedule test saves a working environment through the DAOs and stores its schedules over REST.
 * It then asks the scheduling actor, with the Akka ask pattern, until the new stop shows up among
 * the actor's planned time points.
 */
package com.soltevo.oncloud.rest.vsa

import akka.pattern.ask
import akka.util.Timeout
import com.soltevo.oncloud.common.dao.PersistenceTest
import com.soltevo.oncloud.modules.schedule.BaldurActor
import com.soltevo.oncloud.modules.schedule.BaldurActor.{CurrentVsaSchedules, DescribeCurrentSchedules}
import com.soltevo.oncloud.nps.model.{ClusterCredentials, Vsa}
import com.soltevo.oncloud.server.{Caller, OccmActorServer, TestOccm}
import com.soltevo.oncloud.tenant.dao.TenantDao
import com.soltevo.oncloud.tenant.model.Tenant
import com.soltevo.oncloud.workingenvironment.dao.VsaWorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, VsaWorkingEnvironmentType}
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Assume, Test}
import spray.json._

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * What the AWS create wizard reads through REST (regions, the region's networks and key pairs, its
 * encryption keys and the ONTAP permutations), with the user's AWS keys against the AWS stand-in;
 * and the start/stop schedules of an AWS working environment, which the scheduler plans.
 */
class AwsMetadataAndSchedulesTest {

  /**
   * Makes a Role-1 user, sets its AWS keys through the admin, and returns a logged-in session of
   * that user. Each caller passes its own email, because all the tests share one database.
   */
  private def withAwsKeys(email: String): Caller = {
    val admin = TestOccm.admin
    val id = admin.call("POST", "users", s"""{"firstName": "Aws", "lastName": "User", "email": "$email", "roleId": "Role-1", "password": "User-pass1"}""").field("publicId")
    admin.call("PUT", s"users/$id/aws-keys", """{"accessKey": "AKIAMETADATA", "secretKey": "secret-metadata"}""")
    Caller.login(email, "User-pass1")
  }

  /**
   * Fails with the reply body unless the status is 200, then reads the body as a JSON array and
   * turns each object into a map from field name to JSON value.
   */
  private def elements(reply: com.soltevo.oncloud.server.Reply): Seq[Map[String, JsValue]] = {
    assertEquals(reply.body, 200, reply.status)
    reply.json.asInstanceOf[JsArray].elements.map(_.asJsObject.fields)
  }

  @Test
  def theCreateWizardReadsTheRegionsNetworksAndKeysOfTheAccount(): Unit = {
    val user = withAwsKeys("aws-metadata@oncloud.test")
    assertTrue(elements(user.call("GET", "vsa/metadata/regions")).exists(_("code") == JsString("eu-west-1")))
    // Caller does not decompress gzip, so a compressed answer arrives as raw bytes read as text,
    // and only its first character is checked.
    assertTrue("gzip-encoded when asked", user.call("GET", "vsa/metadata/regions", headers = Map("Accept-Encoding" -> "gzip")).body.startsWith("\u001f"))
    // If no VPC is marked default, .get throws and the test fails.
    val vpc = elements(user.call("GET", "vsa/metadata/vpcs?region=eu-west-1")).find(_("default") == JsTrue).get
    assertTrue(vpc("subnets").asInstanceOf[JsArray].elements.nonEmpty)
    assertEquals(JsArray(JsString("key-eu-west-1")), user.call("GET", "vsa/metadata/key-pairs?region=eu-west-1").json)
    assertEquals(Seq(JsString("alias/aws/ebs")), elements(user.call("GET", "vsa/metadata/aws-encryption-keys?region=eu-west-1")).map(_("alias")))
    val permutations = elements(user.call("GET", "vsa/metadata/permutations?region=eu-west-1"))
    assertTrue(permutations.nonEmpty && permutations.forall(_("ontapVersion") == JsString("ONTAP-9.1.T1")))
    // An unknown region is refused with 400 rather than answered with an empty list.
    assertEquals(400, user.call("GET", "vsa/metadata/vpcs?region=xx-nowhere-1").status)
  }

  @Test
  def schedulesAreKeptAndPlanned(): Unit = {
    val now = DateTime.now
    // The stop is planned for 23:30 today, so the test is skipped from 23:00 on.
    Assume.assumeTrue("a stop later today", now.getHourOfDay < 23)
    val admin = TestOccm.admin
    val tenant = new TenantDao().save(Tenant("tenant-schedules", "", "cc"))
    val we = new VsaWorkingEnvironmentDao().save(VsaWorkingEnvironment("we-schedules", "vpc-5", null, tenant,
      Vsa("10.0.0.9", new ClusterCredentials("admin", "svm-secret5"), "stack-5"), PersistenceTest.saveUser("schedules@oncloud.test", tenant),
      "us-east-1", VsaWorkingEnvironmentType.AWS, null)).publicId
    // Joda's getDayOfWeek runs from 1 (Monday) to 7 (Sunday). day % 7 + 1 is the next day and
    // wraps 7 round to 1, so on a Sunday the start falls on Monday.
    val day = now.getDayOfWeek
    val weekdays = s"""{"name": "Weekdays", "enabled": true, "schedule": [{"stop": {"day": $day, "hour": 23, "minute": 30},
                      | "start": {"day": ${day % 7 + 1}, "hour": 7, "minute": 0}}]}""".stripMargin
    // The Weekend entry must be sent even though it is disabled and empty; the last request in
    // this test shows that the call is refused without it.
    val schedules = s"""[$weekdays, {"name": "Weekend", "enabled": false, "schedule": []}]"""
    assertEquals(204, admin.call("PUT", s"vsa/working-environments/$we/schedules", s"""{"schedules": $schedules}""").status)
    // The two sides are compared as parsed JSON, so spacing and line breaks do not matter, but the
    // values and the order of the array elements do.
    assertEquals(schedules.parseJson, admin.call("GET", s"vsa/working-environments/$we/schedules").json)

    // Looks the actor up by path in the actor system that the program started in this JVM.
    val baldur = OccmActorServer.actorSystem.actorSelection(s"/user/${BaldurActor.BALDUR_ACTOR}")
    // A def, so each read asks the actor again; the ask and the Await each wait up to 10 seconds.
    def planned = Await.result((baldur ? DescribeCurrentSchedules)(Timeout(10.seconds)).mapTo[CurrentVsaSchedules], 10.seconds).schedules
    val deadline = System.currentTimeMillis + 10000
    // Polls every 200 ms for about 10 seconds, because the actor may plan after the PUT returns.
    // The assertion then runs on whatever was found.
    while (!planned.exists(_.vsaId == we) && System.currentTimeMillis < deadline) Thread.sleep(200)
    // Exactly one point is expected for this working environment: the stop at the day, hour 23 and
    // minute 30 set above.
    assertEquals(Seq((day, 23, 30)), planned.filter(_.vsaId == we).map(t => (t.timePoint.day, t.timePoint.hour, t.timePoint.minute)))

    val withoutWeekend = admin.call("PUT", s"vsa/working-environments/$we/schedules", s"""{"schedules": [$weekdays]}""")
    assertEquals((400, "Errors in schedules: Weekend schedule missing"), (withoutWeekend.status, withoutWeekend.field("message")))
  }
}
