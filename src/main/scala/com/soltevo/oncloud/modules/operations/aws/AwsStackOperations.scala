/*
 * Creates and deletes AWS CloudFormation stacks through awsClient, and turns failed outcomes into
 * exceptions that carry the stack's own event reasons. createStack and deleteStack each start the
 * operation, then give a describe call to Workflow.monitor along with a timeout error built by
 * timeoutException. The WithEvents variants wrap them: on failure they fetch the stack events,
 * record a Failed audit entry, and then rethrow. isStackDeleted is the check used while waiting
 * for a deletion, and it raises StackDeletionFailedException as soon as the status reads
 * DELETE_FAILED.
 */
package com.soltevo.oncloud.modules.operations.aws

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.audit.model.{ AuditActionStatus, AddAuditGroupRecordRequest }
import com.soltevo.oncloud.facade.{AuditGroupFacadeImpl, AuditGroupFacade}
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException
import AwsExtensions._

import scala.concurrent.duration._
import scala.util.Success

object AwsStackOperations {

  case class StackCreationFailedWithMessageException(message: String) extends
  RuntimeException(message)

  case class StackDeletionFailedException(stack: Stack) extends
  RuntimeException(s"Failed to delete stack ${stack.name}")

}

class AwsStackOperations extends BaseClient with AwsClient {

  import AwsStackOperations._

  /**
   * Each instance builds its own facade, and every failed create or delete writes its audit record
   * through it.
   */
  val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl

  def createStackWithEvents(credentials: AwsCredentials, region: String, stackName: String,
                            template: String, parameters: Map[String, String],
                            disableRollback: Boolean, timeout: Option[Duration],
                            templateIsUrl: Boolean = false)
                           (failedEventHandler: (Seq[StackEvent]) => String = { events =>
                             // The default handler joins the failure reasons with no separator
                             // between them, so the reasons "A" and "B" come out as "AB".
                             events.map(_.resourceStatusReason).mkString }) = {

    val stack = createStack(credentials, region, stackName, template, parameters, timeout,
                            disableRollback, templateIsUrl)

    // If stack creation was not successful, pass its failed events to the handler and raise an
    // exception with the resulting message
    stack filter (_.status == StackStatus.CREATE_COMPLETE) recoverWith {
      // Future.filter fails with NoSuchElementException when the predicate is false. Only that
      // case is recovered here: a stack that ended in a status other than CREATE_COMPLETE. Errors
      // from createStack itself, such as a timeout, pass through unchanged.
      case _: NoSuchElementException =>
        awsClient.stackEvents(credentials, region, stackName) map { stackEvents =>
          val exceptionMsg = failedEventHandler(stackEvents filter (_.resourceStatus ==
            ResourceStatus.CREATE_FAILED))

          // For a known launch error, the raw reasons keep their place but are prefixed with
          // advice to retry.
          val finalExceptionMessage = if (exceptionMsg contains ("Internal error on launch")) {
            s"Launching the ONTAP Cloud instance failed due to a temporary Amazon Web " +
              s"Services error. Try again. $exceptionMsg"

          } else exceptionMsg

          // The audit record is written before the throw, so it is stored even though the returned
          // future fails.
          auditGroupFacade.addRecord(AddAuditGroupRecordRequest(requestId = requestContext
            .requestId, actionName = "Create Cloud Formation Stack", status =
            AuditActionStatus.Failed, actionParameters = Option(JsonSupport.toJson(Map("stackName" -> stackName))), errorMessage =
            Option(finalExceptionMessage)))

          // Throwing inside map makes the resulting future fail with this exception instead of the
          // original NoSuchElementException.
          throw new StackCreationFailedWithMessageException(finalExceptionMessage)
        }
    }
  }

  def deleteStackWithEvents(credentials: AwsCredentials, region: String, stackId: String) = {
    deleteStack(credentials, region, stackId) recoverWith {
      case StackDeletionFailedException(stack) =>
        awsClient.stackEvents(credentials, region, stack.name) map { stackEvents =>
          // Only DELETE_FAILED reasons are kept, joined with no separator; the result is empty if
          // no such event exists.
          val myExceptionString = stackEvents filter (_.resourceStatus == ResourceStatus
            .DELETE_FAILED) map (_.resourceStatusReason) mkString

          auditGroupFacade.addRecord(AddAuditGroupRecordRequest(requestId = requestContext
            .requestId, actionName = "Delete Cloud Formation Stack", status =
            AuditActionStatus.Failed, actionParameters = Option(JsonSupport.toJson(Map("stackName" -> stack.name))), errorMessage =
            Some(myExceptionString)))

          throw StackDeletionFailedException(stack)
        }
    }
  }

  def createStack(credentials: AwsCredentials, region: String, stackName: String, template: String,
                  parameters: Map[String, String], timeout: Option[Duration],
                  disableRollback: Boolean, templateIsUrl: Boolean = false) = {
    logger.info(s"Creating stack $stackName")

    val result = for {
      stackId <- awsClient.createCloudFormationStack(credentials, region,
        CreateStackRequest(stackName, template, parameters, timeout, disableRollback, templateIsUrl))
      stack <- Workflow.monitor(awsClient.describeCloudFormationStack(credentials, region, stackId)
                                .map(isStackReady),
        onTimeout = timeoutException(timeout, "creation", stackName))
    } yield stack

    result andThen { case Success(_) => logger.info(s"Successfully created stack $stackName") }
  }

  def deleteStack(credentials: AwsCredentials, region: String, stackId: String) = {
    logger.info(s"Deleting stack $stackId")

    val result = for {
      _ <- awsClient.deleteCloudFormationStack(credentials, region, stackId)
      // If the wait fails with StackDeletionFailedException, the stack is described one more time.
      // It succeeds if the stack has since reached DELETE_COMPLETE or is gone, and fails again if
      // it is still DELETE_FAILED.
      _ <- Workflow.monitor(awsClient.describeCloudFormationStack(credentials, region, stackId)
               .map(isStackDeleted), onTimeout = timeoutException(Some(5 minutes), "deletion",
               stackId)) recoverWith {
        case _: StackDeletionFailedException =>
          awsClient.describeCloudFormationStack(credentials, region, stackId).map(isStackDeleted)
      }
    } yield stackId

    result andThen { case Success(_) => logger.info(s"Successfully deleted stack $stackId") }
  }

  /**
   * The duration is used only to word the message. For example, None reads "of 15 minutes", and
   * deletion passes Some(5 minutes).
   */
  def timeoutException(timeout: Option[Duration], operation: String, stack: String): SimplicatorException = {

    val minTimeout = timeout match {
      case Some(t) => t
      case None => 15 minutes
    }
    SimplicatorException(s"Stack $operation time exceeded the recommended AWS timeout value " +
      s"of $minTimeout. Contact AWS support with $stack stack name.")
  }

  // Some(Unit) once the stack is gone, None while the deletion is still in progress
  def isStackDeleted(stack: Option[Stack]): Option[Unit.type] = stack match {
    case Some(Stack(_, _, _, StackStatus.DELETE_COMPLETE, _, _, _, _)) => Some(Unit)
    case Some(s @ Stack(_, _, _, StackStatus.DELETE_FAILED, _, _, _, _)) =>
      throw StackDeletionFailedException(s)
    case Some(_) => None
    // A stack that is no longer found at all also counts as deleted.
    case None => Some(Unit)
  }

  def volumeEncryptionIsOn(stack: Stack): Boolean = {
    // A missing parameter reads as false. Values other than true or false, in any letter case,
    // make toBoolean throw IllegalArgumentException.
    stack.parameters.getOrElse(AwsModule.ENCRYPT_ROOT, "false").toBoolean
  }
}
