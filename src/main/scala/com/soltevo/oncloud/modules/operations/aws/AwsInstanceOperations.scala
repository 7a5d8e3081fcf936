/*
 * Starts, stops and tags EC2 instances through the inherited AWS client, and waits for each change
 * to finish by polling with Workflow.monitor. A start first waits for the instance to run. If that
 * wait fails, the instance is stopped and started again. Before that second start, BYOL stack
 * instances that stopped during start have their console log checked for a license error. The
 * second start uses the plain running monitor, so a further failure is returned to the caller
 * instead of causing another restart. Delays and retry counts are read from ConfigDao on every
 * call, and tags are always rewritten in the new format before old-format keys are removed.
 */
package com.soltevo.oncloud.modules.operations.aws

import com.soltevo.oncloud.common.configuration.ConfigDao
import com.soltevo.oncloud.common.configuration.ConfigPaths._
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.modules.operations.aws.AwsInstanceOperations.{InstanceInitializationFailureException, InstanceStoppedDuringStartException}
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.aws.Messages.InstanceState._
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.common.utils.{FileUtils, TagUtils}
import org.apache.commons.lang.StringUtils

import scala.concurrent.Future

/**
 * Raised only when the BYOL console log holds the invalid license message; no restart is tried
 * after it.
 */
case class NoLicenseForProductException(failureInfo: String) extends RuntimeException(failureInfo)

object AwsInstanceOperations {

  /**
   * Thrown from inside a poll when the instance reports stopped; it serves both as the retry
   * signal and as the selector for license-check recovery.
   */
  case class InstanceStoppedDuringStartException(failureInfo: String)
    extends RuntimeException(failureInfo)

  case class InstanceInitializationFailureException(message: String) extends RuntimeException(message: String)

}

class AwsInstanceOperations
  extends AwsClient {
  /**
   * Lazy, so the DAO is built on the first start or monitor call that needs a configured duration
   * or count.
   */
  lazy val configDao: ConfigDao = new ConfigDao(actorSystem)

  /**
   * Uses the recovering monitor, so a failed start leads to one stop-and-start cycle.
   */
  def startAmazonInstance(credentials: AwsCredentials, region: String, instanceId: String): Future[String] = {
    startAwsInstanceWithMonitor(
      credentials,
      region,
      instanceId,
      isInstanceRunningWithMonitor
    )
  }

  /**
   * Steps run in order: start request, monitor, config read, delay; any failure fails the future
   * and skips the later steps. The result is the id returned by startInstance, not the monitor's
   * value.
   */
  def startAwsInstanceWithMonitor(credentials: AwsCredentials, region: String, instanceId: String,
                                  monitor: (AwsCredentials, String, String) => Future[String])
  : Future[String] = {
    logger.info(s"Starting an aws instance - with retries. InstanceId is $instanceId")
    for {
      startingInstanceId <- awsClient.startInstance(credentials, region, instanceId)
      runningInstanceId <- monitor(credentials, region, instanceId)
      startInstanceDelay <- configDao.getDuration(START_INSTANCE_DELAY_INTERVAL)
      // The future completes only after START_INSTANCE_DELAY_INTERVAL has passed since the monitor
      // succeeded.
      x <- Workflow.withDelay(startInstanceDelay)(FSuccess)
    } yield {
      logger.info(s"Successfully started aws instance $startingInstanceId")
      startingInstanceId
    }
  }

  /**
   * Every non-running state, stopped included, yields None and keeps polling. onTimeout supplies
   * the failure used when Workflow.monitor gives up.
   */
  def isInstanceRunning(credentials: AwsCredentials, region: String, instanceId: String): Future[String] = {
    Workflow.monitor(
      awsClient.isInstanceRunning(credentials, region, instanceId).map {
        case (true, _) => Some(Success)
        case (false, _) => None
      },
      onTimeout = InstanceInitializationFailureException("Failed to start AWS instance")
    )
  }

  def isInstanceRunningWithMonitor(credentials: AwsCredentials, region: String, instanceId: String): Future[String] = {
    // A stop during start goes through the license check with isBYOL left false, so it simply
    // restarts. Any other Exception, such as an initialization failure, also restarts.
    // Non-Exception throwables pass through.
    instanceRunningWithMonitor(credentials, region, instanceId).recoverWith {
      case e: InstanceStoppedDuringStartException => licenseKeyInvalidOrRestartInstance(credentials, region, instanceId)
      case e: Exception => restartInstance(credentials, region, instanceId)
    }
  }

  def monitorInstanceStopping(credentials: AwsCredentials, region: String, instanceId: String): Future[Instance] = {
    Workflow.monitor[Instance](
      awsClient.instanceByInstanceId(credentials, region, instanceId).map {
        (instanceO) => instanceO match {
          // Ends the poll only once the instance exists and is stopped; a missing instance keeps
          // polling.
          case some @ Some(instance: Instance) if instance.state == stopped => some
          case _ => None
        }
      })
  }

  def stopAmazonInstance(credentials: AwsCredentials, region: String, instanceId: String): Future[String] = {
    logger.info(s"Stopping an aws instance. InstanceId is $instanceId")
    // Waits on the id returned by stopInstance, which is also the result.
    val result = for {
      stoppingId <- awsClient.stopInstance(credentials, region, instanceId)
      x <- monitorInstanceStopping(credentials, region, stoppingId)
    } yield stoppingId
    // Logs only on success; a failure reaches the caller unchanged.
    result.andThen {
      case scala.util.Success(stoppingId) => logger.info(s"Successfully stopped aws instance $stoppingId")
    }
  }

  /**
   * Reports running only when the status call says running and both instance and system checks are
   * ok. Running with any check not ok gives pending. Any other status is returned as is. Any
   * lookup failure becomes not-found.
   */
  def instanceState(awsCredentials: AwsCredentials, region: String, instance: Instance): Future[InstanceState] = {
    instance.state match {
      case `running` =>
        awsClient.describeInstanceStatus(awsCredentials, region, instance.instanceId).map { instanceStatus =>
          logger.debug(s"Instance id:${instance.instanceId} state: ${instance.state}, status: ${instanceStatus.status}")
          if (instanceStatus.status == running
            && instanceStatus.instanceStatus == InstanceStatus.ok
            && instanceStatus.systemStatus == InstanceStatus.ok) {
            running
          } else if (instanceStatus.status == running) {
            pending
          } else {
            instanceStatus.status
          }
        } recover {
          case e =>
            logger.warn(s"Failed to retrieve instance status for instance id: ${instance.instanceId}, the state of instance is not-found", e)
            `not-found`
        }
      // Non-running states are returned without an API call.
      case other => Future {
        other
      }
    }
  }

  def instanceRunningWithMonitor(credentials: AwsCredentials, region: String, instanceId: String): Future[String] = {
    // Only a stop during start is retried; other failures, including monitor timeouts, end the
    // retry loop at once.
    val instanceNotRunningExceptionDiscriminator: (Throwable) => Boolean = {
      case e: InstanceStoppedDuringStartException =>
        logger.warn("Instance stopped while starting. Going to retry", e)
        true
      case _ => false
    }

    for {
      instanceNotRunningInterval <- configDao.getDuration(INSTANCE_NOT_RUNNING_INTERVAL)
      instanceNotRunningMaxRetries <- configDao.getInt(INSTANCE_NOT_RUNNING_RETRIES)
      // Repeats the whole monitor up to INSTANCE_NOT_RUNNING_RETRIES times, with
      // INSTANCE_NOT_RUNNING_INTERVAL between attempts.
      runningInstanceName <- Workflow.retryAction(instanceNotRunningMaxRetries, instanceNotRunningInterval)(
        Workflow.monitor(
          awsClient.isInstanceRunning(credentials, region, instanceId).map {
            case (true, _) => Some(Success)
            // Fails the current monitor at once rather than polling until it gives up, so
            // retryAction can start over.
            case (false, `stopped`) => throw InstanceStoppedDuringStartException("Instance stopped during start")
            case _ => None
          },
          onTimeout = InstanceInitializationFailureException("Failed to start AWS instance")
        ),
        instanceNotRunningExceptionDiscriminator
      )
    } yield {
      // Yields the Success constant, not an instance id.
      Success
    }
  }

  /**
   * Instances are monitored one after another through serializeFutures, each recovering as in
   * isInstanceRunningWithMonitor, but with the stack's real BYOL flag. Every successful instance
   * contributes its id to the result.
   */
  def monitorStackInstances(stack: Stack, credentials: AwsCredentials, region: String): Future[Seq[String]] = {
    def monitorInstance(instanceName: String, instanceId: String): Future[String] = {
      // An empty id fails that instance with ResourceNotFoundException and is never polled.
      if (StringUtils.isEmpty(instanceId)) {
        Future.failed(new ResourceNotFoundException(s"Failed getting $instanceName instance ID in stack ${stack.name}"))
      } else {
        instanceRunningWithMonitor(credentials, region, instanceId).recoverWith {
          case e: InstanceStoppedDuringStartException => licenseKeyInvalidOrRestartInstance(credentials, region, instanceId, isBYOL)
          case e: Exception => restartInstance(credentials, region, instanceId)
        }
      }
    }

    // Lazy, so the BYOL lookup runs only when some instance stops during start.
    lazy val isBYOL = awsClient.isBYOL(stack)
    val stackInstanceIds = stackInstances(stack)
    serializeFutures(stackInstanceIds) {
      case (instanceName, instanceId) =>
        monitorInstance(instanceName, instanceId).map(_ => instanceId)
    }.map(_.toSeq)
  }

  def stackInstances(stack: Stack): Map[String, String] = {
    val stackInstanceIds = awsClient.stackEc2InstanceIds(stack)
    // Throws synchronously, so monitorStackInstances throws instead of returning a failed future.
    if (stackInstanceIds.isEmpty) {
      throw new ResourceNotFoundException(s"No EC2 instances found in stack ${stack.name}")
    }
    stackInstanceIds
  }

  def licenseKeyInvalidOrRestartInstance(credentials: AwsCredentials,
                                         region: String,
                                         instanceId: String,
                                         isBYOL: Boolean = false): Future[String] = {
    // Only BYOL instances read the console log; an exact match of the license message fails
    // without restarting.
    if (isBYOL) {
      val consoleLog = awsClient.describeInstanceConsoleLog(credentials, region, instanceId)
      consoleLog.flatMap { log =>
        if (FileUtils.readFile(log).contains("Invalid Data ONTAP-v license key")) {
          Future.failed(NoLicenseForProductException("Invalid license key"))
        } else {
          restartInstance(credentials, region, instanceId)
        }
      }
    } else {
      restartInstance(credentials, region, instanceId)
    }

  }

  def restartInstance(credentials: AwsCredentials, region: String, instanceId: String): Future[String] = {
    stopAmazonInstance(credentials, region, instanceId).flatMap { _ =>
      // Uses the non-recovering monitor, so a second failed start ends the chain.
      startAwsInstanceWithMonitor(credentials, region, instanceId, isInstanceRunning)
    }
  }

  def addTagsToVsaInstance(credentials: AwsCredentials, region: String, instanceId: String,
                           tags: Map[String, String]): Future[String] = {
    for {
      instanceO <- awsClient.instanceByInstanceId(credentials, region, instanceId)
      existingTags = instanceO.map {
        _.tags
      }.getOrElse(throw new ResourceNotFoundException(s"instance with instanceId $instanceId not found"))
      x <- addTags(credentials, region, Seq(instanceId), existingTags, tags)
    } yield {
      Success
    }
  }

  /**
   * AWS-managed tags are dropped first. New-format input is decoded from its Cloud Manager tag,
   * while old-format input is merged raw. Either way newTags are added last, so they win on key
   * clashes, and the merge is written in the new format.
   */
  def addTags(credentials: AwsCredentials, region: String, resourceIds: Seq[String],
              existingTags: Map[String, String], newTags: Map[String, String]): Future[String] = {

    def addToNewFormat(existingTags: Map[String, String]) = {
      val occmTags = TagUtils.occmTagsFromNewFormat(existingTags(TagUtils.CLOUD_MANAGER_TAG_KEY))
      awsClient.createTags(credentials, region, CreateTagsRequest(resourceIds, TagUtils.toNewFormat(occmTags ++ newTags)))
    }

    def deleteOldFormatIfAllowed: Future[String] = {
      for {
        // Old-format keys are deleted only when the client allows it; otherwise this step succeeds
        // without deleting.
        allowedResponse <- awsClient.allowedToDeleteTags(credentials, region, DeleteTagsRequest(resourceIds))
        deleteResponse <- {
          if (allowedResponse.allowed) {
            awsClient.deleteTags(credentials, region, DeleteTagsRequest(resourceIds, TagUtils.occmTagKeys))
          } else {
            FSuccess
          }
        }
      } yield {
        Success
      }
    }

    val filteredTags = TagUtils.filterOutAwsTags(existingTags)
    for {
      createResponse <- if (TagUtils.isInNewFormat(filteredTags)) {
        addToNewFormat(filteredTags)
      } else {
        awsClient.createTags(credentials, region, CreateTagsRequest(resourceIds, TagUtils.toNewFormat(filteredTags ++ newTags)))
      }
      // Runs only after createTags succeeds, so the old keys are never removed unless the new ones
      // were written.
      deleteResponse <- deleteOldFormatIfAllowed
    } yield {
      Success
    }
  }

}
