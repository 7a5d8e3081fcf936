/*
 * Keeps the AWS cost of working environments. updateCosts reads, from a user's cost bucket
 * (User.s3Bucket, read with the user's AWS keys through the AWS client's S3 calls), the AWS
 * detailed billing reports of the current and the previous month (cost.CostReport), stores per
 * working environment, month and AWS product the summed cost in place of what an earlier read of
 * that month stored, and records when the user's report of the month was read. collectCostDetail
 * answers from the stored rows.
 */
package com.soltevo.oncloud.facade

import java.util.Date

import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.cost.{Cost, CostReport}
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.{CostDetail, StorageDetail, WorkingEnvironmentCostResponse}
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.client.aws.Messages.{S3BucketWithPrefix, S3Object}
import org.joda.time.{DateTime, DateTimeZone}

import scala.concurrent.Future

trait CostFacade extends AwsClient with Persistence.DaoFactory with Loggable {

  /**
   * The months (YYYY-MM) whose reports were found and stored; none when the user has no AWS keys
   * or no cost bucket.
   */
  def updateCosts(user: User): Future[Seq[String]]

  def collectCostDetail(workingEnvironmentId: String): Future[WorkingEnvironmentCostResponse]
}

class CostFacadeImpl extends CostFacade {

  /**
   * The previous and the current month in UTC, the time AWS bills in.
   */
  def monthsToRead(now: DateTime): Seq[String] = Seq(now.minusMonths(1), now).map(_.toString("yyyy-MM"))

  def updateCosts(user: User): Future[Seq[String]] = {
    val bucket = Option(user.s3Bucket).filter(_.nonEmpty)
    if (user.awsAccessKeys == null || bucket.isEmpty) {
      logger.info(s"$user has no AWS keys or no cost bucket, no costs to update")
      Future.successful(Nil)
    } else {
      // built here, under the caller's request context
      val client = awsClient
      val credentials = user.awsCredentials()
      client.describeS3ObjectsWithPrefix(credentials, S3BucketWithPrefix(bucket.get, "")).flatMap { objects =>
        val reports = monthsToRead(DateTime.now(DateTimeZone.UTC))
          .map(month => month -> objects.map(_.key).filter(CostReport.isReportOf(_, month)))
          .filter(_._2.nonEmpty)
        serializeFutures(reports) { case (month, keys) =>
          // a report per payer account the bucket receives; their sums are added
          serializeFutures(keys) { key =>
            logger.info(s"Reading cost report $key of bucket ${bucket.get} for $user")
            client.downloadS3Object(credentials, S3Object(bucket.get, key)).map { file =>
              try CostReport.sumZip(file) finally file.delete()
            }
          }.map { sums =>
            val costs = sums.flatten.groupBy(_._1).map { case (key, amounts) =>
              val total = amounts.map(_._2).reduce(_ + _)
              Cost(key.workingEnvironmentId, month, key.productName, total.amount, total.storageAmount)
            }.toSeq
            makeCostDao().replaceMonth(month, costs)
            makeMonthlyCostRetrievalDao().recordRetrieval(user.publicId, month, new Date)
            month
          }
        }
      }
    }
  }

  def collectCostDetail(workingEnvironmentId: String): Future[WorkingEnvironmentCostResponse] = Future.tryInFuture {
    if (makeVsaWorkingEnvironmentDao().getByPublicId(workingEnvironmentId).isEmpty)
      throw new ResourceNotFoundException(s"Working environment $workingEnvironmentId not found")
    val rows = makeCostDao().costsOfWorkingEnvironment(workingEnvironmentId)
    WorkingEnvironmentCostResponse(
      StorageDetail(rows.map(_.storageAmount).sum),
      rows.map(row => CostDetail(row.month, row.productName, row.amount)))
  }
}
