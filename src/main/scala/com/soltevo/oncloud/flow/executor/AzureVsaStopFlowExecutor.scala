/*
 * Carries out the StopFlowExecutor steps for an Azure VSA working environment, acting on that
 * environment's one VM identified by its name. The instances passed to each step are never read.
 * Pre-stop commands and stopping internal instances finish at once. Console logs, snapshots and
 * the VM stop are handed to Azure operations and to AzureClient.stopVM.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.azure.{AzureClient, AzureVsaWorkingEnvironmentOperations}
import com.soltevo.oncloud.flow.executor.StopFlowExecutor.Instance
import com.soltevo.oncloud.futures.FSuccess
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.operations.workingenvironments.AzureHelperMethods.toResourceGroupName
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

case class AzureInstance(instanceId: String, ipAddress: String, vmSize: String)

class AzureVsaStopFlowExecutor(val workingEnvironment: VsaWorkingEnvironment)
    extends StopFlowExecutor with AzureClient with Loggable {

  override def runPreStopCommands(): Future[String] = FSuccess()

  // The VM is stopped by the working environment's name; this single entry stands in for it
  override def instancesToStop(): Future[Seq[Instance]] = {
    // Only instanceId comes from the environment. The address and size are fixed literals.
    Future.successful(
      Seq(
        AzureInstance(
          instanceId = workingEnvironment.name,
          ipAddress = "1.1.1.1",
          vmSize = "Standard_DS4"
        )
      )
    )
  }

  override def stopInternalInstances(): Future[String] = FSuccess()

  override def saveConsoleLogs(instances: Seq[Instance]): Future[String] = {
    // The log-saving result is thrown away, so callers get only FSuccess's value once it
    // completes.
    AzureVsaWorkingEnvironmentOperations.saveConsoleLogs(workingEnvironment).flatMap(_ => FSuccess())
  }

  override def stopInstances(instances: Seq[Instance]): Future[String] = {
    // Both the VM name and its resource group come from the environment name.
    stopVM(
      cred = workingEnvironment.creatorUser.azureCredentials,
      resourceGroupName = toResourceGroupName(workingEnvironment.name),
      instance = workingEnvironment.name
    )
  }

  override def takeSnapshots(instances: Seq[Instance]): Future[String] = {
    AzureVsaWorkingEnvironmentOperations.takeSnapshots(workingEnvironment)
  }
}
