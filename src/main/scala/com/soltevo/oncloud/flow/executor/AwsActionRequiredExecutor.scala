/*
 * Builds action-required items for an AWS working environment and tags each encryption or
 * license-expiry action with the environment's instance names, ids and types. Each public method
 * starts the instance lookup before its action lookup and joins the two futures, so a failure in
 * either fails the result. License expiry picks between two retrieval variants by ONTAP version,
 * which is asked for only when the environment is ON or DEGRADED; in any other state the older
 * variant runs. The HA subclass differs only in its capacity helper.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.modules.encryption.EncryptionModule
import com.soltevo.oncloud.operations.volumes.strategies.{AwsHaCapacityHelper, AwsCapacityHelper}
import com.soltevo.oncloud.capacity.ActionRequiredHelper.InstanceNameIdAndType
import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.rest.aggregate.model.AggregateResponse
import com.soltevo.oncloud.rest.cloudSync.AwsCloudSyncOperations
import com.soltevo.oncloud.simplicator.client.zapi.Messages.OntapVersion
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.WorkingEnvironmentStatus
import com.soltevo.oncloud.workingenvironment.model.{WorkingEnvironmentStatus, VsaWorkingEnvironment}

import scala.concurrent.Future

class AwsActionRequiredExecutor(val we: VsaWorkingEnvironment) extends ActionRequiredExecutor(we) with AwsClient {

  lazy val encryptionModule = EncryptionModule()
  override val capacityHelper = new AwsCapacityHelper
  lazy val ontapVersion84 = new OntapVersion(8, 4, 0)

  def addInstancesInfo(action: ActionRequired, instancesInfo: Seq[InstanceNameIdAndType]) = {
    // Replaces any instances already on the action's parameters rather than appending to them.
    action.copy(parameters = action.parameters.copy(instances = instancesInfo))
  }

  override def encryptionActions(aggregates: Seq[AggregateResponse]): Future[Option[ActionRequired]] = {
    // Created outside the for so the instance lookup runs alongside the encryption lookup instead
    // of after it; a None action still yields None and the instance data is discarded.
    val instancesInfoF = actionRequiredHelper(we).instanceNamesIdsAndTypes()
    for {
      instancesInfo <- instancesInfoF
      actionO <- encryptionModule.actionsRequired(we, aggregates)
    } yield actionO.map(action => addInstancesInfo(action, instancesInfo))

  }

  lazy val cloudSyncOperations = new AwsCloudSyncOperations

  def licenseExpiryRetriever(isByol: Boolean, weStatus: WorkingEnvironmentStatus): Future[Seq[ActionRequired]] = {
    def retrieveLicenseExpiry(): Future[Seq[ActionRequired]] = {
      val actionsRequired = licenseExpiry.licenseExpiryAction(isByol, we, weStatus, requestContext.callerInfo.name)
      actionsRequired
    }

    def retrieveLicenseExpiry84(): Future[Seq[ActionRequired]] = {
      val actionsRequired = licenseExpiry.licenseExpiryAction84(isByol, we, weStatus, requestContext.callerInfo.name)
      actionsRequired
    }

    // the ONTAP version is only queried while the working environment is up
    if((weStatus == WorkingEnvironmentStatus.ON || weStatus == WorkingEnvironmentStatus.DEGRADED)) {
      val ontapVersionF = zapiClient.describeOntapVersion(we.zapiCredentials)
      for {
        ontapVersion <- ontapVersionF
        // Versions below 8.4.0, such as 8.3.x where compare is negative, use the older retrieval;
        // 8.4.0 and above use the 84 variant.
        actionsRequired <- if (ontapVersion.compare(ontapVersion84) < 0) retrieveLicenseExpiry else retrieveLicenseExpiry84
      } yield actionsRequired
    } else retrieveLicenseExpiry()
  }

  override def licenseExpiryAction(isByol: Boolean, weStatus: WorkingEnvironmentStatus, userName: String): Future[Seq[ActionRequired]] = {
    // Started before the for so it overlaps with license retrieval; every returned action gets the
    // same instance list, and an empty sequence stays empty.
    val instancesInfoF = actionRequiredHelper(we).instanceNamesIdsAndTypes()
    for {
      instancesInfo <- instancesInfoF
      actionsRequired <- licenseExpiryRetriever(isByol, weStatus)
    } yield actionsRequired.map(action => addInstancesInfo(action, instancesInfo))
  }

}

class AwsHaActionRequiredExecutor(override val we: VsaWorkingEnvironment) extends AwsActionRequiredExecutor(we) {
  /**
   * Overrides only the capacity helper; all action logic is inherited.
   */
  override val capacityHelper = new AwsHaCapacityHelper
}
