/*
 * Works out the cloud-side status of a VSA working environment on AWS. The operations class at the
 * bottom builds a fresh calculator for each environment and calls calculateCloudStatus. That
 * method settles creation failures and missing stack data first. Otherwise it fetches the stack's
 * instances and maps each instance's AWS state to a status, keeping the one that sorts first. When
 * the stack has no instances, the CloudFormation stack status explains why. Connection,
 * authentication and other simplicator errors become FAILED statuses rather than failed futures.
 */
package com.soltevo.oncloud.workingenvironment.model.status

import com.soltevo.oncloud.facade.{ AuditGroupFacade, AuditGroupFacadeImpl }
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.simplicator.client.aws.Messages.InstanceState._
import com.soltevo.oncloud.simplicator.client.aws.Messages.InstanceStatus._
import com.soltevo.oncloud.simplicator.client.aws.Messages.StackStatus._
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.common.{ SimplicatorAuthenticationException, SimplicatorConnectionException, SimplicatorException }
import com.soltevo.oncloud.workingenvironment.model._
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future

/**
 * Holds one environment for its whole life; subclasses decide how a list of stack instances
 * becomes a single status.
 */
abstract class VsaCloudStatusCalculator(vsa: VsaWorkingEnvironment) extends AwsClient with ZapiClient {

  import FailureCauses._

  /**
   * A def, not a val, so each audit lookup builds a new facade unless a subclass overrides it.
   */
  protected def auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl

  def statusOfStackInstances(stackInstances: Seq[Instance]): Future[WorkingEnvironmentStatusExtended]

  /**
   * Yields None both when no creation audit group exists and when the group has no error message;
   * the caller then falls back to a fixed text.
   */
  protected def failureReasonFromAudit(vsa: VsaWorkingEnvironment): Future[Option[String]] = {
    auditGroupFacade.creationAuditGroupByPublicId(vsa.publicId).map(_.flatMap(_.errorMessage))
  }

  def calculateCloudStatus(): Future[WorkingEnvironmentStatusExtended] = {
    // Creation failure is checked before stackId, so an environment that failed to create reports
    // its audit reason even when it has no stack.
    if (vsa.failedToCreate) {
      failureReasonFromAudit(vsa).map(failureReasonO =>
        WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.FAILED_TO_CREATE, failureReasonO.getOrElse("Creation failed")))
    } else if (vsa.stackId == null) {
      // A null stackId never reaches AWS, because every later call needs it.
      Future.successful(WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.FAILED, "stack data doesn't exist"))
    } else {
      (for {
        // With throwErrorIfNoInstanceFound = false an empty stack yields an empty Seq, which
        // statusOfStackInstances turns into a stack-based explanation instead of an error.
        stackInstances <- awsClient.instancesByStackId(vsa.awsCredentials, vsa.region, vsa.stackId,
          throwErrorIfNoInstanceFound = false)
        status <- statusOfStackInstances(stackInstances)
      } yield status) recover {
        case e: SimplicatorConnectionException =>
          WorkingEnvironmentStatusExtended(
            WorkingEnvironmentStatus.FAILED,
            s"Unable to calculate working environment status. ${e.getMessage}",
            noCloudProviderConnection
          )
        case e: SimplicatorAuthenticationException =>
          WorkingEnvironmentStatusExtended(
            WorkingEnvironmentStatus.FAILED,
            s"Unable to calculate working environment status. ${e.getMessage}",
            invalidCloudProviderCredentials
          )
        case e: SimplicatorException =>
          logger.info(s"Failure during status calculation of $vsa", e)
          WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.FAILED, e.getMessage)
      }
    }
  }

  /**
   * If the system can't find the instance in AWS, the CloudFormation stack tells the reason:
   * - No stack was found, possibly because of missing permissions ([[WorkingEnvironmentStatus.NOT_FOUND]])
   * - The environment is being deleted ([[WorkingEnvironmentStatus.DELETING]])
   * - The stack or the instance was deleted, or the stack is in another known state ([[WorkingEnvironmentStatus.NOT_FOUND]])
   * - The stack is in a state that is not supported ([[WorkingEnvironmentStatus.FAILED]])
   */
  def computeStatusForNotFoundInstance(awsCredentials: AwsCredentials): Future[WorkingEnvironmentStatusExtended] = {
    // A None result means the stack itself is missing, which leads to NOT_FOUND with a hint about
    // permissions.
    awsClient.describeCloudFormationStack(awsCredentials, vsa.region, vsa.stackId).map { stackOption =>
      stackOption.fold(
        ifEmpty = WorkingEnvironmentStatusExtended(
          WorkingEnvironmentStatus.NOT_FOUND,
          "Instance and CloudFormation stack not found in AWS. Verify that the AWS user who created this working environment has the required permissions."
        )
      ) {
          stack =>
            stack.status match {
              // Guards compare with == against the imported constants instead of matching them as
              // patterns.
              case value if value == DELETE_IN_PROGRESS =>
                WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.DELETING)
              case value if value == DELETE_COMPLETE =>
                val msg: String = "Cannot find the instance because the instance CloudFormation stack was deleted or because the instance itself was deleted." +
                  " You can remove the working environment to delete it from the Cloud Manager database."

                WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.NOT_FOUND, msg)
              // Reached only for statuses other than the two delete states; the stack id and raw
              // status go into the message.
              case value if validStackStatuses.contains(value) =>
                WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.NOT_FOUND, s"Instance not found in AWS. The state of the instance CloudFormation stack ${vsa.stackId} is $value.")
              case other =>
                // Any other stack state is not supported
                WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.FAILED,
                  "Instance not found in AWS. The instance CloudFormation stack exists, but the state is not supported by Cloud Manager.")
            }
        }
    }
  }
}

class AwsVsaCloudStatusCalculator(vsa: VsaWorkingEnvironment) extends VsaCloudStatusCalculator(vsa) {

  /**
   * An empty Seq means the stack exists but holds no instance, so the stack state is consulted
   * instead.
   */
  override def statusOfStackInstances(stackInstances: Seq[Instance]): Future[WorkingEnvironmentStatusExtended] = stackInstances match {
    case Seq() =>
      computeStatusForNotFoundInstance(vsa.awsCredentials)
    case multipleInstances =>
      // Each per-instance future recovers into FAILED itself, so one instance that AWS can't
      // describe doesn't fail the traversal. The lowest status in the status ordering wins, and
      // head is safe because this branch never sees an empty Seq.
      Future.traverse(multipleInstances)(instance => vsaWorkingEnvironmentStatusByInstanceState(vsa)(instance)).map { statuses =>
        // Order by status precedence and return the status taking precedence.
        statuses.sortBy(_.status).head
      }
  }

  def vsaWorkingEnvironmentStatusByInstanceState(vsa: VsaWorkingEnvironment)(instance: Instance): Future[WorkingEnvironmentStatusExtended] = {
    // Maps the AWS instance state, plus the instance and system checks when running, to a working
    // environment status.
    def matchStatus(status: InstanceStatusResponse): WorkingEnvironmentStatusExtended = status.status match {
      case `running` =>
        status match {
          case response if response.status == running && response.instanceStatus == ok && response.systemStatus == ok =>
            WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON)
          case response if response.status == running && response.instanceStatus == `insufficient-data` && response.systemStatus == `insufficient-data` =>
            WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.FAILED,
              s"Received unexpected instance status from Amazon: ${`insufficient-data`}")
          // Catches every remaining running combination, so this inner match can't fall through.
          // For example, instanceStatus ok with systemStatus insufficient-data matches neither
          // case above and gives STARTING.
          case response if response.status == running =>
            // any other combination of instance and system status
            WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.STARTING)
        }
      case `pending` | `rebooting` =>
        WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.STARTING)
      case `stopping` =>
        WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.STOPPING)
      case `stopped` =>
        WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.OFF)
      case `shutting-down` =>
        WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.DELETING)
      // A terminated or not-found instance is FAILED, not NOT_FOUND, because the database still
      // refers to it.
      case `terminated` | `not-found` =>
        WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.FAILED, s"The instance ${instance.instanceId} exists in the Cloud Manager database, but it was terminated in AWS.")
      // Unknown states are logged at error level and still produce a status, so one unknown state
      // doesn't break the calculation.
      case state =>
        val errMsg = s"$vsa: Received unknown instance state from AWS: $state"

        logger.error(errMsg)
        WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.FAILED, errMsg)
    }

    awsClient.describeInstanceStatus(
      vsa.awsCredentials,
      vsa.region,
      instance.instanceId
    ) map { status =>
        matchStatus(status)
      } recover {
        // Catches every Throwable, so this future always completes with a status, at worst FAILED
        // with the instance id.
        case awsException: Throwable =>
          val errMsg = s"$vsa: Could not retrieve instance status from AWS for instance ID: ${instance.instanceId}. ${awsException.getMessage}"
          logger.warn(errMsg, awsException)
          WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.FAILED, errMsg)
      }
  }
}

class AwsVsaWorkingEnvironmentStatusOperations extends VsaWorkingEnvironmentStatusOperations with AwsClient {

  /**
   * Builds a new calculator per call, so no state is shared between environments.
   */
  override def calculateCloudStatus(vsa: VsaWorkingEnvironment): Future[WorkingEnvironmentStatusExtended] = {
    new AwsVsaCloudStatusCalculator(vsa).calculateCloudStatus()
  }
}
