/*
 * Changes the AWS instance type of every instance in a VSA working environment's stack, then fixes
 * the ONTAP Default broadcast domain MTU if needed. changeInstanceTypeAllInstances looks up the
 * stack's instances and modifies each one in parallel. Each modify call's own failure is ignored;
 * success is judged only by reading the instance back after a configured delay.
 * postStartOperations compares the instance type info from before the change with the current
 * info. When the old type supported network utilization and the new one does not, it calls ZAPI to
 * lower the Default domain's MTU from 9000 to 1500.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.common.configuration.ConfigPaths._
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.config.client.ConfigProtocol._
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.metadata.InstanceTypeInfo
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.rest.vsa.LicenseAndInstanceTypeModificationRequest
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.aws.Messages.{Instance, InstanceTypeRequest}
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.WorkingEnvironmentStatus
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.zapi.ZapiClient
import scala.concurrent._

class AwsVsaChangeInstanceTypeExecutor(val we: VsaWorkingEnvironment, val request: LicenseAndInstanceTypeModificationRequest) extends ChangeInstanceTypeFlowExecutor(we, request) with AwsClient with ZapiClient {

  override type VsaInstance = Instance

  override def changeInstanceType(status: WorkingEnvironmentStatus): Future[String] =
    changeInstanceTypeAllInstances()

  override def getInstance(): Future[Instance] =
    // Uses only the first instance of the stack; head on an empty result throws, so the returned
    // Future fails.
    awsClient.instancesByStackId(we.awsCredentials, we.region, we.vsa.stackId).map(_.head)

  def changeInstanceTypeAllInstances(): Future[String] = {
    for {
      instances <- awsClient.instancesByStackId(we.awsCredentials, we.region, we.vsa.stackId)
      // All modifications start together; if any one fails the combined Future fails, while the
      // others keep running.
      _ <- Future.traverse(instances)(updateToNewInstanceType)
    } yield Success
  }

  def updateToNewInstanceType(instance: Instance): Future[String] = updateInstanceType(instance, request.instanceType)

  def updateInstanceType(instance: Instance, instanceType: String): Future[String] = {
    val instanceId = instance.instanceId
    logger.info(s"About to perform actual instance type modification on instance $instanceId from $we")

    def verifyInstanceTypeModified(): Future[String] =
      for {
        // The delay is read from configuration on every verification, and the instance is re-read
        // exactly once after it, with no retry loop.
        modifyInstanceTypeDelay <- configDao.getDuration(MODIFY_INSTANCE_TYPE_DELAY)

        instanceO <- Workflow.withDelay(modifyInstanceTypeDelay) {
          awsClient.instanceByInstanceId(we.awsCredentials, we.region, instanceId)
        }
        // A missing instance or an unchanged type fails the Future, so this check alone decides
        // the outcome of updateInstanceType.
        instance = instanceO.getOrElse(throw new RuntimeException(s"Unable to retrieve instance information when trying to check the instance type of instance with id $instanceId"))
        _ = if (instance.instanceType != instanceType) throw new RuntimeException("Instance type wasn't updated")
      } yield Success

    for {
      // a failed modification request is ignored; the verification below decides
      _ <- awsClient.modifyInstanceType(we.awsCredentials, we.region, InstanceTypeRequest(instanceId, instanceType)).recover({
        case _ => Success
      })
      _ <- verifyInstanceTypeModified()
    } yield Success
  }

  protected def currentInstanceType(): Future[String] = getInstance().map(_.instanceType)

  override def postStartOperations(preChangeInstanceInfoO: Option[InstanceTypeInfo]): Future[String] = {

    def isSupportNetworkUtilization(info: InstanceTypeInfo): Boolean =
      info.supportedFeatures.contains(NETWORK_UTILIZATION_FEATURE)

    def isNeedToChangeMTU(domainO: Option[BroadcastDomainAndIpSpace], prevTypeInfo: InstanceTypeInfo, currentTypeInfo: InstanceTypeInfo) =
      domainO.fold(false) { d =>
        val preSupport = isSupportNetworkUtilization(prevTypeInfo)
        val currentSupport = isSupportNetworkUtilization(currentTypeInfo)
        // Example: the previous type supports the feature, the MTU is 9000 and the new type lacks
        // it, so the result is true. Any other mix, or no Default domain, gives false.
        preSupport && d.mtu == 9000 && !currentSupport
      }

    for {
      currentTypeInfoO <- currentInstanceTypeInfo()

      // Either missing info fails the whole step before any ZAPI call is made.
      currentTypeInfo = currentTypeInfoO.getOrElse(throw new RuntimeException("Couldn't determine current type info"))
      preChangeInstanceInfo = preChangeInstanceInfoO.getOrElse(throw new RuntimeException("Couldn't determine previous type info"))

      domains <- zapiClient.describeBroadcastDomains(we.zapiCredentials)

      defaultDomainO = domains.find(d => d.broadcastDomain == "Default")
      // Only the domain named exactly "Default" is checked; otherwise nothing changes and FSuccess
      // is returned.
      ret <- if (isNeedToChangeMTU(defaultDomainO, preChangeInstanceInfo, currentTypeInfo)) {
        zapiClient.modifyBroadcastDomain(we.zapiCredentials, ModifyBroadcastDomainRequest("Default", "Default", 1500))
      } else {
        FSuccess
      }
    } yield ret
  }
}

// vim: set noet:
