/*
 * Supplies the Azure capacity limits, taking disk ceilings from Azure's VM size details instead of
 * constants. The per-instance ceiling finds the environment's VM in a resource group derived from
 * its name, then reads maxNumberOfDisks for that VM's size and location. The upgrade ceiling
 * gathers every instance type allowed by a license whose capacity limit covers the current
 * aggregate capacity, queries each size in the environment's region, and keeps the largest disk
 * count. All Azure calls use the creator user's credentials, and any failed lookup fails the
 * returned Future.
 */
package com.soltevo.oncloud.operations.volumes.strategies

import com.soltevo.oncloud.azure.AzureClient
import com.soltevo.oncloud.capacity.AggregateInfo
import com.soltevo.oncloud.capacity.CapacityConstants._
import com.soltevo.oncloud.common.manifest.Manifests.OntapLicenseType
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.config.ConfigService
import com.soltevo.oncloud.metadata.LicenseAndInstanceType
import com.soltevo.oncloud.operations.workingenvironments.AzureHelperMethods
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.StorageAcountType
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

class AzureCapacityHelper extends ProviderCapacityHelper with AzureClient {
  override type ExistingDiskType = StorageAcountType.Type
  val defaultSize: Capacity = defaultAzureDiskSize
  def defaultDiskSize(diskType: String): Capacity = defaultAzureDiskSize

  override def licenseByVsaWe(we: VsaWorkingEnvironment): Future[OntapLicenseType] = ConfigService(we).licenseByVsa()
  override def maxAllowedDisksPerInstance(we: VsaWorkingEnvironment): Future[Int] = {
    // The lookups run one after the other, because the size query needs the location and size read
    // from the VM.
    for (vm <- virtualMachine(we.creatorUser.azureCredentials, AzureHelperMethods.toResourceGroupName(we.name), we.name);
         vmSizeDetail <- describeVirtualMachineSizeInfo(we.creatorUser.azureCredentials, vm.location, vm.size)) yield {
      vmSizeDetail.maxNumberOfDisks
    }
  }

  override def numberOfReservedDisksPerInstance: Int = numberOfReservedDisksSingleNode

  protected def licenseAndInstanceTypes(we: VsaWorkingEnvironment): Future[Seq[LicenseAndInstanceType]] = ConfigService(we).licenseAndInstanceTypesForVsa()

  // Largest disk count among the instance types whose license covers the current capacity
  override def maxDisksAllowedToAddToInstanceWithUpgrade( we: VsaWorkingEnvironment,
                                                          aggregates: Seq[AggregateInfo],
                                                          maxDisksAllowedPerInstance: Int): Future[Int] = {
    import com.soltevo.oncloud.rest.common.model.Capacity._
    val futureRelevantInstanceTypes: Future[Seq[String]] = for (licenseAndInstanceTypes <- licenseAndInstanceTypes(we)) yield {
      val currentCapacity = AggregateInfo.currentCapacity(aggregates)
      // A limit exactly equal to current capacity still qualifies: with current capacity 2, limits
      // 2 and 4 are kept and 1 is dropped.
      val relevantLicensesAndTypes = licenseAndInstanceTypes.filter(_.capacityLimit >= currentCapacity)
      // An instance type listed under several licenses appears more than once, so the same size
      // may be queried again, which does not change the maximum.
      relevantLicensesAndTypes.flatMap(licenseAndInstanceType => licenseAndInstanceType.instanceTypes).map(_.instanceType)
    }
    val futureVMSizeDetails = for (relevantInstanceTypes <- futureRelevantInstanceTypes;
                                   vmSizeDetail <- Future.traverse(relevantInstanceTypes) { instanceType =>
                                     describeVirtualMachineSizeInfo(we.creatorUser.azureCredentials, we.region, instanceType)}) yield vmSizeDetail
    for (vmSizeDetails <- futureVMSizeDetails;
         allMaxNumOfDisks = vmSizeDetails.map(_.maxNumberOfDisks)
    ) yield {
      // Returns 0 when no license qualifies or none lists instance types, because max on an empty
      // Seq would throw.
      if (allMaxNumOfDisks.isEmpty) 0
      else allMaxNumOfDisks.max
    }
  }
}
