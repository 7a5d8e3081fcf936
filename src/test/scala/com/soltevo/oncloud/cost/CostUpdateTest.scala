package com.soltevo.oncloud.cost

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.amazonaws.services.s3.model.ObjectMetadata
import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.common.dao.PersistenceTest
import com.soltevo.oncloud.cost.UpdateCostActor.UpdateCosts
import com.soltevo.oncloud.nps.model.{ClusterCredentials, Vsa}
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.server.{OccmActorServer, Reply, TestOccm}
import com.soltevo.oncloud.tenant.dao.TenantDao
import com.soltevo.oncloud.tenant.model.Tenant
import com.soltevo.oncloud.workingenvironment.dao.VsaWorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, VsaWorkingEnvironmentType}
import org.joda.time.{DateTime, DateTimeZone}
import org.junit.Assert._
import org.junit.{Assume, Before, Test}
import spray.json._

/**
 * The cost update as the program runs it, asked for through REST (POST costs/process) and on its
 * schedule (UpdateCostActor): the AWS detailed billing report of a month in the user's cost bucket
 * (read through the simplicator's AWS service and the S3 server) is stored per working environment
 * and product, replacing an earlier read of the month; GET costs answers a working environment's
 * costs and their storage part from what was stored.
 */
class CostUpdateTest {

  @Before
  def start(): Unit = {
    Assume.assumeTrue("s3rver is not installed", TestOccm.s3Endpoint.isDefined)
    TestOccm.start()
  }

  private val header = """"InvoiceID","RecordType","ProductName","UsageType","UsageStartDate","UnBlendedCost","user:Name","user:WorkingEnvironmentId""""

  /** A user with AWS keys whose bucket holds the month's report of a new working environment (rows with WE for its id). */
  private def userWithReport(name: String, month: String, rows: String*): (String, String) = {
    val tenant = new TenantDao().save(Tenant(s"tenant-$name", "", "cc"))
    val user = PersistenceTest.saveUser(s"$name@oncloud.test", tenant)
    user.s3Bucket = s"$name-reports"
    new UserDao().save(user)
    val we = new VsaWorkingEnvironmentDao().save(VsaWorkingEnvironment(s"we-$name", "vpc-3", null, tenant,
      Vsa("10.0.0.7", new ClusterCredentials("admin", "svm-secret3"), "stack-3"), user, "us-east-1", VsaWorkingEnvironmentType.AWS, null)).publicId

    val entry = s"123456789012-aws-billing-detailed-line-items-with-resources-and-tags-$month.csv"
    val bytes = new ByteArrayOutputStream
    val zip = new ZipOutputStream(bytes)
    zip.putNextEntry(new ZipEntry(entry))
    zip.write((header +: rows.map(_.replace("WE", we))).mkString("\n").getBytes("UTF-8"))
    zip.close()
    val metadata = new ObjectMetadata
    metadata.setContentLength(bytes.size)
    TestOccm.s3.createBucket(user.s3Bucket)
    TestOccm.s3.putObject(user.s3Bucket, s"$entry.zip", new ByteArrayInputStream(bytes.toByteArray), metadata)
    TestOccm.s3.putObject(user.s3Bucket, "readme.txt", "not a report")
    (user.publicId, we)
  }

  private def costs(we: String, month: String): Reply = {
    val deadline = System.currentTimeMillis + 30000
    def read = TestOccm.admin.call("GET", s"costs?workingEnvironmentId=$we")
    while (!read.body.contains(month) && System.currentTimeMillis < deadline) Thread.sleep(300)
    read
  }

  @Test
  def theReportInTheUsersBucketIsStoredPerWorkingEnvironmentAndProduct(): Unit = {
    val month = DateTime.now(DateTimeZone.UTC).toString("yyyy-MM")
    val (user, we) = userWithReport("cost-owner", month,
      s""""","LineItem","Amazon Elastic Compute Cloud","BoxUsage:m4.xlarge","$month-01 00:00:00","1.5","we-cost, node 1","WE"""",
      s""""","LineItem","Amazon Elastic Compute Cloud","EBS:VolumeUsage.gp2","$month-01 00:00:00","2.25","","WE"""",
      s""""","LineItem","Amazon Simple Storage Service","TimedStorage-ByteHrs","$month-02 00:00:00","0.25","","WE"""",
      s""""","LineItem","Amazon Elastic Compute Cloud","BoxUsage:t2.micro","$month-01 00:00:00","9","","VsaWorkingEnvironment-other"""",
      s""""","LineItem","Amazon Elastic Compute Cloud","BoxUsage:t2.micro","$month-01 00:00:00","100","","""",
      """"","AccountTotal","","","","113","","""")
    val admin = TestOccm.admin
    // read twice, one read after the other (the audit log holds each when it is done): the month's rows are replaced, not added to
    def done = admin.call("GET", "audit?limit=50").json.asInstanceOf[JsArray].elements.map(_.asJsObject.fields)
      .count(group => group("actionName") == JsString("Update Cost") && group("status") == JsString("Success"))
    for (reads <- 1 to 2) {
      assertEquals(202, admin.call("POST", "costs/process", s"""{"userId": "$user"}""").status)
      val deadline = System.currentTimeMillis + 30000
      while (done < reads && System.currentTimeMillis < deadline) Thread.sleep(300)
    }

    val detail = costs(we, month).json.asJsObject.fields
    assertEquals(s"""[{"month":"$month","service":"Amazon Elastic Compute Cloud","amount":3.75},{"month":"$month","service":"Amazon Simple Storage Service","amount":0.25}]""".parseJson,
      detail("costs"))
    assertEquals(JsNumber(2.5), detail("storage").asJsObject.fields("amount"))
    assertEquals(Some(month), PersistenceTest.query(s"SELECT month FROM monthly_cost_retrieval WHERE user_public_id = '$user'"))
    assertEquals(404, admin.call("GET", "costs?workingEnvironmentId=VsaWorkingEnvironment-unknown").status)
    assertEquals(400, admin.call("POST", "costs/process", """{"userId": "User-unknown"}""").status)
  }

  @Test
  def theScheduledUpdateReadsTheBucketsOfTheUsers(): Unit = {
    val month = DateTime.now(DateTimeZone.UTC).minusMonths(1).toString("yyyy-MM")
    val (_, we) = userWithReport("cost-scheduled", month,
      s""""","LineItem","Amazon Elastic Compute Cloud","BoxUsage:m4.xlarge","$month-03 00:00:00","4","","WE"""")
    OccmActorServer.actorSystem.actorSelection("/user/UpdateCostActor") ! UpdateCosts(RequestContext.headless("Costs Update", auditEnabled = false, isSched = true))
    assertEquals(JsArray(s"""{"month":"$month","service":"Amazon Elastic Compute Cloud","amount":4.0}""".parseJson),
      costs(we, month).json.asJsObject.fields("costs"))
  }
}
