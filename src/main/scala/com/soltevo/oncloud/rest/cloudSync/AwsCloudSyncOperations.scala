/*
 * Provides Cloud Sync data-broker operations for AWS working environments, where the broker is an
 * EC2 instance found through the environment's sync information. startDataBroker and
 * stopDataBroker both go through turnDataBroker, which looks up that information, then the
 * instance, then decides whether to call the AWS start or stop action. After a start, the broker
 * is also checked to be online. The remaining overrides supply environment-specific values and
 * validations to the base operations.
 */
package com.soltevo.oncloud.rest.cloudSync

import com.amazonaws.services.ec2.model.Tag
import com.soltevo.oncloud.common.cloudsync.{DataBrokerWeRelationshipsInfo, SyncInformation}
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.rest.cloudSync.BaseCloudSyncOperations.WeCloudSyncProperties
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.client.aws.Messages.InstanceState._
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.Messages.ZapiCredentials
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

class AwsCloudSyncOperations extends BaseCloudSyncOperations {

  import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._

  type WeType = VsaWorkingEnvironment

  /**
   * The broker is stopped only when its relationships info reports it serves this working
   * environment alone, so a shared broker keeps running.
   */
  def stopDataBroker(we: WeType): Future[String] = turnDataBroker(we, stopped,
    instanceUtils.stopAmazonInstance,
    (token: String, syncInfo: SyncInformation, zapiCredentials: ZapiCredentials) => getDataBrokerWeRelationshipsInfo(token, syncInfo, zapiCredentials)
  ) map (_ => Success())

  /**
   * The criteria function always reports isUsedByWeOnly = true, so a start happens whenever the
   * instance is not already running, regardless of sharing.
   */
  def startDataBroker(we: WeType): Future[String] = turnDataBroker(we, running,
    instanceUtils.startAmazonInstance,
    (_: String, _: SyncInformation, _ : ZapiCredentials) => Future.successful(DataBrokerWeRelationshipsInfo(Seq.empty, isUsedByWeOnly = true))
  ) flatMap { syncInfoO =>
    // With no sync information the start finishes at once; otherwise it waits for the online check
    // on the broker id before mapping to Success().
    syncInfoO.fold(FSuccess[String]())(syncInfo => verifyDataBrokerIsOnline(apiToken(we.creatorUser), syncInfo.dataBrokerId)) map (_ => Success())
  }

  /**
   * Returns None when the environment has no sync information. Otherwise it returns
   * Some(syncInfo), even when no AWS action was needed.
   */
  def turnDataBroker(we: WeType,
                     finalState: InstanceState,
                     turnActionF: (AwsCredentials, String, String) => Future[String],
                     usedByWeOnlyCriteriaF: (String, SyncInformation, ZapiCredentials) => Future[DataBrokerWeRelationshipsInfo]): Future[Option[SyncInformation]] = {
    // Turns the data broker instance only when it is not yet in the final state and is used by this working environment only
    def turnInstance(syncInfo: SyncInformation): Future[Some[SyncInformation]] = {
      for {
        // An unknown instance id fails the whole future with a RuntimeException, before the
        // criteria function runs.
        instance <- awsClient.instanceByInstanceId(we.awsCredentials, we.region, syncInfo.dataBrokerPlacement.instanceId) map {
          _ getOrElse (throw new RuntimeException(s"Data broker instance with id '${syncInfo.dataBrokerPlacement.instanceId}' was not found"))
        }
        dataBrokerInfo <- usedByWeOnlyCriteriaF(apiToken(we.creatorUser), syncInfo, we.zapiCredentials)
        // The criteria call runs even when the instance is already in the final state. For
        // example, a stop on a stopped instance still queries relationships and then yields
        // FSuccess().
        turnInstanceR <- if (instance.state != finalState && dataBrokerInfo.isUsedByWeOnly) turnActionF(we.awsCredentials, we.region, instance.instanceId)
        else FSuccess()
      } yield Some(syncInfo)
    }

    weSyncInformation(we) flatMap { syncInfoO =>
      syncInfoO map { syncInfo => turnInstance(syncInfo) } getOrElse Future.successful(None)
    }
  }

  override def getWeUser(we: VsaWorkingEnvironment): User = we.creatorUser
  override def getWeAwsCredentials(we: VsaWorkingEnvironment): AwsCredentials = we.awsCredentials
  override def getApiToken(we: VsaWorkingEnvironment) : String = apiToken(we.creatorUser)

  override def validateRegion(we: VsaWorkingEnvironment, region: String): Future[String] = {
    // Only an exact string match passes, so a region differing in case is rejected.
    if (we.region == region) Future.successful(region)
    else Future.failed(new BadRequestException(s"The region should be same as VSA working environment region. Expected '${we.region}', actual '$region'."))
  }

  override def basicWeValidation(we: VsaWorkingEnvironment): Future[String] = Future.tryInFuture {
    // The user's Cloud Sync keys are validated only for AWS environments; a non-AWS environment is
    // rejected before any key check.
    if (we.isAws) {
      validateUserHasCloudSyncKeys(we.creatorUser)
      Success()
    }
    else throw new BadRequestException("Cloud Sync operation is available only for AWS working environment.")
  }
  override def weSyncStatus(we: VsaWorkingEnvironment) =
    // The sync status is located by the instance tag WorkingEnvironmentId, whose value is the
    // environment's public id.
    getWeSyncStatus(we.name, we.creatorUser, new Tag("WorkingEnvironmentId", we.publicId), we.awsCredentials, we.region)

  override def weUserTags(weSyncInfo: WeCloudSyncProperties): Future[Map[String, String]] = {
    awsClient.instancesByStackName(weSyncInfo.awsCredentials, weSyncInfo.region, weSyncInfo.we.name) map {
      // Takes the tags of the first instance in the stack named after the working environment and
      // drops any whose key appears in TagUtils.outTags.
      _.head.tags filterNot { tag =>  com.soltevo.oncloud.simplicator.common.utils.TagUtils.outTags contains tag._1 }
    }
  }

  /**
   * Nothing is persisted on an AWS environment, so both hooks succeed immediately.
   */
  override def persistSyncInformationOnWe(weCloudSyncProperties: WeCloudSyncProperties): Future[String] = FSuccess()
  override def removeSyncInformationFromWe(weCloudSyncProperties: WeCloudSyncProperties): Future[String] = FSuccess()
}
