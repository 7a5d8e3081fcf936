/*
 * Supplies the Azure steps of a VSA working-environment delete flow for the DeleteFlowExecutor
 * base, using the creator user's Azure credentials. Cloud cleanup is one resource-group deletion,
 * so the per-resource hooks for security groups, internal resources, protection, snapshots and
 * encryption just return success. Console-log saving and IPA deregistration are best effort:
 * non-fatal failures are logged and turned into success so they never stop deletion.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.azure.AzureClient
import com.soltevo.oncloud.azure.AzureVsaWorkingEnvironmentOperations
import com.soltevo.oncloud.flow.SupportRegistrationFlow
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.operations.workingenvironments.AzureHelperMethods.toResourceGroupName
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages
import com.soltevo.oncloud.simplicator.client.ipa.Messages._
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus._

import scala.concurrent.Future
import scala.util.Failure
import scala.util.{Success ⇒ TrySuccess}
import scala.util.control.NonFatal

class AzureVsaDeleteFlowExecutor(val we: VsaWorkingEnvironment)
  extends DeleteFlowExecutor(we) with AzureClient {

  type VsaStack = AzureMessages.Deployment

  /**
   * Lazy, so the registration flow is built only when the non-BYOL deregistration path first uses
   * it.
   */
  lazy val vsaSupportRegistration: SupportRegistrationFlow = VsaFlowFactory.vsaSupportRegistration(we)

  def validateExternalSecurityGroupOnlyInUseByStack(securityGroupVersion: Option[String]): Future[String] = FSuccess()

  def deleteGroupedCloudResources(): Future[String] =
    // Removes the whole group at once; its name comes from toResourceGroupName applied to the
    // working environment name.
    deleteResourceGroup(we.creatorUser.azureCredentials, toResourceGroupName(we.name))

  def deleteInternalCloudResources(externalSecurityGroup: Option[String]): Future[String] = FSuccess()

  /**
   * Some whenever the lookup succeeds; a failed lookup fails the future rather than giving None.
   */
  def fetchStackInfo(): Future[Option[VsaStack]] = deployment(we.creatorUser.azureCredentials, we.name).map(Some(_))

  def attemptSaveConsoleLogs(stack: VsaStack): Future[String] = {
    AzureVsaWorkingEnvironmentOperations.saveConsoleLogs(we)
      .map(_ ⇒ Success())
      .recover {
        // The stack argument is unused; any non-fatal failure is logged and mapped to Success.
        case NonFatal(_) ⇒
          logger.warn(s"Failed saving console log for instance from working environment ${we.name}")
          Success()
      }
  }

  def disableInstanceTerminationProtection(): Future[String] = FSuccess()

  def deleteInstanceSnapshots(): Future[String] = FSuccess()

  override def deRegisterIPA(weStatus: WorkingEnvironmentStatus): Future[String] = {
    def ipaDeRegistration: Future[String] = {
      val ipaDeRegistrationF = for {
        (ipaStatus, serial) <- vsaSupportRegistration.statusAndSerial(weStatus).map(_.head)
        _ <- if (registered == ipaStatus.status) vsaSupportRegistration.deRegister(DeRegistrationRequest(serial,
          we.getCreatorUser.azureCredentials.subscriptionId))
          .andThen {
            case TrySuccess(_) => logger.info(s"IPA DeRegistration of $we completed successfully")
            case Failure(t) => logger.error(s"IPA DeRegistration of $we failed", t)
          }
        else {
          logger.info(s"$we is not registered, skipping IPA DeRegistration")
          FSuccess[String]()
        }
      } yield Success() // yield success even if we didn't since IPA deregistration is best effort

      ipaDeRegistrationF.recover {
        case NonFatal(t) =>
          logger.warn("failed deregistering VSA", t)
          Success()
      }
    }

    // De-registration is required only for paygo package
    describeVsaFlow.isByol.flatMap[String] {
      case true ⇒
        logger.info(s"$we is of BYOL license, skipping IPA DeRegistration")
        FSuccess()
      case _ ⇒
        ipaDeRegistration
    }
  }

  override def handleEncryption(weStatus: WorkingEnvironmentStatus): Future[String] = FSuccess()

  override def securityGroupVersionFromManifest: Future[Option[String]] = Future.successful(None)

  override def externalSecurityGroup: Future[Option[String]] = Future.successful(None)

  def validateInstancesToDelete(): Future[Boolean] = Future.successful(true)
}
