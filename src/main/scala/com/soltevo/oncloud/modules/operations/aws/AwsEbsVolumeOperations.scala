/*
 * Creates, attaches, and detaches-then-deletes EBS volumes through an AwsProtocol client,
 * returning Futures that log success. Each method chains client calls in a for-comprehension, so
 * any failed step stops the rest. Each method then polls monitorVolume until the volume reaches
 * the state it expects. Create and delete also wait a configured delay first, read through
 * configDao.
 */
package com.soltevo.oncloud.modules.operations.aws

import akka.actor.ActorSystem

import com.soltevo.oncloud.common.configuration.{ ConfigDao, ConfigPaths }
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.futures.FSuccess
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.simplicator.client.aws.Messages.VolumeType.VolumeType
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.aws._

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Success

import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._

/**
 * Thrown by monitorVolume when the lookup returns no volume; createVolume turns it into a KMS
 * permission message when a key id was given.
 */
case class EbsVolumeNotFoundException(errorMessage: String) extends RuntimeException(errorMessage)

class AwsEbsVolumeOperations(val awsClient: AwsProtocol)
                            (implicit val ec: ExecutionContext, val actorSystem: ActorSystem) extends Loggable {
  /**
   * Lazy, so the ConfigDao is built from the actor system only when a delay is first read.
   */
  lazy val configDao = new ConfigDao(actorSystem)
  import Messages._

  def createVolume(credentials: AwsCredentials,
                   region: String,
                   availabilityZone: String,
                   capacity: Capacity,
                   encrypted: Boolean,
                   weName: String,
                   volumeType: VolumeType,
                   userDefinedTags: Map[String, String] = Map.empty,
                   kmsKeyId: Option[String] = None): Future[String] = {
    logger.info("Starting to create EbsVolume")
    val result = for {
      volumeId <- awsClient.createEbsVolume(credentials, region,
        CreateEbsVolumeRequest(capacity, availabilityZone, volumeType, encrypted, kmsKeyId))
      // The same configured delay is used before polling here and before deleting in
      // detachAndDeleteVolume.
      createVolumeDelay <- configDao.getDuration(ConfigPaths.ASSIGN_DISKS_DELAY_INTERVAL)
      _ <- Workflow.withDelay(createVolumeDelay)(FSuccess())
      volume <- monitorVolume(awsClient.volumeByVolumeId(_, _, _), credentials, region,
        volumeId, VolumeState.available.toString)
        .recover {
          case e: EbsVolumeNotFoundException if kmsKeyId.isDefined =>
            throw new RuntimeException(s"Failed to create Ebs Volume using kms encryption" +
              s" key with id '${kmsKeyId.getOrElse("")}'. Reason: permission denied")
          case e =>
            throw new RuntimeException(e.getMessage)
        }
      _ <- awsClient.createTags(credentials, region,
        CreateTagsRequest(Seq(volumeId), userDefinedTags ++ Map("Name" -> s"data::$weName")))
      // This step runs only after the volume is seen as available, and it uses the id from the
      // polled Volume.
      _ <- awsClient.modifyVolumeAutoEnableIO(credentials, region,
        ModifyVolumeAutoEnableIORequest(volume.volumeId, true))
    } yield volumeId

    // andThen only logs on success; the returned Future keeps the same result or failure.
    result.andThen {
      case Success(volumeId) => logger.info(s"Successfully created EbsVolume with id $volumeId")
    }
  }

  def attachVolume(credentials: AwsCredentials, region: String, volumeId: String,
                   instanceId: String, deviceName: String): Future[String] = {
    logger.info(s"Starting to attach EbsVolume with id $volumeId and $deviceName")
    val result = for {
      volumeId <- awsClient.attachEbsVolume(credentials, region,
        AttachEbsVolumeRequest(volumeId, instanceId, deviceName))
      _ <- monitorVolume(awsClient.volumeByVolumeId(_, _, _), credentials, region,
        volumeId, VolumeState.`in-use`.toString)
    } yield deviceName

    result.andThen {
      case Success(volume) => logger.info(s"Successfully attached EbsVolume with id $volumeId and $deviceName")
    }
  }

  def detachAndDeleteVolume(credentials: AwsCredentials, region: String, volumeId: String,
                            instanceId: String, deviceName: String): Future[String] = {
    logger.info(s"Starting to detach and delete EbsVolume $volumeId")
    val result = for {
      volume <- awsClient.describeEbsVolumesWithFilter(credentials, region,
        Filter("volume-id", volumeId)).map(_.head)
      _ <- {
        // Detach is sent only when the volume reports an attachment; otherwise the step succeeds
        // at once and polling follows.
        if(volume.attachment.isDefined) {
          awsClient.detachEbsVolume(credentials, region,
            DetachEbsVolumeRequest(volumeId, instanceId, deviceName))
        } else {
          FSuccess()
        }
      }
      // Waiting for available confirms the detach has finished before the delay and delete.
      _ <- monitorVolume(awsClient.volumeByVolumeId(_, _, _), credentials, region,
        volumeId, VolumeState.available.toString)
      assignDisksDelay <- configDao.getDuration(ConfigPaths.ASSIGN_DISKS_DELAY_INTERVAL)
      _ <- Workflow.withDelay(assignDisksDelay)(FSuccess())
      _ <- awsClient.deleteEbsVolume(credentials, region, volumeId)
    } yield deviceName

    result.andThen {
      case Success(volume) => logger.info(s"Successfully detached and deleted EbsVolume with id $volumeId")
    }
  }

  /**
   * The check passed to Workflow.monitor gives Some(volume) only once the state's string equals
   * volumeState. A missing volume fails at once with EbsVolumeNotFoundException. Any other state
   * gives None, and onTimeout builds the timeout error.
   */
  def monitorVolume(f: (AwsCredentials, String, String) => Future[Option[Volume]],
                    awsCredentials: AwsCredentials, region: String, volumeId: String,
                    volumeState: String): Future[Volume] = {
    Workflow.monitor(
      f(awsCredentials, region, volumeId).map {
        case Some(volume) if volume.state.toString == volumeState => Option(volume)
        case None => throw EbsVolumeNotFoundException(s"Could not find Ebs Volume with id '$volumeId' " +
          s"in region '$region'")
        case _ => None
      },
      onTimeout = new RuntimeException(s"Timeout reached while waiting for Ebs Volume with id '$volumeId' to be $volumeState")
    )
  }
}
