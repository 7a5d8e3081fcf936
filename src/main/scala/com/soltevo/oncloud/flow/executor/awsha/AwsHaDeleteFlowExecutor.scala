/*
 * Deletes an AWS high-availability working environment by overriding the generic VSA delete flow
 * with HA-specific steps. deleteGroupedCloudResources removes sync, then the floating-IP route
 * tables when needed, then the main CloudFormation stack. deleteInternalCloudResources removes the
 * external security group if required, then the mediator stack, then the internal security group.
 * Most cleanup failures are logged and turned into success, so one leftover resource does not stop
 * the rest of the teardown.
 */
package com.soltevo.oncloud.flow.executor.awsha

import com.soltevo.oncloud.common.SuperCool._
import com.soltevo.oncloud.config.AwsHaConfigService
import com.soltevo.oncloud.flow.executor.AwsVsaDeleteFlowExecutor
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.operations.workingenvironments.AwsHaWorkingEnvironmentOperations
import com.soltevo.oncloud.simplicator.client.aws.Messages.Stack
import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol.IpaStatusResponse
import com.soltevo.oncloud.simplicator.client.ipa.Messages.{DeRegistrationRequest, registered}
import com.soltevo.oncloud.workingenvironment.execution.vsa.{MediatorOperations, SecurityGroupOperations}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.WorkingEnvironmentStatus

import scala.concurrent.Future
import scala.util.control.NonFatal
import scala.util.Failure
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._

class AwsHaDeleteFlowExecutor(we: VsaWorkingEnvironment) extends AwsVsaDeleteFlowExecutor(we) {

  override type VsaStack = Stack

  override lazy val configService: AwsHaConfigService = new AwsHaConfigService(we)

  lazy val awsHaWorkingEnvironmentOperations: AwsHaWorkingEnvironmentOperations = new AwsHaWorkingEnvironmentOperations()

  override def deleteGroupedCloudResources(): Future[String] = {
    // A sync-removal failure is logged and swallowed here, so stack deletion still runs.
    removeSyncFromWeIfExists.recover {
      case NonFatal(e) => logger.error(s"Failed to delete sync from working environment ${we.name} , error: ", e)
    }.flatMap(_ => {
      awsHaWorkingEnvironmentOperations.failoverMode(we).flatMap(failoverMode => {
        (if (failoverMode.equals("FloatingIP")) deleteExternalRouteTable() else FSuccess()).flatMap(_ => {
          awsStackOperations.deleteStackWithEvents(we.awsCredentials, we.region, we.stackId).map(_ => Success())
        })
      })
    })
  }

  /**
   * The steps run strictly in order, and the internal security group goes last.
   */
  override def deleteInternalCloudResources(externalSecurityGroup: Option[String]): Future[String] = {
    deleteExternalSecurityGroupIfRequired(externalSecurityGroup).flatMap(_ => {
      deleteMediator().flatMap(_ => {
        deleteInternalSecurityGroup.map(_ => Success())
      })
    })
  }

  /**
   * A route table is picked when any of its routes targets one of this stack's instances. For
   * example, with instances i-a and i-b, a table routing to i-a is deleted, while a table whose
   * routes have no instanceId is kept. Per-table and overall failures are both logged, so the
   * result is always Success.
   */
  def deleteExternalRouteTable(): Future[String] = {
    (for {
      stack <- awsClient.vsaStack(we.awsCredentials, we.region, we.stackId)
      instancesIds <- awsClient.instancesByStackId(we.awsCredentials, we.region, we.stackId).map(_.map(_.instanceId))
      routeTables  <- awsClient.describeRouteTablesByVpc(we.awsCredentials, we.region, we.vpcId)
      routeTablesToDelete = routeTables
        .filter(_.routes.exists(_.instanceId.fold(false)(instancesIds.contains)))
        .map(_.routeTableId)
      // Each per-table delete recovers on its own failure, so later tables are still attempted.
      _ <- serializeFutures(routeTablesToDelete) { routeTableId =>
        zapiClient.deleteExternalRouteTable(we.zapiCredentials, routeTableId)
          .recover{
            case ex: Throwable => logger.error(s"Could not delete External Route Table from $we since: ${ex.getMessage}", ex)
          }
      }
    } yield ()).recover {
      case ex: Throwable => logger.error(s"Could not delete External Route Tables from $we since: ${ex.getMessage}", ex)
    }.map(_ => Success())
  }

  /**
   * The group is found by exact name. A missing group and a failed delete each log a warning and
   * still yield Success.
   */
  def deleteInternalSecurityGroup(): Future[String] = {
    val internalSecurityGroupName = SecurityGroupOperations.internalSecurityGroupName(we.name)

    awsClient.describeSecurityGroups(we.awsCredentials, we.region)
      .map(_.find(sg => sg.name == internalSecurityGroupName))
      .flatMap(_.fold {
        logger.warn(s"Security Group $internalSecurityGroupName doesn't exist")
        FSuccess[String]()
      } { sg =>
        awsClient.deleteSecurityGroup(we.awsCredentials, we.region, sg.securityGroupId).recover {
          case NonFatal(e) =>
            logger.warn(s"Internal Security Group ${sg.securityGroupId} from $we could not be deleted", e)
            Success()
        }
      })
  }

  def deleteMediator(): Future[String] = {
    val mediatorName = MediatorOperations.mediatorName(we.name)

    // Termination protection is turned off on the first instance found before its stack is
    // deleted. Passing throwErrorIfNoInstanceFound = false lets an empty stack skip that step.
    def deleteMediatorInstance(stack: Stack): Future[String] = for {
      instancesAsSeq <- awsClient.instancesByStackId(we.awsCredentials, we.region, stack.id, throwErrorIfNoInstanceFound = false)
      _ <-
      if (instancesAsSeq.nonEmpty) {
        awsClient.disableInstanceTerminationProtection(we.awsCredentials, we.region, instancesAsSeq.head.instanceId)
      } else FSuccess[String]()
      // Only a stack-deletion failure is recovered here. A failure to disable termination
      // protection still fails deleteMediator.
      _ <- awsStackOperations.deleteStackWithEvents(we.awsCredentials, we.region, stack.id).recover {
        case NonFatal(e) =>
          logger.warn(s"Mediator stack with name $mediatorName from $we could not be deleted", e)
      }
    } yield Success()

    for {
      // When no mediator stack has this name, the method warns and succeeds.
      stackOpt <- awsClient.describeCloudFormationStack(we.awsCredentials, we.region, mediatorName)
      _ <- stackOpt.fold {
        logger.warn(s"Stack with name $mediatorName not found")
        FSuccess[String]()
      } { stack =>
        deleteMediatorInstance(stack)
      }
    } yield Success()
  }

  override def deRegisterIPA(weStatus: WorkingEnvironmentStatus): Future[String] = {
    def deRegisterSerialNumber(statusAndSerial: (IpaStatusResponse, String), accountId: String): Future[String] =
      (statusAndSerial._1.status match {
        case `registered` =>
          vsaSupportRegistration.deRegister(DeRegistrationRequest(statusAndSerial._2, accountId)).andThen {
            case scala.util.Success(_) => logger.info(s"IPA DeRegistration of $we completed successfully")
            case Failure(t) => logger.error(s"IPA DeRegistration of $we failed", t)
          }
        case _ =>
          logger.info(s"$we is not registered, skipping IPA DeRegistration")
          FSuccess()
      }).map(_ => Success())

    // BYOL environments skip deregistration entirely.
    describeVsaFlow.isByol.flatMap(isByol =>
      if (isByol) {
        logger.info(s"$we is of BYOL license, skipping IPA DeRegistration")
        FSuccess()
      } else {
        // The account-id lookup starts before the for-comprehension, so it runs at the same time
        // as the status lookup.
        val accountIdF = awsClient.describeAccountId(we.creatorUser.awsCredentials)
        val ipaDeRegistrationF = for {
          statusesAndSerials <- vsaSupportRegistration.statusAndSerial(weStatus)
          accountId <- accountIdF
          // One deregistration runs per status and serial pair, and only pairs whose status is
          // registered call deRegister. andThen only logs, so a failure still reaches the recover
          // below, which turns it into Success.
          _ <- Future.traverse(statusesAndSerials)(ss => deRegisterSerialNumber((ss._1, ss._2), accountId))
        } yield Success()

        ipaDeRegistrationF.recover {
          case NonFatal(e) =>
            logger.warn(s"failed deregistering $we", e)
            Success()
        }
      }
    )
  }

  /**
   * Yields the stack's CustomExternalSecurityGroup parameter, passed through nonEmptyOptional, or
   * None when the parameter is absent.
   */
  override def externalSecurityGroup: Future[Option[String]] = {
    for {
      stack <- awsClient.vsaStack(we.awsCredentials, we.region, we.stackId)
    } yield           stack.parameters.get("CustomExternalSecurityGroup").flatMap(_.nonEmptyOptional)
  }
}
