/*
 * The Cloud Sync operations the AWS (VSA) and on-premises working environments share. A user
 * signs up or logs in to the cloud-sync service through the cloudsync side service; the API key
 * made for that session is kept with the user's provider keys and every later call carries it.
 * Syncing a working environment creates a data broker at the service and runs it as an EC2
 * instance of a CloudFormation stack in the user's account (in the VPC, subnet and key pair of the
 * request), tagged with the broker id, the working environment's tag and the S3 location; each
 * synced volume is one relationship from the volume's NFS mount point to <S3 location>/<volume>.
 * The sync state of a working environment is read back from that instance and from the service.
 */
package com.soltevo.oncloud.rest.cloudSync

import com.amazonaws.regions.Regions
import com.amazonaws.services.ec2.model.Tag
import com.soltevo.oncloud.cloudsync.CloudSyncServiceClient
import com.soltevo.oncloud.common.cloudsync._
import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.{BaseClient, WorkingEnvironment, ZapiAccess}
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.modules.operations.aws.{AwsClient, AwsInstanceOperations, AwsStackOperations}
import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations.{ExportPolicyInfo, NamedExportPolicyInfo}
import com.soltevo.oncloud.rest.CaptainValidator.ValidationResult
import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.rest.action.ActionRequired.ActionRequiredType
import com.soltevo.oncloud.rest.cloudSync.BaseCloudSyncOperations._
import com.soltevo.oncloud.rest.cloudSync.model.{BucketInformation, CreateSyncRequest, LoginRequest, SignUpRequest}
import com.soltevo.oncloud.rest.volume.model.VolumeResponse
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.security.model.{CloudSyncAccessKeys, User}
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.aws.Filter
import com.soltevo.oncloud.simplicator.client.aws.Messages.{AwsCredentials, Instance, InstanceState, S3BucketInfo, S3BucketWithPrefix}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{ZapiCredentials, Volume => ZapiVolume}
import com.soltevo.oncloud.simplicator.common.utils.TagUtils
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.WorkingEnvironmentStatus
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}
import com.soltevo.oncloud.zapi.ZapiClient
import spray.json._

import scala.concurrent.Future
import scala.concurrent.duration._

abstract class BaseCloudSyncOperations extends BaseClient with AwsClient with ZapiClient with Persistence.DaoFactory {

  /** The kind of working environment the operations serve. */
  type WeType <: WorkingEnvironment with ZapiAccess

  lazy val cloudSyncClient = new CloudSyncServiceClient
  lazy val instanceUtils = new AwsInstanceOperations
  lazy val awsStackOperations = new AwsStackOperations
  lazy val generalVolumeOperations = new GeneralVolumeOperations
  lazy val configDao = new ConfigDao(actorSystem)

  // What each kind of working environment gives
  def getWeUser(we: WeType): User
  def getWeAwsCredentials(we: WeType): AwsCredentials
  def getApiToken(we: WeType): String
  def validateRegion(we: WeType, region: String): Future[String]
  def basicWeValidation(we: WeType): Future[String]
  def weSyncStatus(we: WeType): Future[CloudSyncProperties]
  def weUserTags(weSyncInfo: WeCloudSyncProperties): Future[Map[String, String]]
  def persistSyncInformationOnWe(weCloudSyncProperties: WeCloudSyncProperties): Future[String]
  def removeSyncInformationFromWe(weCloudSyncProperties: WeCloudSyncProperties): Future[String]

  private def weProperties(we: WeType): WeCloudSyncProperties = (we: WorkingEnvironment) match {
    case vsa: VsaWorkingEnvironment => WeCloudSyncProperties(vsa)
    case onPrem: OnPremWorkingEnvironment => WeCloudSyncProperties(onPrem)
    case other => throw new IllegalArgumentException(s"Cloud Sync is not available for working environment ${other.name}")
  }

  // ---- the user's keys

  def validateUserHasCloudSyncKeys(user: User): Unit =
    if (user.providerKeys.cloudSync.isEmpty)
      throw new BadRequestException(s"User ${user.fullName} is not logged in to Cloud Sync service.")

  def apiToken(user: User): String = {
    validateUserHasCloudSyncKeys(user)
    user.providerKeys.cloudSync.get.apiToken
  }

  def hasAwsKeysDefined(user: User): Future[Boolean] = Future.successful(user.providerKeys.aws.isDefined)

  /** The user's AWS keys must be set and accepted by AWS. */
  def validateAwsKeys(user: User): Future[String] =
    hasAwsKeysDefined(user) flatMap { defined =>
      if (!defined) Future.failed(new BadRequestException(s"AWS keys of user ${user.fullName} are not set; Cloud Sync needs them."))
      else awsClient.describeAccountId(user.awsCredentials()).map(_ => Success()).recover {
        case e => throw new BadRequestException(s"AWS keys of user ${user.fullName} are not valid: ${e.getMessage}")
      }
    }

  def isCloudSyncUser(user: User): Future[Boolean] =
    user.providerKeys.cloudSync.fold(Future.successful(false)) { keys =>
      cloudSyncClient.userInfo(keys.apiToken).map(_ => true).recover { case _ => false }
    }

  def signUp(user: User, request: SignUpRequest): Future[String] = {
    val credentials = user.awsCredentials()
    for {
      accountId <- awsClient.describeAccountId(credentials)
      isGovCloud <- awsClient.describeIdentityData().map(_.exists(_.region == Regions.GovCloud.getName))
      response <- cloudSyncClient.signup(CloudSyncSignUpRequest(user.fullName, request.email, request.password,
        Option(user.tenant).map(_.name).getOrElse(""), eulaAccepted = true, isGovCloud = isGovCloud, awsAccountId = accountId))
      _ <- keepApiKey(user, request.email, request.password, response.authorization)
    } yield Success()
  }

  def login(user: User, request: LoginRequest): Future[String] =
    for {
      response <- cloudSyncClient.login(CloudSyncLoginRequest(request.email, request.password))
      _ <- keepApiKey(user, request.email, request.password, response.authorization)
    } yield Success()

  /** Makes an API key with the session's authorization and keeps it with the user's provider keys. */
  private def keepApiKey(user: User, email: String, password: String, authorization: String): Future[String] =
    cloudSyncClient.createApiTokenKey(authorization, CloudSyncCreateApiTokenKeyRequest(s"Cloud Manager ${user.email}")) map { key =>
      user.providerKeys = user.providerKeys.copy(cloudSync = Some(CloudSyncAccessKeys(email, password, key.token)))
      makeUserDao().save(user)
      Success()
    }

  def getServiceUrl: Future[String] = configDao.getString(ConfigPaths.CLOUD_SYNC_URL, useEnvironment = true)

  // ---- S3

  def describeS3Buckets(credentials: AwsCredentials): Future[Seq[S3BucketInfo]] = awsClient.describeS3Buckets(credentials)

  /** The folders right under fullPath ("" is the bucket's top). */
  def describeS3ObjectsWithPrefix(credentials: AwsCredentials, fullPath: String, bucketName: String): Future[Seq[BucketInformation]] = {
    val prefix = folderPrefix(fullPath)
    awsClient.describeS3ObjectsWithPrefix(credentials, S3BucketWithPrefix(bucketName, prefix)) map { objects =>
      subFolders(objects.map(_.key), prefix).map(folder => BucketInformation(bucketName, folder))
    }
  }

  // ---- sync state

  /**
   * The data broker instance of a working environment: the instance with its tag and a broker id
   * tag, not terminated (EC2 still lists a terminated instance for a while).
   */
  private def dataBrokerInstance(tag: Tag, credentials: AwsCredentials, region: String): Future[Option[Instance]] =
    awsClient.describeInstancesWithFilter(credentials, region, Filter(s"tag:${tag.getKey}", tag.getValue))
      .map(_.find(i => i.tags.contains(TagUtils.DATA_BROKER_ID_TAG) && i.state != InstanceState.terminated))

  def syncInformation(tag: Tag, credentials: AwsCredentials, region: String): Future[Option[SyncInformation]] =
    dataBrokerInstance(tag, credentials, region) flatMap {
      case None => Future.successful(None)
      case Some(instance) =>
        val stackF = instance.tags.get(STACK_ID_TAG).fold(Future.successful(Map.empty[String, String])) { stackId =>
          awsClient.describeCloudFormationStack(credentials, region, stackId).map(_.fold(Map.empty[String, String])(_.parameters))
        }
        stackF map { parameters =>
          Some(SyncInformation(instance.tags(TagUtils.DATA_BROKER_ID_TAG), instance.tags.getOrElse("Name", ""),
            DataBrokerPlacement(instance.vpcId, instance.subnetId, instance.instanceType, instance.instanceId,
              parameters.getOrElse(KEY_NAME_PARAMETER, "")),
            instance.tags.getOrElse(S3_LOCATION_TAG, "")))
        }
    }

  def weSyncInformation(we: WeType): Future[Option[SyncInformation]] = {
    val properties = weProperties(we)
    if (properties.region == null || properties.region.isEmpty) Future.successful(None)
    else syncInformation(properties.weTag, properties.awsCredentials, properties.region)
  }

  /**
   * Not synced without a data broker; synced with the broker's placement and location, and, when
   * the user is logged in, the broker's status and the relationships of the broker.
   */
  def getWeSyncStatus(weName: String, user: User, tag: Tag, credentials: AwsCredentials, region: String): Future[CloudSyncProperties] =
    syncInformation(tag, credentials, region) flatMap {
      case None => Future.successful(CloudSyncProperties(isSynced = false))
      case Some(syncInfo) =>
        val brokerProperties = DataBrokerProperties(syncInfo.dataBrokerId, syncInfo.dataBrokerName, Some(syncInfo.dataBrokerPlacement))
        user.providerKeys.cloudSync match {
          case None =>
            logger.info(s"Working environment $weName is synced, but ${user.fullName} is not logged in to Cloud Sync")
            Future.successful(CloudSyncProperties(isSynced = true, Some(CloudSyncStatus(SyncStatus.USER_NOT_LOGGED_IN.toString)),
              Some(brokerProperties), Some(syncInfo.s3Location)))
          case Some(keys) =>
            for {
              brokers <- cloudSyncClient.getDataBrokers(keys.apiToken, Some(syncInfo.dataBrokerId))
              relationships <- cloudSyncClient.getRelationships(keys.apiToken, syncInfo.dataBrokerId)
            } yield {
              val broker = brokers.find(_.id == syncInfo.dataBrokerId)
              CloudSyncProperties(isSynced = true,
                broker.map(b => CloudSyncStatus(b.status.getOrElse(SyncStatus.IN_PROGRESS.toString), b.message)),
                Some(brokerProperties.copy(name = broker.fold(brokerProperties.name)(_.name))),
                Some(syncInfo.s3Location),
                relationships.filter(_.target.startsWith(syncInfo.s3Location + "/")).map { r =>
                  CloudSyncRelationship(r.target.drop(syncInfo.s3Location.length + 1), r.activity.status, r.target, r.id, r.activity.failureMessage)
                })
            }
        }
    }

  def cloudSyncProperties(status: WorkingEnvironmentStatus, we: WeType): Future[CloudSyncProperties] =
    if (status == WorkingEnvironmentStatus.ON) weSyncStatus(we)
    else Future.successful(CloudSyncProperties(isSynced = false))

  /** The relationships of the broker whose NFS server is one of the working environment's addresses. */
  def getDataBrokerWeRelationshipsInfo(token: String, syncInfo: SyncInformation, zapiCredentials: ZapiCredentials): Future[DataBrokerWeRelationshipsInfo] =
    for {
      relationships <- cloudSyncClient.getRelationships(token, syncInfo.dataBrokerId)
      lifs <- zapiClient.describeLifs(zapiCredentials)
    } yield {
      val addresses = lifs.map(_.address).toSet
      val weRelationships = relationships.filter(r => addresses.contains(r.nfsServer))
      DataBrokerWeRelationshipsInfo(weRelationships, weRelationships.size == relationships.size)
    }

  /** Waits until the service reports the broker COMPLETE (the broker has reported where it runs). */
  def verifyDataBrokerIsOnline(token: String, dataBrokerId: String): Future[String] =
    for {
      retries <- configDao.getInt(ConfigPaths.CLOUD_SYNC_CREATE_MAX_RETRIES)
      interval <- configDao.getDuration(ConfigPaths.MONITOR_INTERVAL)
      _ <- Workflow.retryWhileIncompleteWithException(retries, interval,
        new RuntimeException(s"Data broker $dataBrokerId did not come online"))(
        cloudSyncClient.getDataBrokers(token, Some(dataBrokerId)))(
        brokers => !brokers.exists(b => b.id == dataBrokerId && b.status.contains(SyncStatus.COMPLETE.toString)))
    } yield Success()

  // ---- sync a working environment

  def weSyncCreate(syncRequest: CreateSyncRequest, properties: WeCloudSyncProperties, volumes: Seq[VolumeResponse]): Future[String] = {
    import properties._
    val network = syncRequest.dataBrokerNetworkInformation
    for {
      token <- Future.tryInFuture(apiToken(weUser))
      broker <- cloudSyncClient.createDataBroker(token, CloudSyncCreateDataBrokerRequest(dataBrokerName(we)))
      userTags <- weUserTags(properties)
      tags = userTags ++ Map("Name" -> dataBrokerName(we), TagUtils.DATA_BROKER_ID_TAG -> broker.id,
        weTag.getKey -> weTag.getValue, S3_LOCATION_TAG -> syncRequest.s3Location)
      _ <- awsStackOperations.createStackWithEvents(awsCredentials, region, dataBrokerStackName(we), dataBrokerTemplate(tags),
        Map(SUBNET_PARAMETER -> network.subnetId, KEY_NAME_PARAMETER -> network.keyPair, FILE_LINK_PARAMETER -> broker.fileLink),
        disableRollback = false, timeout = Some(15.minutes))()
      _ <- persistSyncInformationOnWe(properties)
      _ <- serializeFutures(volumes) { volume =>
        createVolumeRelationship(token, volume.mountPoint.get, syncRequest.s3Location + "/" + volume.name, broker.id)
      }
    } yield Success()
  }

  /**
   * Deletes the working environment's relationships; a broker no other working environment uses
   * is deleted at the service and its stack removed.
   */
  def weSyncRemove(syncInfo: SyncInformation, properties: WeCloudSyncProperties): Future[String] = {
    import properties._
    for {
      token <- Future.tryInFuture(apiToken(weUser))
      info <- getDataBrokerWeRelationshipsInfo(token, syncInfo, we.zapiCredentials)
      _ <- serializeFutures(info.weRelationships)(r => deleteVolumeRelationship(token, r.id))
      _ <- if (info.isUsedByWeOnly) deleteDataBroker(token, syncInfo, properties) else FSuccess()
      _ <- removeSyncInformationFromWe(properties)
    } yield Success()
  }

  private def deleteDataBroker(token: String, syncInfo: SyncInformation, properties: WeCloudSyncProperties): Future[String] = {
    import properties._
    for {
      _ <- cloudSyncClient.deleteDataBroker(token, syncInfo.dataBrokerId)
      instance <- awsClient.instanceByInstanceId(awsCredentials, region, syncInfo.dataBrokerPlacement.instanceId)
      _ <- instance.flatMap(_.tags.get(STACK_ID_TAG)).fold(FSuccess[String]()) { stackId =>
        awsStackOperations.deleteStackWithEvents(awsCredentials, region, stackId).map(_ => Success())
      }
    } yield Success()
  }

  def createVolumeRelationship(token: String, mountPoint: String, target: String, dataBrokerId: String): Future[String] =
    cloudSyncClient.createRelationship(token,
      CloudSyncCreateRelationRequest(dataBrokerId, mountPoint, target, RELATIONSHIP_SYNC_DAYS, RELATIONSHIP_SYNC_HOURS)).map(_.id)

  def deleteVolumeRelationship(token: String, relationId: String): Future[String] =
    cloudSyncClient.deleteRelationship(token, relationId)

  // ---- validations of the REST requests

  private def requiredSyncInformation(we: WeType): Future[SyncInformation] =
    weSyncInformation(we) map (_.getOrElse(throw new BadRequestException(s"Working environment ${we.name} is not synced to Cloud Sync.")))

  private def nfsVolume(we: WeType, volumeName: String, svmName: Option[String] = None): Future[VolumeResponse] =
    generalVolumeOperations.allVolumes(we) map { volumes =>
      val volume = volumes.find(v => v.name == volumeName && svmName.forall(_ == v.svmName))
        .getOrElse(throw new BadRequestException(s"Volume $volumeName was not found in working environment ${we.name}."))
      if (volume.mountPoint.isEmpty) throw new BadRequestException(s"Volume $volumeName has no NFS mount point; Cloud Sync reads volumes over NFS.")
      volume
    }

  /** Yields the volumes of the request. */
  def syncWeValidation(status: Future[ValidationResult], syncRequest: CreateSyncRequest, we: WeType): Future[Seq[VolumeResponse]] =
    for {
      _ <- status
      _ <- basicWeValidation(we)
      _ <- validateRegion(we, syncRequest.dataBrokerNetworkInformation.region)
      _ = if (!syncRequest.s3Location.startsWith("s3://") || syncRequest.s3Location.length > S3_LOCATION_MAX_LENGTH)
        throw new BadRequestException(s"S3 location must be an s3:// path of at most $S3_LOCATION_MAX_LENGTH characters.")
      syncStatus <- weSyncStatus(we)
      _ = if (syncStatus.isSynced) throw new BadRequestException(s"Working environment ${we.name} is already synced to Cloud Sync.")
      volumes <- serializeFutures(syncRequest.volumeNames)(name => nfsVolume(we, name))
    } yield volumes

  def removeWeSyncValidation(status: Future[ValidationResult], we: WeType): Future[SyncInformation] =
    for {
      _ <- status
      _ <- basicWeValidation(we)
      syncInfo <- requiredSyncInformation(we)
    } yield syncInfo

  def addWeSyncRelationshipValidation(status: Future[ValidationResult], we: WeType, volumeName: String): Future[SyncRelationValidationResponse] =
    for {
      _ <- status
      _ <- basicWeValidation(we)
      syncStatus <- weSyncStatus(we)
      syncInfo <- requiredSyncInformation(we)
      _ = if (syncStatus.relationships.exists(_.volumeName == volumeName))
        throw new BadRequestException(s"Volume $volumeName is already synced to Cloud Sync.")
      volume <- nfsVolume(we, volumeName)
    } yield SyncRelationValidationResponse(syncInfo, volume)

  def deleteWeSyncRelationshipValidation(status: Future[ValidationResult], we: WeType, volumeName: String): Future[CloudSyncRelationship] =
    for {
      _ <- status
      _ <- basicWeValidation(we)
      syncStatus <- weSyncStatus(we)
    } yield syncStatus.relationships.find(_.volumeName == volumeName)
      .getOrElse(throw new BadRequestException(s"Volume $volumeName has no Cloud Sync relationship."))

  // ---- volumes

  /** A new volume synced to S3 needs a synced working environment and NFS access for the broker. */
  def validateVolumeCanBeSyncedToS3(we: WeType, exportPolicyInfo: Option[ExportPolicyInfo], volumeName: String): Future[String] =
    for {
      _ <- basicWeValidation(we)
      _ <- requiredSyncInformation(we)
      _ = if (!exportPolicyInfo.exists(_.policyType != NO_NFS_POLICY))
        throw new BadRequestException(s"Volume $volumeName must have NFS access to be synced to S3.")
    } yield Success()

  def syncVolume(we: WeType, svmName: String, volumeName: String): Future[String] =
    for {
      syncInfo <- requiredSyncInformation(we)
      volume <- nfsVolume(we, volumeName, Some(svmName))
      _ <- createVolumeRelationship(getApiToken(we), volume.mountPoint.get, syncInfo.s3Location + "/" + volumeName, syncInfo.dataBrokerId)
    } yield Success()

  def deleteSyncFromRemovingVolume(we: WeType, volume: ZapiVolume): Future[String] =
    weSyncStatus(we) flatMap { syncStatus =>
      syncStatus.relationships.find(_.volumeName == volume.name)
        .fold(FSuccess[String]())(relationship => deleteVolumeRelationship(getApiToken(we), relationship.id).map(_ => Success()))
    }

  /** A synced volume keeps its NFS access. */
  def volumeModifyValidationWithCloudSync(accessControl: Option[NamedExportPolicyInfo], we: WeType, svmName: String, volumeName: String): Future[String] =
    if (!accessControl.exists(_.policyType == NO_NFS_POLICY)) FSuccess()
    else weSyncStatus(we) map { syncStatus =>
      if (syncStatus.relationships.exists(_.volumeName == volumeName))
        throw new BadRequestException(s"Volume $volumeName is synced to S3; its NFS access cannot be removed.")
      Success()
    }

  // ---- actions required

  /**
   * For a synced working environment of a logged-in user who has no marketplace subscription: the
   * Cloud Sync license (or, without one, the trial) has expired, or ends within the reminder or
   * the warning period.
   */
  def cloudSyncActionsRequired(we: WeType, status: WorkingEnvironmentStatus): Future[Seq[ActionRequired]] =
    getWeUser(we).providerKeys.cloudSync.fold(Future.successful(Seq.empty[ActionRequired])) { keys =>
      weSyncInformation(we) flatMap {
        case None => Future.successful(Seq.empty)
        case Some(_) =>
          for {
            userInfo <- cloudSyncClient.userInfo(keys.apiToken)
            licenses <- cloudSyncClient.licenses(keys.apiToken)
            warningPeriod <- configDao.getDuration(ConfigPaths.CLOUD_SYNC_WARNING_PERIOD)
            reminderPeriod <- configDao.getDuration(ConfigPaths.CLOUD_SYNC_REMINDER_PERIOD)
          } yield {
            logger.info(s"Cloud Sync actions of working environment ${we.name} ($status)")
            if (userInfo.subscriptionStatus == SubscriptionStatus.SUBSCRIBE_SUCCESS) Seq.empty
            else {
              val now = System.currentTimeMillis
              licenses.licenses.sortBy(-_.expirationDate).headOption match {
                case Some(license) =>
                  expiryAction(license.expirationDate - now, warningPeriod, reminderPeriod,
                    ActionRequiredType.CloudSyncLicenseExpired, ActionRequiredType.CloudSyncLicenseReminder, ActionRequiredType.CloudSyncLicenseWarning)
                    .map(t => ActionRequired(t._1.toString, t._2, license.expirationDate, license.serialNumber)).toSeq
                case None =>
                  val trialEnd = now + userInfo.daysLeftForTrial.days.toMillis
                  expiryAction(trialEnd - now, warningPeriod, reminderPeriod,
                    ActionRequiredType.CloudSyncTrialExpired, ActionRequiredType.CloudSyncTrialReminder, ActionRequiredType.CloudSyncTrialWarning)
                    .map(t => ActionRequired(t._1.toString, t._2, trialEnd, "")).toSeq
              }
            }
          }
      }
    }
}

object BaseCloudSyncOperations {

  /** The tag holding the S3 location a data broker syncs to. */
  val S3_LOCATION_TAG = "CloudSyncS3Location"
  val STACK_ID_TAG = "aws:cloudformation:stack-id"
  val SUBNET_PARAMETER = "SubnetId"
  val KEY_NAME_PARAMETER = "KeyName"
  val FILE_LINK_PARAMETER = "DataBrokerFileLink"
  val S3_LOCATION_MAX_LENGTH = 255
  val NO_NFS_POLICY = "none"
  /** Relationships sync once a day. */
  val RELATIONSHIP_SYNC_DAYS = 1
  val RELATIONSHIP_SYNC_HOURS = 0

  /** The action names (InjectionFilter.actionName) of the CloudSyncResource requests on a working environment. */
  val syncTasks: Seq[String] = Seq("Sync", "Sync Delete", "Add Relationship", "Delete Relationship",
    "Sync On Prem", "Sync On Prem Delete", "Add On Prem Relationship", "Delete On Prem Relationship")

  /** A folder path as an object key prefix: "" (the bucket's top) or ending with a slash. */
  def folderPrefix(fullPath: String): String = if (fullPath.isEmpty || fullPath.endsWith("/")) fullPath else fullPath + "/"

  /** The folders right under the prefix that the object keys lie in, e.g. "a/b" for "a/b/c.txt" under "a/". */
  def subFolders(keys: Seq[String], prefix: String): Seq[String] =
    keys.filter(_.startsWith(prefix)).map(_.drop(prefix.length)).filter(_.contains("/"))
      .map(rest => prefix + rest.takeWhile(_ != '/')).distinct

  def dataBrokerName(we: WorkingEnvironment): String = s"DataBroker-${we.name}"

  def dataBrokerStackName(we: WorkingEnvironment): String = dataBrokerName(we).replace("_", "-")

  /**
   * One instance of the latest Amazon Linux image, in the request's subnet with its key pair, that
   * fetches its broker identity from the service's file link when it boots.
   */
  def dataBrokerTemplate(tags: Map[String, String]): String = JsObject(
    "AWSTemplateFormatVersion" -> JsString("2010-09-09"),
    "Description" -> JsString("Cloud Sync data broker"),
    "Parameters" -> JsObject(
      "ImageId" -> JsObject("Type" -> JsString("AWS::SSM::Parameter::Value<AWS::EC2::Image::Id>"),
        "Default" -> JsString("/aws/service/ami-amazon-linux-latest/amzn2-ami-hvm-x86_64-gp2")),
      "InstanceType" -> JsObject("Type" -> JsString("String"), "Default" -> JsString("m4.large")),
      SUBNET_PARAMETER -> JsObject("Type" -> JsString("AWS::EC2::Subnet::Id")),
      KEY_NAME_PARAMETER -> JsObject("Type" -> JsString("AWS::EC2::KeyPair::KeyName")),
      FILE_LINK_PARAMETER -> JsObject("Type" -> JsString("String"))),
    "Resources" -> JsObject(
      "DataBrokerInstance" -> JsObject(
        "Type" -> JsString("AWS::EC2::Instance"),
        "Properties" -> JsObject(
          "ImageId" -> JsObject("Ref" -> JsString("ImageId")),
          "InstanceType" -> JsObject("Ref" -> JsString("InstanceType")),
          "SubnetId" -> JsObject("Ref" -> JsString(SUBNET_PARAMETER)),
          "KeyName" -> JsObject("Ref" -> JsString(KEY_NAME_PARAMETER)),
          "UserData" -> JsObject("Fn::Base64" -> JsObject("Fn::Sub" -> JsString(
            "#!/bin/bash\ncurl -s -o /opt/data-broker.json \"${" + FILE_LINK_PARAMETER + "}\"\n"))),
          "Tags" -> JsArray(tags.toVector.map { case (k, v) => JsObject("Key" -> JsString(k), "Value" -> JsString(v)) }))))
  ).compactPrint

  /** The working environment, its user and the AWS account and region its Cloud Sync runs in. */
  case class WeCloudSyncProperties(we: WorkingEnvironment with ZapiAccess, weUser: User, awsCredentials: AwsCredentials,
                                   region: String, weTag: Tag)

  object WeCloudSyncProperties {
    def apply(vsa: VsaWorkingEnvironment): WeCloudSyncProperties =
      WeCloudSyncProperties(vsa, vsa.creatorUser, vsa.awsCredentials, vsa.region, new Tag("WorkingEnvironmentId", vsa.publicId))

    /** The region is the one given, else the one stored with the working environment. */
    def apply(onPrem: OnPremWorkingEnvironment, region: Option[String] = None): WeCloudSyncProperties =
      WeCloudSyncProperties(onPrem, onPrem.discoverUser, onPrem.discoverUser.awsCredentials(), region.getOrElse(onPrem.cloudsyncRegion),
        new Tag(TagUtils.ONTAP_CLUSTER_UUID_TAG, onPrem.clusterUuid))
  }

  case class SyncRelationValidationResponse(syncInformation: SyncInformation, volume: VolumeResponse)

  /** The action for an end that is past (expired), within the reminder period or within the warning period, if any. */
  def expiryAction[A](timeLeftMillis: Long, warningPeriod: FiniteDuration, reminderPeriod: FiniteDuration,
                      expired: A, reminder: A, warning: A): Option[(A, String)] =
    if (timeLeftMillis <= 0) Some(expired -> "error")
    else if (timeLeftMillis <= reminderPeriod.toMillis) Some(reminder -> "warning")
    else if (timeLeftMillis <= warningPeriod.toMillis) Some(warning -> "warning")
    else None
}
