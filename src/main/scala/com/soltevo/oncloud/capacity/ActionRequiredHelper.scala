/*
 * Lists the cloud instances behind a VSA working environment, each as its name, type and id, for
 * capacity action-required handling. The companion's apply picks a helper from the environment's
 * vsaType: single-node AWS, AWS HA or Azure. Each helper returns its list as a Future. For AWS HA,
 * nodeInstanceNamesIdsAndTypes gives just the node instances, while instanceNamesIdsAndTypes also
 * adds the mediator; elsewhere the two calls return the same list.
 */
package com.soltevo.oncloud.capacity

import com.soltevo.oncloud.azure.AzureClient
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.modules.operations.aws.{AwsClient, AwsExtensions}
import com.soltevo.oncloud.simplicator.client.aws.Messages.Instance
import com.soltevo.oncloud.workingenvironment.execution.vsa.MediatorOperations
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, VsaWorkingEnvironmentType}
import com.soltevo.oncloud.capacity.ActionRequiredHelper._

import scala.concurrent.Future

object ActionRequiredHelper {
  def apply(vsa: VsaWorkingEnvironment): BaseClient with ActionRequiredHelper =
    VsaWorkingEnvironmentType.withName(vsa.vsaType) match {
      case VsaWorkingEnvironmentType.AWS => new AwsActionRequiredHelper(vsa)
      case VsaWorkingEnvironmentType.AWSHA => new AwsHaActionRequiredHelper(vsa)
      case VsaWorkingEnvironmentType.AZURE => new AzureActionRequiredHelper(vsa)
    }
  case class InstanceNameIdAndType(instanceName: String, instanceType: String, instanceId: String)
}

trait ActionRequiredHelper {
  def instanceNamesIdsAndTypes(): Future[Seq[ActionRequiredHelper.InstanceNameIdAndType]]
  // Unless overridden, the node instances are all of the instances
  def nodeInstanceNamesIdsAndTypes(): Future[Seq[ActionRequiredHelper.InstanceNameIdAndType]] = instanceNamesIdsAndTypes()
}

class AwsActionRequiredHelper(vsa: VsaWorkingEnvironment)
  extends ActionRequiredHelper
    with AwsClient {

  import AwsExtensions._

  /**
   * Looks up every instance in the environment's stack; one instance without a name makes the
   * whole future fail rather than skipping it.
   */
  def instanceNamesIdsAndTypes(): Future[Seq[InstanceNameIdAndType]] = {
    val instancesF: Future[Seq[Instance]] =
      awsClient.instancesByStackId(vsa.awsCredentials, vsa.region, vsa.stackId)
    instancesF map { instances =>
      instances map { instance: Instance =>
        val instanceName =
          instance.name.getOrElse(throw new RuntimeException(s"Can't find instance name for ${vsa.name}"))
        InstanceNameIdAndType(instanceName, instance.instanceType, instance.instanceId)
      }
    }
  }
}

class AwsHaActionRequiredHelper(vsa: VsaWorkingEnvironment) extends AwsActionRequiredHelper(vsa) {

  /**
   * Lazy, so it is only created on the first mediator lookup.
   */
  lazy val mediatorOperations = new MediatorOperations

  /**
   * This calls super directly because the trait default would call the overriding
   * instanceNamesIdsAndTypes below, which calls this again, looping forever.
   */
  override def nodeInstanceNamesIdsAndTypes(): Future[Seq[InstanceNameIdAndType]] = super.instanceNamesIdsAndTypes()

  /**
   * Nodes are fetched first, then the mediator, so the mediator is always the last entry; a
   * mediator without a name falls back to an empty string instead of failing.
   */
  override def instanceNamesIdsAndTypes(): Future[Seq[InstanceNameIdAndType]] = {
    for {
      vsaInstanceNameAndTypes <- nodeInstanceNamesIdsAndTypes()
      mediatorInstance <- mediatorOperations.mediatorInstance(vsa)
      mediatorInstanceDetails = InstanceNameIdAndType(
        mediatorInstance.name.getOrElse(""), mediatorInstance.instanceType, mediatorInstance.instanceId
      )
    } yield vsaInstanceNameAndTypes :+ mediatorInstanceDetails
  }

}

class AzureActionRequiredHelper(vsa: VsaWorkingEnvironment)
  extends ActionRequiredHelper
    with AzureClient {

  /**
   * Always a single entry named after the environment, with the deployment id as its id; the
   * future fails if the deployment parameters lack instanceType.
   */
  def instanceNamesIdsAndTypes(): Future[Seq[InstanceNameIdAndType]] = {
    deployment(vsa.creatorUser.azureCredentials, vsa.name) map { deploymentOp =>
      Seq(InstanceNameIdAndType(
        vsa.name,
        deploymentOp.parameters.getOrElse("instanceType", throw new RuntimeException("Can't find instance type for Azure WE")),
        deploymentOp.id
      ))
    }
  }
}
