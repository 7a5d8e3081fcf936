/*
 * Supplies the Azure-specific checks for a request to create a working environment, and each check
 * yields a Future that completes with Success or fails with BadRequestException. Many checks are
 * no-ops that return FSuccess directly. The three license checks each start by resolving
 * isByolLicense for the request's license type. The subnet-existence and free-IP checks share
 * handleVirtualNetwork, which resolves the virtual network and subnet from the request's ids. The
 * core check combines the VM size's core count with the subscription's regional usage figures.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.azure.{AzureClient, AzureVsaWorkingEnvironmentOperations, Tags}
import com.soltevo.oncloud.config.ConfigService
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.modules.encryption.EncryptionModule.OntapEncryptionInfo
import com.soltevo.oncloud.operations.workingenvironments.AzureHelperMethods
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.rest.vsa.{AzureTag, CreateAzureVSAWorkingEnvironmentRequest}
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.{Subnet, VirtualMachineUsage}
import com.soltevo.oncloud.simplicator.common.utils.CloudResourceTag
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironmentType

import scala.concurrent.Future

object AzureCreateVsaValidatorExecutor {
  /**
   * Compared strictly against a subnet's availableIps: a subnet with 5 free addresses fails, while
   * one with 6 passes.
   */
  val NUMBER_OF_REQUIRED_IPS = 6
}

class AzureCreateVsaValidatorExecutor(request: CreateAzureVSAWorkingEnvironmentRequest)
  extends BaseCreateVsaValidatorExecutor(request) with AzureClient with Persistence.DaoFactory {
  import AzureCreateVsaValidatorExecutor._

  override type MetadataType = String

  override val weType = VsaWorkingEnvironmentType.AZURE

  override def nameFromRequest(): String = request.name

  override def networkIdFromRequest(): String = request.vnetId

  override def validateAllowedToRunInstance(metadata: MetadataType): Future[String] = {
    FSuccess()
  }

  override def validateProviderResourcesDoNotExist(): Future[String] = {
    // The group name is derived from the working environment name, so any existing group with that
    // derived name fails validation; the throw inside map becomes a failed Future.
    resourceGroup(azureCredentials, AzureHelperMethods.toResourceGroupName(request.name)).map {
      case None ⇒ Success
      case Some(rg) => throw new BadRequestException(s"Resource Group ${rg.name} already exists")
    }
  }

  /**
   * Read from the current user of the request context on each call, so every Azure lookup below
   * uses that user's credentials.
   */
  def azureCredentials() = requestContext.currentUser.azureCredentials

  override def validateKeyPairExists(): Future[String] = {
    FSuccess()
  }

  override def validateMetadata(): Future[MetadataType] = {
    // The looked-up configuration is discarded; only whether the lookup for this metadata and
    // region succeeds matters.
    ConfigService.azureMetadataConfiguration(request.vsaMetadata, request.region).map(_ => Success)
  }

  override def validateValidDiskRequest(): Future[String] = {
    // Takes the first storage account listing the requested type, then requires an exact size
    // match; both throws happen before any Future is built, so they reach the caller as thrown
    // exceptions.
    val storage = AzureHelperMethods.storageAccounts.find(_.availabilityTypes.contains(request.storageType))
      .getOrElse(throw new BadRequestException(s"Storage type ${request.storageType} is not supported"))

    storage.sizes.find(_.size == request.diskSize).getOrElse(
      throw new BadRequestException(s"Disk size ${request.diskSize} is not supported for storage type ${request.storageType}"))

    FSuccess()
  }

  override def validatePlatformLicenseRequired(): Future[String] = {
    for {
      isByol <- isByolLicense(request.vsaMetadata.licenseType)
      // A serial number supplied with a non-BYOL license is rejected rather than ignored.
      r <-
      if (!isByol && request.serialNumber.nonEmpty) Future.failed(new BadRequestException(s"License ${request.vsaMetadata.licenseType} doesn't require platform serial number"))
      else FSuccess()
    } yield Success
  }

  override def validatePlatformLicenseNotInUse(): Future[String] = {

    // fails if an existing virtual machine is tagged with the same platform serial number
    def validateSerialNumber(serialNumber: String): Future[String] = {
      for {
        existingVMs <- allVirtualMachines(azureCredentials)
      } yield
        // A VM matches only if its tag key equals the platform-serial tag name and its value
        // equals the serial exactly; the first match fails the check with that VM's name.
        existingVMs.find(_.tags.exists { case (key, value) ⇒ key == Tags.PLATFORM_SERIAL_NUMBER.name && value == serialNumber })
          .fold(Success: String)(vm ⇒ throw new BadRequestException(s"Serial Number '$serialNumber' is already used by ONTAP Cloud ${vm.name}"))
    }

    for {
      isByol <- isByolLicense(request.vsaMetadata.licenseType)
      r <-
      if (isByol) validateSerialNumber(request.serialNumber.get)
      else FSuccess()
    } yield Success
  }

  override def validatePlatformLicenseExistsIfRequired(): Future[String] = {
    for {
      isByol <- isByolLicense(request.vsaMetadata.licenseType)
      r <-
      if (isByol &&
        request.serialNumber.isEmpty) Future.failed(new BadRequestException(s"Platform serial number is required for license ${request.vsaMetadata.licenseType}"))
      else FSuccess()
    } yield Success
  }

  override def validateEncryption(): Future[Option[OntapEncryptionInfo]] = {
    Future.successful(None)
  }

  override def validateVpcAndSubnet() = {
    // Only checks that the virtual network and subnet exist; the subnet itself is not inspected.
    handleVirtualNetwork(_ ⇒ Success)
  }

  protected def toCloudResourceTags(tags: Seq[AzureTag]): Seq[CloudResourceTag] = {
    tags
      .map(tags => new CloudResourceTag(tags.tagKey, tags.tagValue))
  }

  override def validateUserDefinedTags() = {
    // No tags at all counts as success; otherwise the tags are converted and checked against the
    // shared MAX_USER_TAGS limit.
    request.azureTags.fold(FSuccess[String]()) { tags ⇒
      tryToFuture(AzureVsaWorkingEnvironmentOperations.validateAzureTags(toCloudResourceTags(tags), BaseCreateVsaValidatorExecutor.MAX_USER_TAGS))
    }
  }

  override def validateFailoverMode(): Future[String] = FSuccess()
  def validateRouteTables(): Future[String] = FSuccess()

  /**
   * Validate the required number of IP addresses are available in the given subnet id.
   *
   * @return
   */
  override def validateEnoughAvailableIpsExist(): Future[String] = {
    handleVirtualNetwork { subnet ⇒
      if (NUMBER_OF_REQUIRED_IPS > subnet.availableIps)
        throw new BadRequestException(s"Subnet ${subnet.id} (${subnet.cidrBlock}) does not have enough available IPs (${subnet.availableIps} < $NUMBER_OF_REQUIRED_IPS)")
      else
        Success
    }
  }

  override def validateEnoughCores(): Future[String] = {
    for {
      // The size lookup and the usage lookup run one after the other, because the second starts
      // inside the first's flatMap.
      sizeInfo <- describeVirtualMachineSizeInfo(azureCredentials, request.region, request.vsaMetadata.instanceType)
      usages <- subscriptionVmUsage(azureCredentials, request.region)
    } yield {
      validateSubscriptionLimits(sizeInfo.numberOfCores, usages, request.vsaMetadata.instanceType)
    }
  }

  private def validateSubscriptionLimits(numberOfCoresNeeded: Int, usages: Seq[VirtualMachineUsage], vmSize: String): String = {

    // The checks run in order: VM count, regional cores, then family cores, and a usage entry
    // missing from the list passes. The core comparisons allow an exact fit: with a limit of 100, a
    // current value of 96 and 4 cores needed, 4 >= 4 holds, so the check passes.
    if(usages.find(_.value_name == "virtualMachines").fold(true)(usage ⇒ usage.limit - usage.currentValue > 0)) {
      if(usages.find(_.value_name == "cores").fold(true)(usage ⇒ usage.limit - usage.currentValue >= numberOfCoresNeeded)) {
        // The quota family is chosen by suffix alone: any size ending in v2 is checked against the
        // DSv2 family and every other size against DS.
        val familyName = if(vmSize.endsWith("v2")) "standardDSv2Family" else "standardDSFamily"
        if(usages.find(_.value_name == familyName).fold(true)(usage ⇒ usage.limit - usage.currentValue >= numberOfCoresNeeded))
          Success
        else
          throw new BadRequestException(s"Cannot create VirtualMachine - your subscription reached the limit of total $familyName cores, $numberOfCoresNeeded are needed")
      }
      else
        throw new BadRequestException(s"Cannot create VirtualMachine - your subscription reached the limit of total regional cores, $numberOfCoresNeeded are needed")
    }
    else
      throw new BadRequestException("Cannot create VirtualMachine - your subscription reached the limit of virtual machines")
  }

  private def handleVirtualNetwork(f: Subnet ⇒ String): Future[String] = {
    virtualNetwork(azureCredentials, request.vnetId).map {
      case None ⇒ throw new BadRequestException(s"Virtual Network ${request.vnetId} does not exist")
      case Some(vnet) ⇒
        // Subnets are matched by full id, and f runs only once both the network and the subnet are
        // found.
        vnet.subnets.find(_.id == request.subnetId) match {
          case None ⇒ throw new BadRequestException(s"Subnet ${request.subnetId} does not exist")
          case Some(subnet) ⇒ f(subnet)
        }
    }
  }

  override def isBYOL: Future[Boolean] = ConfigService.requireLicense(request.vsaMetadata.licenseType)

  /**
   * A constant false, wrapped as an already-completed Future.
   */
  override lazy val runningInIcCloud: Future[Boolean] = Future.successful(false)

  override def validateAwsEncryptionKeyExists(): Future[String] = {
    FSuccess()
  }
}
