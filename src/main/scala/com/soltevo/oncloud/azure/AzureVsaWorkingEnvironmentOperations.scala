/*
 * Lists Azure working environments and carries out Azure-side tasks on them: describing them,
 * saving boot diagnostics logs, snapshotting disks, choosing storage account names, waiting for
 * ZAPI connectivity, checking deletion, counting free subnet IPs and changing resource group tags.
 * The trait builds descriptions by filtering stored environments down to Azure ones and passing
 * each through the describer from VsaFlowFactory. The object mixes in the Azure, ZAPI and DAO
 * clients. Nearly every Azure call is addressed by the creator user's credentials and by a
 * resource group name that toResourceGroupName derives from the environment name.
 */
package com.soltevo.oncloud.azure

import java.io.File

import com.soltevo.oncloud.azure.Tags.DIAGNOSTICS_TAG
import com.soltevo.oncloud.common.SuperCool._
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.operations.workingenvironments.AzureHelperMethods
import com.soltevo.oncloud.rest.expands.Expand
import com.soltevo.oncloud.rest.{AzureVsaLieutenantValidator, CaptainValidator}
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.{ResourceGroup, StorageAcountType, VirtualMachine}
import com.soltevo.oncloud.simplicator.client.common.SimplicatorAuthenticationException
import com.soltevo.oncloud.simplicator.client.zapi.Messages.ZapiCredentials
import com.soltevo.oncloud.simplicator.common.utils.{CloudResourceTag, FileUtils}
import com.soltevo.oncloud.workingenvironment.VsaWorkingEnvironmentGeneral
import com.soltevo.oncloud.workingenvironment.execution.vsa.BasicVsaCreateFlowExecutor.CloudOntapNotAvailable
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.NOT_FOUND
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future
import scala.util.Try

trait AzureVsaWorkingEnvironmentOperationsTrait extends VsaWorkingEnvironmentGeneral
    with Loggable {

  /**
   * Future.traverse starts every describer and keeps the input order in the result. Each response
   * is cast to the Azure type, so a describer returning another type fails the whole future.
   */
  def infos(tenantId: Option[String], fields: Seq[Expand]): Future[Seq[AzureVsaWorkingEnvironmentResponse]] = {
    Future.traverse(getAzureVsas(tenantId))(vsa => VsaFlowFactory.vsaDescriber(vsa).info(fields).map(_.asInstanceOf[AzureVsaWorkingEnvironmentResponse]))
  }

  def allInfos(fields: Seq[Expand]): Future[Seq[AzureVsaWorkingEnvironmentResponse]] = {
    // Same as infos, but over every stored Azure environment rather than only those visible to the
    // current user.
    Future.traverse(makeVsaWorkingEnvironmentDao().getAll().filter(_.isAzure))(vsa => VsaFlowFactory.vsaDescriber(vsa).info(fields).map(_.asInstanceOf[AzureVsaWorkingEnvironmentResponse]))
  }

  def getAzureVsas(tenantId: Option[String]): Seq[VsaWorkingEnvironment] = {
    vsaWorkingEnvironmentsOfSpecificUser(tenantId, requestContext.currentUser).filter(_.isAzure)
  }
}

object AzureVsaWorkingEnvironmentOperations extends AzureVsaWorkingEnvironmentOperationsTrait
    with AzureClient
    with ZapiClient
    with Persistence.DaoFactory {

  val MAX_AZURE_TAGS = 15

  import AzureHelperMethods.toResourceGroupName
  import com.soltevo.oncloud.simplicator.client.Workflow._

  /**
   * The diagnostics storage account is read from the VM's DIAGNOSTICS_TAG. A missing tag throws
   * inside the for-comprehension, so the returned future fails before any boot log is requested.
   * The log is written under target, which defaults to OCCMProperties.logDirectory.
   */
  def saveConsoleLogs(workingEnvironment: VsaWorkingEnvironment, target: File = OCCMProperties.logDirectory): Future[File] = for {
    vm <- virtualMachine(workingEnvironment.creatorUser.azureCredentials, toResourceGroupName(workingEnvironment.name), workingEnvironment.name)
    accountName = vm.tags.getOrElse(DIAGNOSTICS_TAG.name, throw new RuntimeException("Failed to describe diagnosticis storage account"))
    file <- diagnosticsBootLog(workingEnvironment.creatorUser.azureCredentials, toResourceGroupName(workingEnvironment.name), accountName)
      .map(response => FileUtils.saveConsoleLog(target, workingEnvironment.name, response))
  } yield file

  def takeSnapshots(workingEnvironment: VsaWorkingEnvironment): Future[String] = {
    for {
      vm <- virtualMachine(workingEnvironment.creatorUser.azureCredentials, toResourceGroupName(workingEnvironment.name), workingEnvironment.name)
      // The OS disk is snapshotted first. Only after that is the data disk with lun 0 looked up,
      // so if no such disk exists the OS snapshot has already been taken when the future fails.
      rootVhdId <- createSnapshot(workingEnvironment.creatorUser.azureCredentials, toResourceGroupName(workingEnvironment.name), vm.osDisk.vhdId)
      disk = vm.disks.find(_.lun == 0).getOrElse(throw new RuntimeException("Failed to find root disk"))
      snapshotId <- createSnapshot(workingEnvironment.creatorUser.azureCredentials, toResourceGroupName(workingEnvironment.name), disk.vhdId)
    } yield Success
  }

  def generateUniqueStorageAccountName(): Future[String] = {
    val storageAccountNameTry =
      // Passes 10 and the monitor interval to retryAction. The block generates a new name on every
      // call and asks Azure whether that name is free.
      retryAction(10, AzureClient.delay) {
        val storageAccountName = AzureHelperMethods.generateStorageAccountName()
        // Azure answers with the name when it is free and with nothing when it is taken; a taken
        // name fails this try, so a new name is tried.
        checkStorageAccountNameAvailability(requestContext.currentUser.azureCredentials, storageAccountName)
          .map(_.getOrElse(throw new RuntimeException(s"Storage account name $storageAccountName is taken")))
      }
    // Every failure left after the retries becomes one generic RuntimeException, and the original
    // cause is dropped.
    storageAccountNameTry.recover {
      case _ =>
        throw new RuntimeException("Failed to find available account name")
    }
  }

  def waitForClusterToBeReady(zapiCredentials: ZapiCredentials, ipAddr: String): Future[String] = {
    // The predicate given to retryWhileFalse returns true only for
    // SimplicatorAuthenticationException.
    val zapiConnectedF = retryWhileFalse(() => zapiClient.describeConnectivity(zapiCredentials), 70, {
      case authEx: SimplicatorAuthenticationException => true
      case _ => false
    })
    // Any failure becomes CloudOntapNotAvailable. The IP address is used only in that error, and a
    // success yields Success whatever describeConnectivity returned.
    zapiConnectedF.recover {
      case _ => throw CloudOntapNotAvailable(ipAddr)
    }.map(res => Success)
  }

  def storageAccountName(vm: VirtualMachine, diskType: String): String = StorageAcountType.fromString(diskType) match {
    case StorageAcountType.standardLRS =>
      vm.tags.getOrElse(DIAGNOSTICS_TAG.name, throw new RuntimeException("Failed to describe diagnostics storage account"))
    case StorageAcountType.premiumLRS =>
      vm.tags.getOrElse(Tags.PREMIUM_TAG.name, throw new RuntimeException("Failed to describe premium storage account"))
  }

  /**
   * Environments that are NOT_FOUND, or that are deleted only locally, return the validator's
   * result without any Azure calls. Otherwise the security group of the first NIC in the
   * environment's resource group is checked for other users.
   */
  def validateDeletion(we: VsaWorkingEnvironment, localDelete: Boolean): Future[CaptainValidator.ValidationResult] = new AzureVsaLieutenantValidator(Seq(), we).apply().flatMap { validationResult =>
    validationResult.status match {
      case NOT_FOUND => Future.successful(validationResult)
      case _ =>
        if (localDelete) Future.successful(validationResult)
        else {
          val reqF = for {
            nics <- allNicsInResourceGroup(we.creatorUser.azureCredentials, toResourceGroupName(we.name))
            sg <- getSecurityGroupById(we.creatorUser.azureCredentials, nics.head.securityGroupId)
          } yield sg.get
          reqF.map { sg =>
            //check if sg is used by any other working environment-Throw error if it is used
            val urg = sg.associatedResourceGroups.filterNot(x => x == toResourceGroupName(we.name)).map { rg =>
              val postfix = rg.substring(rg.length - 2, rg.length)
              if (postfix == "rg") rg.substring(0, rg.length - 2) else ""
            }

            // Deletion is blocked only when the security group lives in this environment's own
            // resource group and at least one other group uses it. For example, one other user
            // gives "environment: abc" and two give the plural form.
            if (urg.length >= 1 && sg.resourceGroup == toResourceGroupName(we.name)) {
              val tmp = if (urg.length > 1) "environments: " else "environment: "
              val msg = "Can not delete working environment. Security group is used by working " + tmp
              throw new BadRequestException(msg + urg.mkString(","))
            }
            validationResult
          }
        }
    }
  }

  def availableIpsInVsaSubnet(we: VsaWorkingEnvironment): Future[Int] = {
    val azureCredentials = we.creatorUser.azureCredentials
    val resourceGroupName = toResourceGroupName(we.name)
    for {
      nics <- allNicsInResourceGroup(azureCredentials, resourceGroupName)
      // The subnet is taken from the first NIC in the resource group. If that subnet cannot be
      // found, a BadRequestException naming its id fails the future.
      subnetId = nics.head.subnetId
      subnetO <- subnet(azureCredentials, subnetId)
    } yield subnetO.map(_.availableIps).getOrElse(throw new BadRequestException(s"Failed calculating available IPs for subnet with id $subnetId"))
  }

  /**
   * Try turns each throw into a Failure instead of an exception. For example, 16 tags with a limit
   * of 15 fail, and so do keys a, b, a, because only two of the three keys are distinct.
   */
  def validateAzureTags(tags: Seq[CloudResourceTag], maxNumOfTags: Int): Try[String] = Try {
    if (tags.size > maxNumOfTags) throw new BadRequestException(s"User may not provide more than $maxNumOfTags custom Azure tags.")
    if ((tags map (_.tagKey) distinct).length != tags.length) throw new BadRequestException("All user defined Azure tags must have unique keys.")
    Success
  }

  def modifyAzureTags(we: VsaWorkingEnvironment, newTags: Seq[CloudResourceTag]) =
    // A tag without a value is sent with an empty string as its value. If two tags share a key,
    // toMap keeps the last one.
    modifyResourceGroupTags(we.creatorUser.azureCredentials, AzureHelperMethods.toResourceGroupName(we.name),
      we.region, newTags.map(tag => (tag.tagKey, tag.tagValue.getOrElse(""))).toMap)

  def resourceGroupForVsa(we: VsaWorkingEnvironment): Future[ResourceGroup] =
    // A missing resource group fails the future with a BadRequestException that names the derived
    // group.
    FutureOpt(resourceGroup(we.creatorUser.azureCredentials, AzureHelperMethods.toResourceGroupName(we.name)))
      .getOrElse(throw new BadRequestException(s"Resource group ${toResourceGroupName(we.name)} not found"))
}
