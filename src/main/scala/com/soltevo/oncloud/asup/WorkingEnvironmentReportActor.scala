/*
 * Defines the actor that sends the daily working environment report and the AWS environment
 * report to Kinesis. It keeps the UI page-state logs browsers send until the next report, and
 * replies to any other message with the report it would send. Also provides a helper that turns an
 * optional size and duration into megabytes per second.
 */
package com.soltevo.oncloud.asup

import akka.actor.{ OccmActor, Props }
import akka.pattern.pipe
import com.soltevo.oncloud.common.{ OccmActorMessage, RequestContext, ZapiAccess }
import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.common.storage.{ Capacity, CapacityUnits }
import com.soltevo.oncloud.kinesis.KinesisClient
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.simplicator.client.zapi.Messages.SnapMirrorResponse
import com.soltevo.oncloud.zapi.ZapiClient
import scala.concurrent.Future
import scala.concurrent.duration.Duration
import scala.util.{ Failure, Success }
import scala.util.control.NonFatal

/**
 * an actor that holds onto all data needed for working
 * environments report asup and knows how to get it.
 */
object WorkingEnvironmentReportActor {
  val requestName = "Working Environments Report"
  val name = "WorkingEnvironmentReportActor"

  def props: Props = Props(new WorkingEnvironmentReportActor)

  case class SendReport(requestContext: RequestContext) extends OccmActorMessage

  case class SendAwsEnvironmentCollectorReport(requestContext: RequestContext) extends OccmActorMessage

  /**
   * How long (dwell) a browser session stayed in a UI state and mode.
   */
  case class ClientHtmlClientState(session: String, state: String, mode: String, dwell: Int, time: Long)

  case class OccmHtmlClientLog(logs: List[ClientHtmlClientState])

  /**
   * A SnapMirror relationship of a working environment; sizes in MB, rate in MB/s.
   */
  case class ReplicationSummary(source: String, destination: String, mirrorState: String, healthy: Boolean,
                                lastTransferSizeMB: Option[Double], lastTransferRateMBps: Option[Double])

  /**
   * reachable is false when the cluster did not answer; the cluster figures are then empty.
   */
  case class WorkingEnvironmentSummary(publicId: String, name: String, workingEnvironmentType: String, location: String,
                                       tenantId: String, reachable: Boolean, ontapVersion: Option[String], aggregates: Int,
                                       volumes: Int, usedCapacityGB: Double, totalCapacityGB: Double,
                                       replications: Seq[ReplicationSummary])

  case class OccmKinesisReport(workingEnvironments: Seq[WorkingEnvironmentSummary], clientStates: Seq[ClientHtmlClientState])

  /**
   * calculate rough transfer rate in MB/s. no guarantee to be accurate
   */
  def transferRate(transferSize: Option[Capacity], transferDuration: Option[Duration]): Double =
    (for {
      // If either argument is None, the for-comprehension yields None and the result is NaN.
      size <- transferSize
      // Durations under one whole second truncate to zero seconds and give NaN instead of a
      // division by zero; for example, 100 MB over 4 s gives 25.0.
      duration <- transferDuration if duration.toSeconds > 0
    } yield size.convertTo(CapacityUnits.MB).size / duration.toSeconds) getOrElse Double.NaN
}

private class WorkingEnvironmentReportActor extends OccmActor with ZapiClient with DaoFactory with Loggable {
  import WorkingEnvironmentReportActor._

  lazy val kinesisClient = new KinesisClient

  /**
   * Client states received since the last report.
   */
  var clientStates: List[ClientHtmlClientState] = Nil

  def receive = {
    case SendReport(rc) =>
      val states = clientStates
      clientStates = Nil
      collectData(states).flatMap(report => kinesisClient.sendRecord(rc, report)).onComplete {
        case Success(_) => logger.info(s"$requestName sent")
        case Failure(t) => logger.error(s"Failed to send the $requestName", t)
      }
    case SendAwsEnvironmentCollectorReport(rc) =>
      new AwsEnvironmentCollector(kinesisClient).sendAwsEnvironmentCollectorReport(rc).onComplete {
        case Success(_) => logger.info("AWS environment report sent")
        case Failure(t) => logger.error("Failed to send the AWS environment report", t)
      }
    case OccmHtmlClientLog(logs) =>
      clientStates = clientStates ++ logs
    case _ => collectData(clientStates) pipeTo sender
  }

  def collectData(states: Seq[ClientHtmlClientState]): Future[OccmKinesisReport] = {
    val vsas = makeVsaWorkingEnvironmentDao().getAll().map(we => summary(we, we.publicId, we.vsaType, we.region, we.tenantId))
    val onPrems = makeOnPremWorkingEnvironmentDao().getAll().map(we => summary(we, we.publicId, "ON_PREM", we.location, we.tenantId))
    Future.sequence(vsas ++ onPrems).map(OccmKinesisReport(_, states))
  }

  protected def summary(we: ZapiAccess, publicId: String, weType: String, location: String, tenantId: String): Future[WorkingEnvironmentSummary] = {
    def gb(capacities: Seq[Capacity]) = capacities.map(_.convertTo(CapacityUnits.GB).size).sum
    def replication(m: SnapMirrorResponse) = ReplicationSummary(
      s"${m.sourceVolumeEndpoint.svmName}:${m.sourceVolumeEndpoint.volumeName}",
      s"${m.destVolumeEndpoint.svmName}:${m.destVolumeEndpoint.volumeName}",
      m.mirrorState.toString, m.isHealthy,
      m.lastTransferSize.map(_.convertTo(CapacityUnits.MB).size),
      Some(transferRate(m.lastTransferSize, m.lastTransferDuration)).filterNot(_.isNaN))

    val unreachable = WorkingEnvironmentSummary(publicId, we.name, weType, location, tenantId, reachable = false, None, 0, 0, 0, 0, Nil)
    val credentials = Future.fromTry(scala.util.Try(we.zapiCredentials))
    (for {
      cred <- credentials
      version <- zapiClient.describeOntapVersion(cred)
      aggregates <- zapiClient.describeAggregates(cred)
      volumes <- zapiClient.describeClusterVolumes(cred)
      mirrors <- zapiClient.describeSnapMirrors(cred)
    } yield WorkingEnvironmentSummary(publicId, we.name, weType, location, tenantId, reachable = true, Some(version.version),
      aggregates.size, volumes.size, gb(aggregates.map(_.usedCapacity)), gb(aggregates.map(_.totalCapacity)), mirrors.map(replication))
      ).recover {
      case NonFatal(e) =>
        logger.warn(s"Working environment $publicId did not answer for the $requestName: ${e.getMessage}")
        unreachable
    }
  }
}
