/*
 * Tears down an AWS working environment whose resources live in a CloudFormation stack. It checks
 * that a shared security group is used only by this stack before deletion may start. It then
 * removes any cloud sync, deletes the stack, and may also delete an external security group's own
 * stack. Along the way it looks up the stack, saves console logs, lifts termination protection,
 * deletes snapshots and deregisters support. `fetchStackInfo` writes the resolved stack id back
 * into `we.stackId`, and later steps read that field.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud._
import com.soltevo.oncloud.common.SuperCool._
import com.soltevo.oncloud.common.exception.DeleteResourceNotAllowedException
import com.soltevo.oncloud.config.AwsConfigService
import com.soltevo.oncloud.facade.CloudSyncFacade
import com.soltevo.oncloud.flow.SupportRegistrationFlow
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.ipa.IpaOperations
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions.toAwsInstanceHelper
import com.soltevo.oncloud.modules.operations.aws.{AwsOperations, AwsStackOperations, AwsClient}
import com.soltevo.oncloud.rest.cloudSync.BaseCloudSyncOperations.WeCloudSyncProperties
import com.soltevo.oncloud.rest.cloudSync.AwsCloudSyncOperations
import com.soltevo.oncloud.simplicator.client.aws.Messages.Instance
import com.soltevo.oncloud.simplicator.client.aws.{Filter, Messages}
import com.soltevo.oncloud.simplicator.client.ipa.Messages._
import com.soltevo.oncloud.workingenvironment.execution.vsa.VsaExterminator
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.WorkingEnvironmentStatus

import scala.concurrent.Future
import scala.util.control.NonFatal
import scala.util.{Failure, Success}

import com.soltevo.oncloud.modules.operations.aws.AwsModule

class AwsVsaDeleteFlowExecutor(val we: VsaWorkingEnvironment) extends DeleteFlowExecutor(we) with AwsClient {
  type VsaStack = Messages.Stack

  /**
   * The lazy helpers are only built when a step first needs them; `cloudSyncFacade` wraps the same
   * `cloudSyncOperations` instance used to look up sync information.
   */
  lazy val ipaOperations = new IpaOperations
  lazy val awsOperations = new AwsOperations
  lazy val awsStackOperations = new AwsStackOperations
  lazy val vsaSupportRegistration: SupportRegistrationFlow = VsaFlowFactory.vsaSupportRegistration(we)
  lazy val configService = new AwsConfigService(we)
  lazy val cloudSyncOperations = new AwsCloudSyncOperations
  lazy val cloudSyncFacade = new CloudSyncFacade(cloudSyncOperations)

  /**
    * In case the input is defined - we will return default success message
    * Otherwise, in case the stack's security group is used by instances outside of the stack:
    * - Throw an exception (then the deletion wont start..)
    * In case the security group is only used by the stack's instances:
    * - Deletion is allowed
    * @param securityGroupVersion - the security group version
    * @return
    */
  def validateExternalSecurityGroupOnlyInUseByStack(securityGroupVersion: Option[String]): Future[String] =
    securityGroupVersion.fold {
    awsClient.instancesUsingStackSecurityGroup(we.awsCredentials, we.region, we.stackId)
      .map(_.filter(_.tags.getOrElse(VsaExterminator.STACK_ID_TAG_KEY, "") != we.stackId)) // keep only instances outside of the stack
      .map {
      nonStackInstances =>
      // If the security group is used by instances outside of the stack - Throw an exception, must not delete
      if (nonStackInstances.nonEmpty) {
        val usingInstanceIds = nonStackInstances mkString ", "
        val msg = s"Could not delete $we, its security group is used by other instances: $usingInstanceIds"
        logger.info(msg)
        throw new DeleteResourceNotAllowedException(msg)
      }
      logger.info(s"Allowing to delete $we, its security group is not used by any other instances.")
      // Only reached when the filtered list is empty; the throw above turns the returned future
      // into a failure instead.
      futures.Success
    }
  } { _ => futures.FSuccess() }

  def instancesUsingSecurityGroup(securityGroupId: String): Future[Seq[Instance]] = {
    awsClient.instancesBySecurityGroup(we.awsCredentials, we.region, securityGroupId)
  }

  def removeSyncFromWeIfExists(): Future[String] = {
    // Checking if the deleted we contains sync and deleting
    cloudSyncOperations.weSyncInformation(we) flatMap { syncInfoO =>
      // With no sync information the step succeeds without calling the facade.
      syncInfoO.fold(futures.FSuccess[String]()) {
        syncInfo => cloudSyncFacade.removeSyncFromWe(WeCloudSyncProperties(we), syncInfo)
      }
    }
  }

  def deleteGroupedCloudResources(): Future[String] = {
    removeSyncFromWeIfExists()
      .recover { case NonFatal(e) => logger.error(s"Failed to delete sync from working environment ${we.name} , error: ", e) }
      .flatMap { _ =>
      awsStackOperations.deleteStackWithEvents(we.awsCredentials, we.region, we.stackId) map { _ => futures.Success }
    }
  }

  def deleteInternalCloudResources(externalSecurityGroup: Option[String]): Future[String] = {
    deleteExternalSecurityGroupIfRequired(externalSecurityGroup)
  }

  def fetchStackInfo(): Future[Option[VsaStack]] = {
    // A null stack id means the stack id was never recorded, so the lookup falls back to the stack
    // name derived from the environment name.
    val stackIdentifier = Option(we.stackId).getOrElse {
      logger.info(s"Removing working environment ${we.name} after failure")
      AwsModule.vsaStackName(we.name)
    }
    awsClient.describeCloudFormationStack(we.awsCredentials, we.region, stackIdentifier) map {
      _ map {
        stack =>
          // Writes the resolved id back into the shared working environment, so later steps that
          // read `we.stackId` use it.
          we.stackId = stack.id
          stack
      }
    }
  }

  def attemptSaveConsoleLogs(stack: VsaStack): Future[String] = {
    val stackInstancesIds = awsClient.stackEc2InstanceIds(stack).values.toSeq
    // One console-log save runs per stack instance, all started together; each failure becomes a
    // success, so one missing log never fails the step.
    Future.traverse(stackInstancesIds) { instanceId =>
      awsClient.saveInstanceConsoleLogByInstance(we.awsCredentials, we.region, instanceId) map { _ => futures.Success } recover {
        case NonFatal(_) =>
          logger.warn(s"Failed saving console log for instance $instanceId from working environment ${we.name}")
          // not a real failure. just couldn't retrieve the console log
          futures.Success
      }
    } map { _ => futures.Success }
  }

  def disableInstanceTerminationProtection(): Future[String] = {
    awsClient.instancesByStackId(we.awsCredentials, we.region, we.vsa.stackId, throwErrorIfNoInstanceFound = false) flatMap {
      vsaStackInstances =>
        // Protection is lifted on every instance tagged to the stack; an empty instance list gives
        // an immediate success.
        Future.traverse(vsaStackInstances) { instance =>
          awsClient.disableInstanceTerminationProtection(we.awsCredentials, we.region, instance.instanceId)
        } map { _ => futures.Success }
    }
  }

  def deleteInstanceSnapshots(): Future[String] = {
    awsClient.instancesByStackId(we.awsCredentials, we.region, we.vsa.stackId, throwErrorIfNoInstanceFound = false) flatMap {
      vsaStackInstances =>
        Future.traverse(vsaStackInstances) { instance =>
          awsOperations.deleteSnapshots(we.awsCredentials, we.region, instance.instanceId) flatMap { _ => futures.FSuccess }
        } map { _ => futures.Success }
    }
  }

  override def deRegisterIPA(weStatus: WorkingEnvironmentStatus): Future[String] = {
    describeVsaFlow.isByol flatMap {
      isByol =>
        if (isByol) {
          logger.info(s"$we is of BYOL license, skipping IPA DeRegistration")
          futures.FSuccess
        } else {
          // Started before the for-comprehension, so the account-id lookup runs alongside the
          // status query instead of after it.
          val accountIdF = awsClient.describeAccountId(we.creatorUser.awsCredentials)
          val ipaDeRegistrationF = for {
              (ipaStatus, serial) <- vsaSupportRegistration.statusAndSerial(weStatus).map(_.head)
              accountId <- accountIdF
              // Deregistration is sent only when the status equals `registered`; every other
              // status is logged and skipped.
              _ <- ipaStatus.status match {
                case `registered` =>
                  vsaSupportRegistration.deRegister(DeRegistrationRequest(serial, accountId)) andThen {
                    case Success(_) => logger.info(s"IPA DeRegistration of $we completed successfully")
                    case Failure(t) => logger.error(s"IPA DeRegistration of $we failed", t)
                  }
                case _ =>
                  logger.info(s"$we is not registered, skipping IPA DeRegistration")
                  futures.FSuccess
              }
            } yield futures.Success
          // Any non-fatal error from the status query, the account lookup or deregistration is
          // logged as a warning, so this step always reports success.
          ipaDeRegistrationF recover {
            case NonFatal(e) => logger.warn(s"failed deregistering $we", e); futures.Success
          }
        }
    }
  }

  def deleteExternalSecurityGroupIfRequired(externalSecurityGroup: Option[String]): Future[String] = {
    // With no external group, or if the group id is not found (None from `headOption`), nothing is
    // deleted and the step succeeds.
    externalSecurityGroup.fold[Future[String]](futures.FSuccess) { securityGroupId =>
      awsClient.describeSecurityGroupsWithFilter(we.awsCredentials, we.region, Filter("group-id", securityGroupId)) map {
        _.headOption
      } flatMap {
        _.fold[Future[String]](futures.FSuccess) { sg =>
          for {
            instancedUsingSg <- instancesUsingSecurityGroup(securityGroupId)
            // A group still attached to any instance is kept, whoever created it.
            _ <- if (instancedUsingSg.nonEmpty) {
              logger.info(s"Security group $securityGroupId in region ${we.region} is used by other instances: ${instancedUsingSg.mkString(",")}. Keeping it.")
              futures.FSuccess
            } else if (sg.tags.get(AwsModule.VERSION).isDefined) {
              // Only deleting stack if it was created by us (and has a version)
              logger.info(s"Security group $securityGroupId in region ${we.region} is not used by other instances and was created by OCCM. Deleting its stack.")
              // The group's own stack is found through the CloudFormation stack-id tag on the
              // group, not through the environment's stack.
              val stackIdO = sg.tags.get("aws:cloudformation:stack-id")
              val stackId = stackIdO.getOrElse(throw new RuntimeException(s"Unable to find stack for security group with id $securityGroupId"))
              awsStackOperations.deleteStackWithEvents(we.awsCredentials, we.region, stackId) recover {
                case NonFatal(e) => logger.warn(s"External security group stack with id $stackId from could not be deleted", e)
              }
            } else {
              logger.info(s"Security group $securityGroupId in region ${we.region} is not used by other instances but was not created by OCCM. Keeping it.")
              futures.FSuccess
            }
          } yield futures.Success
        }
      }
    }
  }

  override def securityGroupVersionFromManifest: Future[Option[String]] = {
    // getting the security group version from configuration
    configService.configurationByVsa() map {
      _.securityGroupVersion
    }
  }

  override def externalSecurityGroup: Future[Option[String]] = {
    awsClient.vsaStack(we.awsCredentials, we.region, we.stackId) map { vsaStack: VsaStack =>
      // The stack parameter CustomSecurityGroup names the external group; an absent parameter
      // gives None, and the value is passed through `nonEmptyOptional`.
      vsaStack.parameters.get("CustomSecurityGroup").flatMap {
        _.nonEmptyOptional
      }
    }
  }

  /**
   * False when no instance carries this stack id, because the lookup is told not to raise on an
   * empty result and `nonEmpty` maps an empty list to false.
   */
  def validateInstancesToDelete(): Future[Boolean] = awsClient.instancesByStackId(we.awsCredentials, we.region, we.vsa.stackId, throwErrorIfNoInstanceFound = false).map(_.nonEmpty)

}
