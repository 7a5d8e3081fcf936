package com.soltevo.oncloud.cost

import java.io.ByteArrayOutputStream
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.amazonaws.services.s3.model.ObjectMetadata
import com.soltevo.oncloud.common.dao.PersistenceTest
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.facade.CostFacadeImpl
import com.soltevo.oncloud.nps.model.{ClusterCredentials, Vsa}
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.CostDetail
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.server.TestOccm
import com.soltevo.oncloud.tenant.dao.TenantDao
import com.soltevo.oncloud.tenant.model.Tenant
import com.soltevo.oncloud.workingenvironment.dao.VsaWorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, VsaWorkingEnvironmentType}
import org.joda.time.{DateTime, DateTimeZone}
import org.junit.Assert._
import org.junit.{Assume, Before, Test}

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.Try

/**
 * The cost update as the program runs it: the facade reads the month's AWS detailed billing report
 * from the user's cost bucket (through the simplicator's AWS service and the S3 server), stores
 * per working environment and product the summed cost, replacing an earlier read of the month,
 * and answers a working environment's costs and their storage part from what it stored.
 */
class CostUpdateTest {

  private implicit val context: OccmContext = OccmContext("test", "test", "cost-test", auditEnabled = false)
  private def await[T](f: Future[T]): T = Await.result(f, 60.seconds)

  @Before
  def start(): Unit = {
    Assume.assumeTrue("s3rver is not installed", TestOccm.s3Endpoint.isDefined)
    TestOccm.start()
  }

  private def zipped(name: String, csv: String): Array[Byte] = {
    val bytes = new ByteArrayOutputStream
    val zip = new ZipOutputStream(bytes)
    zip.putNextEntry(new ZipEntry(name))
    zip.write(csv.getBytes("UTF-8"))
    zip.close()
    bytes.toByteArray
  }

  @Test
  def theReportInTheUsersBucketIsStoredPerWorkingEnvironmentAndProduct(): Unit = {
    val tenant = new TenantDao().save(Tenant("tenant-cost", "", "cc"))
    val user = PersistenceTest.saveUser("cost-owner@example.com", tenant)
    user.s3Bucket = "cost-reports"
    new UserDao().save(user)
    val we = new VsaWorkingEnvironmentDao().save(VsaWorkingEnvironment("we-cost", "vpc-3", null, tenant,
      Vsa("10.0.0.7", new ClusterCredentials("admin", "svm-secret3"), "stack-3"), user, "us-east-1", VsaWorkingEnvironmentType.AWS, null))

    val month = DateTime.now(DateTimeZone.UTC).toString("yyyy-MM")
    val csv = Seq(
      """"InvoiceID","RecordType","ProductName","UsageType","UsageStartDate","UnBlendedCost","user:Name","user:WorkingEnvironmentId"""",
      s""""","LineItem","Amazon Elastic Compute Cloud","BoxUsage:m4.xlarge","$month-01 00:00:00","1.5","we-cost, node 1","${we.publicId}"""",
      s""""","LineItem","Amazon Elastic Compute Cloud","EBS:VolumeUsage.gp2","$month-01 00:00:00","2.25","","${we.publicId}"""",
      s""""","LineItem","Amazon Simple Storage Service","TimedStorage-ByteHrs","$month-02 00:00:00","0.25","","${we.publicId}"""",
      s""""","LineItem","Amazon Elastic Compute Cloud","BoxUsage:t2.micro","$month-01 00:00:00","9","","VsaWorkingEnvironment-other"""",
      s""""","LineItem","Amazon Elastic Compute Cloud","BoxUsage:t2.micro","$month-01 00:00:00","100","",""""",
      """"","AccountTotal","","","","113","",""""").mkString("\n")
    val s3 = TestOccm.s3
    s3.createBucket("cost-reports")
    val name = s"123456789012-aws-billing-detailed-line-items-with-resources-and-tags-$month.csv"
    val report = zipped(name, csv)
    val metadata = new ObjectMetadata
    metadata.setContentLength(report.length)
    s3.putObject("cost-reports", s"$name.zip", new java.io.ByteArrayInputStream(report), metadata)
    s3.putObject("cost-reports", "readme.txt", "not a report")

    val facade = new CostFacadeImpl
    assertEquals(Seq(month), await(facade.updateCosts(user)))
    // read again: the month's rows are replaced, not added to
    assertEquals(Seq(month), await(facade.updateCosts(user)))

    val detail = await(facade.collectCostDetail(we.publicId))
    assertEquals(Seq(CostDetail(month, "Amazon Elastic Compute Cloud", 3.75), CostDetail(month, "Amazon Simple Storage Service", 0.25)), detail.costs)
    assertEquals(2.5, detail.storage.amount, 1e-9)
    assertEquals(Some(month), PersistenceTest.query(s"SELECT month FROM monthly_cost_retrieval WHERE user_public_id = '${user.publicId}'"))
    assertTrue(Try(await(facade.collectCostDetail("VsaWorkingEnvironment-unknown"))).failed.get.isInstanceOf[ResourceNotFoundException])
  }
}
