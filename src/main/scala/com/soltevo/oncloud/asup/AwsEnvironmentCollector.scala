/*
 * Gathers EC2 instances, EBS snapshots and EBS volumes for every distinct AWS credential found on
 * stored working environments, across regions, and sends each item to Kinesis as its own record.
 * credentialsAndRegions finds the credentials and the region list, and
 * sendAwsEnvironmentCollectorReport uses both after checking a feature flag and the
 * support-services setting. Tag keys are rewritten before each item is wrapped in its report case
 * class. A schedule string is split into an interval and a day, hour and minute, and any string
 * that can't be parsed falls back to a default.
 */
package com.soltevo.oncloud.asup

import java.util.concurrent.TimeUnit._

import com.soltevo.oncloud.asup.AwsEnvironmentCollector._
import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.common.utils.SupportServicesConfig
import com.soltevo.oncloud.config.ConfigClient
import com.soltevo.oncloud.futures.{FSuccess, Success}
import com.soltevo.oncloud.kinesis.KinesisClient
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.operations.aws.AwsActorClient
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.expands.Expands
import com.soltevo.oncloud.server.OccmActorServer
import com.soltevo.oncloud.simplicator.client.aws.Messages.{AwsCredentials, Instance, Snapshot, Volume}

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
  * A collector to collect the information about aws instances, aws ebs snapshots and aws ebs volumes for each customer.
  *
  */

class AwsEnvironmentCollector(kinesisClient: KinesisClient) extends DaoFactory with AwsActorClient with Loggable {

  val vsaWorkingEnvironmentOperations = new VsaWorkingEnvironmentOperations
  val vsaWorkingEnvironmentDao = makeVsaWorkingEnvironmentDao

  val client = awsClient

  val supportServicesConfig = new SupportServicesConfig(client)

  val configClient = new ConfigClient

  implicit val ec: ExecutionContext = OccmActorServer.ec

  /**
    * Get all unique AWS credentials and regions
    */
  def credentialsAndRegions: (Future[Seq[AwsCredentials]], Future[Seq[String]]) = {
    val vsaWesF = vsaWorkingEnvironmentOperations.allInfos(Expands.empty)
    val awsCredsF = vsaWesF.map(vsaWes => vsaWes.map(vsa => {
      // Each listed environment is looked up again by public id; if the lookup is empty, get
      // throws inside the map and fails awsCredsF, and with it regionsF.
      val vsaWe = vsaWorkingEnvironmentDao.getByPublicId(vsa.publicId)
      vsaWe.get.awsCredentials
    }).distinct)
    val regionsF = awsCredsF.flatMap { creds =>
      // Regions are listed with the first credential only; with no credentials the region list is
      // empty, so nothing is sent.
      creds.headOption.fold(Future.successful(Seq.empty[String])) { cred =>
        client.describeRegions(cred)
      }
    }
    (awsCredsF, regionsF)
  }

  /**
    * Collect the information about aws instances, aws snapshots and aws Ebs volumes for sending to kinesis stream.
    *
    * @return String
    */
  def sendAwsEnvironmentCollectorReport(rc: RequestContext): Future[String] = {

    // Each describe call (describeInstances/describeSnapshots/describeEbsVolumes) recovers on its own,
    // so a failing call doesn't stop the following ones
    def sendReports(cred: AwsCredentials, region: String) = {
      // The account id is passed to describeSnapshots; this call has no recover, so its failure
      // fails this pair and therefore the whole report future.
      val accountIdF = client.describeAccountId(cred)
      accountIdF.flatMap { accountId =>
        val instancesF = client.describeInstances(cred, region)
        instancesF.map { instances =>
          // Records are sent one per instance, and the values returned by sendRecord are
          // discarded, not awaited.
          instances.map(instance => InstanceReport(instance, region)).foreach(kinesisClient.sendRecord(rc, _))
        }.recover { case t: Throwable => () }.flatMap { _ =>
          val snapshotsF = client.describeSnapshots(cred, region, accountId)
          snapshotsF.map { snapshots =>
            snapshots.map(snapshot => SnapshotReport(snapshot, region)).foreach(kinesisClient.sendRecord(rc, _))
          }.recover { case t: Throwable => () }.flatMap { _ =>
            val ebsVolumesF = client.describeEbsVolumes(cred, region)
            ebsVolumesF.map { ebsVolumes =>
              ebsVolumes.map(volume => EbsVolumeReport(volume, region)).foreach(kinesisClient.sendRecord(rc, _))
            }.recover { case t: Throwable => () }.map(_ => Success)
          }
        }
      }
    }

    logger.info("Health monitoring analysis")
    // The collector feature flag comes from the external configuration; a failed lookup fails the
    // report.
    val awsEnvironmentCollectorEnabled = configClient.occmExternalConfiguration.map(_.features.aws_environment_collector)
    // Only enable this feature in AWS commercial environment, not enabled in GOV cloud and IC cloud
    val kinesisSendingEnabled = supportServicesConfig.asupEnabledAndNotInGovCloudOrIcCloud
    for {
      collectorEnabled <- awsEnvironmentCollectorEnabled
      kinesisEnabled <- kinesisSendingEnabled
      // Both checks must be true; otherwise no AWS call is made and the result is still Success.
      _ <- if (collectorEnabled && kinesisEnabled) {
        val (credsF, regionsF) = credentialsAndRegions
        regionsF.flatMap { regions =>
          credsF.flatMap { creds =>
            // Every region and credential pair runs concurrently, e.g. 3 regions and 2 credentials
            // start 6 sendReports chains, and one failed chain fails the whole result.
            Future.traverse(regions)(region => Future.traverse(creds)(cred => sendReports(cred, region)))
          }
        }
      } else {
        FSuccess[Unit]()
      }
    } yield Success
  }
}

object AwsEnvironmentCollector {

  /**
    * Replace '.' by '_', because mongodb driver can not support the key with '.'
    *
    * @param tags The mongodb key which need to change
    * @return Map[String, String]
    */
  def adjustTagsForMongo(tags: Map[String, String]): Map[String, String] = tags map {
    // For example "env.name" becomes "env_name"; if the map already holds "env_name", the two keys
    // collide and only one value survives.
    case (key, value) => key.replace(".", "_") -> value
  }

  object InstanceReport {

    case class InstanceReport(instance: Instance, region: String)

    def apply(instance: Instance, region: String): InstanceReport = {
      // Inside this object the name refers to the nested case class's constructor, so outside
      // callers go through this apply and always get rewritten tags.
      InstanceReport(instance = instance.copy(tags = adjustTagsForMongo(instance.tags)), region = region)
    }
  }

  object EbsVolumeReport {

    case class EbsVolumeReport(volume: Volume, region: String)

    def apply(volume: Volume, region: String): EbsVolumeReport = {
      EbsVolumeReport(volume = volume.copy(tags = adjustTagsForMongo(volume.tags)), region = region)
    }
  }

  object SnapshotReport {

    case class SnapshotReport(snapshot: Snapshot, region: String)

    def apply(snapshot: Snapshot, region: String): SnapshotReport = {
      SnapshotReport(snapshot = snapshot.copy(tags = adjustTagsForMongo(snapshot.tags)), region = region)
    }
  }

  object AwsEnvironmentCollectorSchedule {

    case class AwsEnvironmentCollectorSchedule(interval: FiniteDuration, day: Int, hour: Int, minute: Int)

    /**
      * Parse schedule configuration of AwsEnvironmentCollector.
      *
      */
    def apply(schedule: String): AwsEnvironmentCollectorSchedule = schedule.split('_') match {
      // A value like "30_MIN_1_2_15" gives 30 minutes, day 1, hour 2, minute 15; a non-numeric
      // part makes the Try fail and returns the default.
      case Array(interval, intervalUnit, day, hour, minute) =>
        // Interval unit "MIN" means minutes, any other unit means days
        Try(AwsEnvironmentCollectorSchedule(FiniteDuration(interval.toLong,
          if (intervalUnit == "MIN") MINUTES else DAYS)
          , day.toInt, hour.toInt, minute.toInt)).getOrElse(defaultSchedule)
      // Any string that doesn't split into exactly five parts uses the default.
      case _ => defaultSchedule
    }

    // Default AwsEnvironmentCollectorSchedule configuration
    val defaultSchedule = AwsEnvironmentCollectorSchedule(FiniteDuration(7, DAYS), 7, 3, 0)
  }

}
