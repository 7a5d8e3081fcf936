/*
 * Resizes the Azure VM behind a VSA working environment and, when the requested size passes the
 * NIC check, adds NICs and ONTAP LIFs for iSCSI data and SVM management. changeInstanceType
 * changes the VM size and rereads the VM to confirm it. It then creates NICs cloned from the first
 * existing NIC and attaches them, limited by the free IPs in the subnet. After the system starts
 * again, postStartOperations creates any missing LIF on the matching port. The NIC step must come
 * first, because each LIF takes its address from the private IP of nic4 or nic5.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.azure.{AzureClient, AzureVsaWorkingEnvironmentOperations}
import com.soltevo.oncloud.common.audit.model._
import com.soltevo.oncloud.common.configuration.ConfigPaths._
import com.soltevo.oncloud.rest.vsa.LicenseAndInstanceTypeModificationRequest
import com.soltevo.oncloud.config.OCCMContextImplicit.occmContext
import com.soltevo.oncloud.config.client.ConfigProtocol.FOUR_NICS
import com.soltevo.oncloud.facade.{ AuditGroupFacade, AuditGroupFacadeImpl }
import com.soltevo.oncloud.metadata.InstanceTypeInfo
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.operations.workingenvironments.AzureHelperMethods
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.NetworkInterface
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{ AddPortToBroadcastDomainRequest, Lif }
import com.soltevo.oncloud.workingenvironment.execution.vsa.svm.VsaSvmResources
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.WorkingEnvironmentStatus
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.zapi.ZapiClient
import com.soltevo.oncloud.zapi.ZapiOperations.toZapiOperationsHelper
import org.apache.commons.net.util.SubnetUtils

import scala.concurrent.Future

class AzureVsaChangeInstanceTypeExecutor(
    val we:                             VsaWorkingEnvironment,
    val request:                        LicenseAndInstanceTypeModificationRequest
) extends ChangeInstanceTypeFlowExecutor(we, request) with AzureClient with ZapiClient {

  override type VsaInstance = AzureInstance

  /**
   * Port e0e carries the iSCSI LIF and gets its address from the NIC whose name contains nic4.
   */
  val ISCSI_PORT = "e0e"
  val ISCSI_NIC = "nic4"

  /**
   * Port e0f carries the SVM management LIF and gets its address from the NIC whose name contains
   * nic5.
   */
  val SVM_MANAGEMENT_PORT = "e0f"
  val SVM_MANAGEMENT_NIC = "nic5"

  val CREATE_LIF_RETRIES = 2

  val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl
  val svmResources = new VsaSvmResources(zapiClient)

  val resourceGroupName = AzureHelperMethods.toResourceGroupName(we.name)
  val vmName = AzureHelperMethods.toInstanceName(we.name)
  val azureCredentials = we.creatorUser.azureCredentials

  /**
   * Lazy, so the SVM name is fetched over ZAPI at most once, on first use, and the same future is
   * shared by the iSCSI and SVM management LIF paths.
   */
  lazy val svmNameF: Future[String] = zapiClient.mainSvmName(we.zapiCredentials)

  override def getInstance(): Future[VsaInstance] = {
    // An absent VM becomes a failed future carrying BadRequestException, because the throw happens
    // inside map.
    azureClient.describeVirtualMachine(azureCredentials, resourceGroupName, vmName)
      .map(_.getOrElse(throw new BadRequestException(s"Virtual machine not found for working environment ${we.name}")))
      .map(vm => AzureInstance(we.name, "", vm.size))
  }

  protected def currentInstanceType(): Future[String] = {
    getInstance().map(_.vmSize)
  }

  protected def availableIpsInSubnet: Future[Int] = {
    AzureVsaWorkingEnvironmentOperations.availableIpsInVsaSubnet(we)
  }

  protected def createNewNic(nic: NetworkInterface)(index: Int): Future[String] = {
    // Swaps the last character of the template NIC name for the index, so a name ending in nic0
    // with index 4 becomes one ending in nic4. The names only line up with ISCSI_NIC and
    // SVM_MANAGEMENT_NIC if the template name ends in a single digit.
    val newNicName = nic.name.dropRight(1) + index.toString
    logger.info(s"creating NIC with name $newNicName")
    createNic(azureCredentials, resourceGroupName, newNicName, we.region,
      nic.securityGroupId, nic.subnetId, nic.allocationMethd)
  }

  protected def auditWarning(action: String): Future[String] = {
    auditGroupFacade.addRecord(AddAuditGroupRecordRequest(
      requestContext.requestId, actionName = action,
      errorMessage = Some("No IP addresses are available in the subnet"), status = AuditActionStatus.Failed))
  }

  /**
   * Picks which NIC indices to create from the current NIC count and the free subnet IPs. Four
   * NICs with 3 free IPs gives Seq(4, 5). Four NICs with 1 free IP records a failed audit entry
   * for the SVM management LIF and gives Seq(4). Five NICs with 0 free IPs audits and gives
   * nothing. Any other count also gives nothing.
   */
  protected def indicesWithAuditWarnings(nics: Seq[NetworkInterface], availableIps: Int): Future[Seq[Int]] = {
    (nics.length, availableIps) match {
      case (4, 0) => auditWarning("Create iSCSI and SVM management LIFs") ^^^ Seq.empty[Int]
      case (4, 1) => auditWarning("Create SVM management LIF") ^^^ Seq(nics.length)
      case (4, a) if a > 1 => Future.successful(Seq(nics.length, nics.length + 1))
      case (5, 0) => auditWarning("Create SVM management LIF") ^^^ Seq.empty[Int]
      case (5, a) if a > 0 => Future.successful(Seq(nics.length))
      case _ => Future.successful(Seq.empty)
    }
  }

  /**
   * The operation is taken by name, so it is not started before the delay. The configured
   * start-instance interval is used both as the initial wait and as the retry interval.
   */
  protected def withDelayAndRetries(operation: => Future[String]): Future[String] = {
    for {
      startInstanceDelay <- configDao.getDuration(START_INSTANCE_DELAY_INTERVAL)
      _ <- Workflow.withDelay(startInstanceDelay)(FSuccess)
      result <- Workflow.retryAction(CREATE_LIF_RETRIES, startInstanceDelay)(operation)
    } yield result
  }

  protected def attachCreatedNics(indices: Seq[Int]): Future[String] = {
    allNicsInResourceGroup(azureCredentials, resourceGroupName)
      .flatMap { nics =>
        // Finds each NIC by a name containing nic plus the index. A missing one throws inside
        // flatMap, so the whole future fails before the VM is touched.
        val nicIds = indices.map(
          idx => nics.find(_.name.contains(s"nic$idx")).map(_.id)
            .getOrElse(throw new RuntimeException(s"nic$idx not found"))
        )
        if (nicIds.isEmpty) {
          FSuccess
        } else {
          for {
            // The VM is deallocated before the NICs are attached, so it is left stopped after this
            // step.
            _ <- deallocateVM(azureCredentials, resourceGroupName, vmName)
            _ = logger.info(s"Attaching ${nicIds.length} new NICs")
            _ <- attachNics(azureCredentials, resourceGroupName, vmName, nicIds)
          } yield Success
        }
      }
  }

  protected def createAndAttachNics(): Future[String] = {
    for {
      existingNics <- allNicsInResourceGroup(azureCredentials, resourceGroupName)
      availableIps <- availableIpsInSubnet
      indices <- indicesWithAuditWarnings(existingNics, availableIps)
      // Every new NIC copies its subnet, security group and allocation settings from the first NIC
      // listed, so an empty resource group would fail here.
      createNicByIndex = (index: Int) => createNewNic(existingNics.head)(index)
      // NICs are created concurrently, and attachment waits until all of them have finished.
      _ <- Future.traverse(indices)(createNicByIndex)
      _ <- attachCreatedNics(indices)
    } yield Success
  }

  protected def vmSizeSupportsAdditionalNicsF: Future[Boolean] = {
    // Check whether vm size supports additional NICs
    configService.licenseAndInstanceTypesForVsa().map { licInfos =>
      // Yields true only when the requested instance type's supportedFeatures lacks FOUR_NICS. An
      // instance type missing from the license info fails the future.
      licInfos.flatMap(_.instanceTypes)
        .find(request.instanceType == _.instanceType)
        .map(!_.supportedFeatures.contains(FOUR_NICS))
        .getOrElse(throw new RuntimeException("Failed getting instance type info"))
    }
  }

  protected def addNicsIfNeededAndPossible(status: WorkingEnvironmentStatus): Future[String] = {
    vmSizeSupportsAdditionalNicsF.flatMap { vmSizeSupportsAdditionalNics =>
      if (vmSizeSupportsAdditionalNics) {
        // Creating NICs deallocates and reconfigures the VM, so nothing is done while the system
        // is OFF.
        if (status == WorkingEnvironmentStatus.OFF) {
          logger.warn("Cloud Manager cannot create an interface for iSCSI data and SVM management. The ONTAP Cloud system is not on. skipping")
          FSuccess
        } else {
          createAndAttachNics()
        }
      } else {
        logger.warn(s"VM size ${request.instanceType} does not support more than 4 network interface cards (NICs), skipping adding NICs")
        FSuccess
      }
    }
  }

  def changeInstanceType(status: WorkingEnvironmentStatus): Future[String] = {
    def verifyVmSizeModified(): Future[String] = {
      for {
        vm <- virtualMachine(azureCredentials, resourceGroupName, vmName)
        // Rereads the VM and fails if its size still differs from the request, which stops NIC
        // creation from running on a resize that didn't apply.
        _ = if (vm.size != request.instanceType) throw new RuntimeException("Virtual machine size wasn't updated")
      } yield Success
    }

    for {
      _ <- modifyVmSize(azureCredentials, resourceGroupName, vmName, request.instanceType)
      _ <- verifyVmSizeModified()
      _ <- addNicsIfNeededAndPossible(status)
    } yield Success
  }

  protected def nicPrivateIp(nics: Seq[NetworkInterface], name: String): Option[String] = {
    nics.find(_.name.contains(name)).map(_.privateIp)
  }

  protected def addPortToBroadcastDomain(port: String): Future[String] = {
    for {
      // Uses the first node returned, and the port is added to the broadcast domain named Default.
      nodeName <- zapiClient.describeNodes(we.zapiCredentials).map(_.head.nodeName)
      _ <- zapiClient.addPortToBroadcastDomain(we.zapiCredentials, AddPortToBroadcastDomainRequest("Default", nodeName, port))
    } yield Success
  }

  protected def addSvmManagementLifIfNeeded(lifs: Seq[Lif], nics: Seq[NetworkInterface], netmask: String): Future[String] = {
    svmNameF.flatMap { svmName =>
      // A LIF named after the SVM with the _mgmt_lif suffix counts as already present, so reruns
      // don't create it twice.
      if (lifs.exists(_.interfaceName == svmName + "_mgmt_lif")) {
        logger.info("SVM management LIF already exists")
        FSuccess
      } else {
        nicPrivateIp(nics, SVM_MANAGEMENT_NIC).fold[Future[String]] {
          logger.warn("SVM management NIC not found, skipping LIF creation")
          FSuccess
        } { address =>
          addSvmManagementLif(svmName, address, netmask)
        }
      }
    }
  }

  protected def addSvmManagementLif(svmName: String, address: String, netmask: String): Future[String] = {
    for {
      _ <- addPortToBroadcastDomain(SVM_MANAGEMENT_PORT)
      _ <- withDelayAndRetries {
        svmResources.createSvmManagementLif(we.zapiCredentials, svmName, SVM_MANAGEMENT_PORT, address, netmask)
      }
      // Enables the SVM admin user with the same password as the working environment's ZAPI
      // credentials, only after the LIF exists.
      _ <- svmResources.enableSvmAdminUser(we.zapiCredentials, svmName, we.zapiCredentials.password)
    } yield Success
  }

  protected def addIscsiLifIfNeeded(lifs: Seq[Lif], nics: Seq[NetworkInterface], netmask: String): Future[String] = {
    // Existing LIFs are matched by the exact name iscsi.
    if (lifs.exists(_.interfaceName == "iscsi")) {
      logger.info("iSCSI LIF already exists")
      FSuccess
    } else {
      nicPrivateIp(nics, ISCSI_NIC).fold[Future[String]] {
        logger.warn("iSCSI data NIC not found, skipping LIF creation")
        FSuccess
      } { address =>
        addIscsiLif(address, netmask)
      }
    }
  }

  protected def addIscsiLif(address: String, netmask: String): Future[String] = {
    for {
      svmName <- svmNameF
      _ <- addPortToBroadcastDomain(ISCSI_PORT)
      _ <- withDelayAndRetries {
        svmResources.createIscsiLif(we.zapiCredentials, svmName, ISCSI_PORT, address, netmask)
      }
      // iSCSI is enabled on the SVM only after its LIF is created.
      _ <- zapiClient.enableIscsi(we.zapiCredentials, svmName)
    } yield Success
  }

  protected def netmask(subnetId: String): Future[String] = {
    subnet(azureCredentials, subnetId).map { subnetO =>
      val cidrBlock = subnetO.map(_.cidrBlock).getOrElse(throw new RuntimeException(s"Subnet with id $subnetId not found"))
      new SubnetUtils(cidrBlock).getInfo.getNetmask
    }
  }

  protected def addLifsIfNeeded(vmSizeSupportsAdditionalNics: Boolean): Future[String] = {
    if (vmSizeSupportsAdditionalNics) {
      for {
        lifs <- zapiClient.describeLifs(we.zapiCredentials)
        nics <- allNicsInResourceGroup(azureCredentials, resourceGroupName)
        // The netmask comes from the first NIC's subnet and is used for both LIFs, which assumes
        // all NICs share one subnet.
        netmask <- netmask(nics.head.subnetId)
        // The iSCSI LIF is created before the SVM management LIF, and a failure in the first skips
        // the second.
        _ <- addIscsiLifIfNeeded(lifs, nics, netmask)
        _ <- addSvmManagementLifIfNeeded(lifs, nics, netmask)
      } yield Success
    } else FSuccess
  }

  /**
   * Runs after the system is started again, repeating the NIC check so LIFs are only added when
   * NICs may have been added. The previous instance info is not used.
   */
  override def postStartOperations(preChangeInstanceInfo: Option[InstanceTypeInfo]): Future[String] = {
    vmSizeSupportsAdditionalNicsF.flatMap { vmSizeSupportsAdditionalNics =>
      addLifsIfNeeded(vmSizeSupportsAdditionalNics).map(_ => Success)
    }
  }

}
