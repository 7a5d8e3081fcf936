/*
 * Base for changing a VSA working environment's instance type. Subclasses supply the current type,
 * the cloud instance and the change itself, while this class provides stop and start flows,
 * license lookups and a post-start hook.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.common.configuration.ConfigDao
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.config.ConfigService
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.metadata.InstanceTypeInfo
import com.soltevo.oncloud.rest.vsa.LicenseAndInstanceTypeModificationRequest
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.WorkingEnvironmentStatus

abstract class ChangeInstanceTypeFlowExecutor(we:VsaWorkingEnvironment,request:LicenseAndInstanceTypeModificationRequest) extends BaseClient {

  type VsaInstance

  /**
   * Both flows are built eagerly at construction, unlike the lazily created config objects below.
   */
  val stopFlow = VsaFlowFactory.vsaStopper(we)
  val startFlow = VsaFlowFactory.vsaStarter(we)

  lazy val configService: ConfigService = ConfigService(we)
  lazy val configDao = new ConfigDao()

  protected def currentInstanceType(): Future[String]
  protected def getInstance(): Future[VsaInstance]

  /**
   * Runs the three lookups in sequence. The result is None when no license record matches the
   * VSA's license type. If a record matches but lists no entry for the current type, head throws
   * and fails the future.
   */
  def currentInstanceTypeInfo(): Future[Option[InstanceTypeInfo]] = {
    for {
      currentType <- currentInstanceType()
      lic <- configService.licenseByVsa()
      licInfo <- configService.licenseAndInstanceTypesForVsa()
    } yield {
      for {
        licRecord <- licInfo.find(_.licenseType == lic.`type`)
      } yield {
        licRecord.instanceTypes.filter(_.instanceType == currentType).head
      }
    }
  }

  def changeInstanceType(status:WorkingEnvironmentStatus): Future[String]

  def stopInstances(): Future[String] = {
    // Stops with snapshots, without saving console logs, and leaves internal instances running.
    val takeSnapshots = true
    val saveConsoleLogs = false
    val stopInternalInstances = false
    stopFlow.startFlow(takeSnapshots,saveConsoleLogs,stopInternalInstances)
  }

  def startInstances(): Future[String] = {
    startFlow.startFlow()
  }

  def postStartOperations(preChangeInstanceInfo:Option[InstanceTypeInfo]): Future[String] = {
    // Default hook does nothing and succeeds immediately.
    FSuccess()
  }
}
