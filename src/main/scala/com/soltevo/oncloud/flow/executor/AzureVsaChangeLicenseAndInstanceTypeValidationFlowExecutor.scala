/*
 * Validates a request to change an Azure working environment's license and VM size. It supplies
 * the Azure-specific checks for the base validation executor. Each check reads the live VM or its
 * resource group through azureClient, using names derived from the working environment name. A
 * check rejects the request by throwing BadRequestException, either directly or inside the
 * returned Future. getInstance builds the AzureInstance that the other checks receive.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.azure.AzureClient
import com.soltevo.oncloud.common.manifest.Manifests.OntapLicenseType
import com.soltevo.oncloud.common.storage.CapacityUnits
import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl}
import com.soltevo.oncloud.metadata.{InstanceTypeInfo, LicenseAndInstanceType}
import com.soltevo.oncloud.modules.encryption.EncryptionModule
import com.soltevo.oncloud.operations.workingenvironments.AzureHelperMethods
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.vsa.LicenseAndInstanceTypeModificationRequest
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

class AzureVsaChangeLicenseAndInstanceTypeValidationFlowExecutor(we: VsaWorkingEnvironment,
                                                                 request: LicenseAndInstanceTypeModificationRequest)
  extends ChangeLicenseAndInstanceTypeValidationFlowExecutor(we, request) with AzureClient {

  override type VsaInstance = AzureInstance

  implicit val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl

  lazy val encryptionModule: EncryptionModule = EncryptionModule()

  /**
   * NIC count above which a target size listing FOUR_NICS is rejected in
   * validateTargetInstanceTypeSupportsCurrentLifs.
   */
  val MINIMAL_NUMBER_OF_NICS_SUPPORTED_BY_INSTANCE = 4

  val resourceGroupName = AzureHelperMethods.toResourceGroupName(we.name)

  val vmName = AzureHelperMethods.toInstanceName(we.name)

  override def validateCapacityLimit(instance: AzureInstance,
                                     targetLicenseType: LicenseAndInstanceType): Future[String] = for {
    // The lookup yields an optional VM, which is mapped to its optional disk list.
    vmDisks <- azureClient.describeVirtualMachine(we.creatorUser.azureCredentials, resourceGroupName, vmName) map {
        _.map(_.disks)
      }
    // only data disks count toward the licensed capacity
    dataDisks = vmDisks.getOrElse(Seq()).filter(_.name.contains("datadisk"))
    // A missing VM gives no disks, so capacity is 0 GB and the check passes. Example: data disks
    // of 500 and 1000 GB give 1500 GB, which is compared with the target license's capacityLimit.
    currentCapacity = Capacity(dataDisks.map(_.diskSizeGB).sum, CapacityUnits.GB)
    // Throwing here, inside the for-comprehension, fails the returned Future rather than the
    // caller.
    _ = if(currentCapacity > targetLicenseType.capacityLimit) {
      throw new BadRequestException(
        "The current capacity attached to this ONTAP Cloud system is higher than the maximum storage allowed " +
          "under the requested license.")
    }
  } yield com.soltevo.oncloud.futures.Success()

  override def getInstance: Future[VsaInstance] =
    azureClient.describeVirtualMachine(we.creatorUser.azureCredentials, resourceGroupName, vmName) map {
      // A missing VM fails the Future with BadRequestException.
      _.getOrElse(throw new BadRequestException(
        s"Virtual machine not found for working environment ${we.name}"))
    } map { vm =>
      // instanceId is the working environment name, not the VM name, and no IP address is filled
      // in.
      new AzureInstance(
        instanceId = we.name,
        ipAddress = "",
        vmSize = vm.size
      )
    }

  override def validateTargetLicenseAndInstanceTypesNotAsCurrent(instance: AzureInstance,
                                                                 currentLicense: OntapLicenseType): Future[String] = {
    // This throws synchronously, before any Future exists. It rejects only when both VM size and
    // license equal the current ones, so changing either one passes.
    if (instance.vmSize == request.instanceType && currentLicense.`type` == request.licenseType) {
      throw new BadRequestException("Requested instance and license types are the same as the current ones")
    }
    com.soltevo.oncloud.futures.FSuccess()
  }

  override def addActionParametersToAuditGroup(instance: AzureInstance): Future[String] =
    // Records the current VM size as oldInstanceType.
    auditGroupFacade.addActionParametersToAuditGroup(Map(
      "oldInstanceType" -> instance.vmSize
    ))

  override def validateTargetInstanceTypeSupportsCurrentLifs(targetInstanceType: InstanceTypeInfo): Future[String] = {
    import com.soltevo.oncloud.config.client.ConfigProtocol.FOUR_NICS
    val azureCredentials = we.creatorUser.azureCredentials
    val resourceGroupName = AzureHelperMethods.toResourceGroupName(we.name)
    allNicsInResourceGroup(azureCredentials, resourceGroupName) map { nics =>
      // Example: 5 NICs with a target listing FOUR_NICS is rejected, while 4 NICs passes whatever
      // the target supports.
      if (nics.length > MINIMAL_NUMBER_OF_NICS_SUPPORTED_BY_INSTANCE
        && targetInstanceType.supportedFeatures.contains(FOUR_NICS)) {
        throw new BadRequestException(
          s"Requested VM size ${targetInstanceType.instanceType} does not support current number of attached NICs " +
            s"(${nics.length})")
      }
      com.soltevo.oncloud.futures.Success()
    }
  }

}
