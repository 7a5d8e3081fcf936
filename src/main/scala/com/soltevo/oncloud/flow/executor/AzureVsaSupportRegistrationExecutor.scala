/*
 * Builds support-registration requests and reads registration status for an Azure-hosted working
 * environment. Requests combine ZAPI data (the first node's deployment id and each system's serial
 * number) with tenant and subscription ids. Status lookup reads the serial number from the Azure
 * virtual machine's tags and asks the IPA client about it.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.azure.{ AzureClient, Tags }
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.ipa.IpaOperations
import com.soltevo.oncloud.operations.workingenvironments.AzureHelperMethods.toResourceGroupName
import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol._
import com.soltevo.oncloud.simplicator.client.ipa.Messages._
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.WorkingEnvironmentStatus
import com.soltevo.oncloud.workingenvironment.model._
import com.soltevo.oncloud.zapi.ZapiClient
import org.joda.time.DateTime

import scala.concurrent.Future

class AzureVsaSupportRegistrationExecutor(
    vsaWorkingEnvironment: VsaWorkingEnvironment)
  extends SupportRegistrationExecutor
  with AzureClient
  with ZapiClient
  with Persistence.DaoFactory {
  
    override def registrationInformation(): Future[Seq[RegistrationRequest]] = {
    import vsaWorkingEnvironment._

    for {
      // Only the first node is used to find the deployment id, and an empty node list fails the
      // returned future.
      node <- zapiClient.describeNodes(zapiCredentials).map(_.head)
      virtualMachine <- zapiClient.describeVirtualMachineAccountIdInfo(zapiCredentials, node.nodeName)
      // One request is built per system-info entry, each stamped with the current time in the IPA
      // date format.
      infos <- zapiClient.describeSystemInfo(zapiCredentials)
    } yield infos.map(
      i => RegistrationRequest(
        nssUserID = tenant.nssUsername,
        awsAccountID = creatorUser.azureCredentials.subscriptionId,
        awsVSAEC2InstanceID = virtualMachine.deploymentId,
        vsaSerialNumber = i.serialNumber,
        vsaStartDate = new DateTime(System.currentTimeMillis).toString(IpaOperations.ipaDateFormat)))
  }

  override def statusesAndSerials(weStatus: WorkingEnvironmentStatus): Future[Seq[(IpaStatusResponse, String)]] =
    virtualMachine(vsaWorkingEnvironment.creatorUser.azureCredentials,
      toResourceGroupName(vsaWorkingEnvironment.name), vsaWorkingEnvironment.name)
      .map { vm =>
        val serialNumber = vm.tags.get(Tags.PLATFORM_SERIAL_NUMBER.name)
        (vm, serialNumber)
      }
      .flatMap {
        case (_, serialNumber) =>
          // A missing serial tag yields Seq((not-registered, "")). Any failure of the credentials
          // or status call becomes not-available, but a failed VM lookup is not recovered.
          serialNumber.fold(Future.successful(IpaStatusResponse(`not-registered`)))(serial =>
            ipaCredentials
              .flatMap(ipaClient.registrationStatus(_, serial)))
              .recover { case _ => IpaStatusResponse(`not-available`) }
              .map(status => Seq((status, serialNumber.getOrElse(""))))
      }

}
