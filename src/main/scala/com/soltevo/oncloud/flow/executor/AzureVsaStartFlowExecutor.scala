/*
 * Supplies the Azure-specific steps of a start flow for one working environment, mixing in
 * AzureClient to start its virtual machine. Stack parameters, license checking and internal
 * instances resolve at once through FSuccess. Starting always targets the single VM named after
 * the environment, and readiness is judged by the cluster rather than by the VM.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.azure.AzureClient
import com.soltevo.oncloud.azure.AzureVsaWorkingEnvironmentOperations
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.operations.workingenvironments.AzureHelperMethods
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

class AzureVsaStartFlowExecutor (val vsaWorkingEnvironment : VsaWorkingEnvironment) extends
  StartFlowExecutor(vsaWorkingEnvironment) with AzureClient {
  override type StackParameters = String
  override type VsaInstance = AzureInstance

  override def stackParameters(): Future[StackParameters] = FSuccess

  /**
   * Always exactly one instance, and only its name field is filled in, with the working
   * environment's name.
   */
  override def instancesToStart(): Future[Seq[VsaInstance]] = Future.successful{
    Seq(AzureInstance(vsaWorkingEnvironment.name, "", ""))
  }

  override def checkLicense(params: StackParameters): Future[String] = FSuccess

  override def startInternalInstances(): Future[String] = FSuccess

  /**
   * The instances argument is ignored; the VM is found by the environment's name inside the
   * resource group derived from that same name.
   */
  override def startInstances(instances: Seq[VsaInstance]): Future[String] = startVM(vsaWorkingEnvironment
    .creatorUser.azureCredentials, AzureHelperMethods.toResourceGroupName(vsaWorkingEnvironment.name),
    vsaWorkingEnvironment.name)

  /**
   * Also ignores the instances argument and waits on the cluster at clusterAddress using the ZAPI
   * credentials.
   */
  override def waitForInstanceBeReady(instances: Seq[VsaInstance]): Future[String] =
    AzureVsaWorkingEnvironmentOperations.waitForClusterToBeReady(vsaWorkingEnvironment.zapiCredentials, vsaWorkingEnvironment.clusterAddress)
}
