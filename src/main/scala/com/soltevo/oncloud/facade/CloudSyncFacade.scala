/*
 * Exposes CloudSync actions by delegating each request to the injected BaseCloudSyncOperations and
 * returning its future. Actions that change state first record an audit parameter and chain the
 * remote call with flatMap, so the call starts only after the audit update completes, then replace
 * its result with Success(). Sign-up, login and the relationship actions turn non-fatal failures
 * into BadRequestException carrying the original message. Listing and lookup calls only log and
 * pass straight through.
 */
package com.soltevo.oncloud.facade

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.cloudsync.SyncInformation
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.rest.cloudSync.BaseCloudSyncOperations
import com.soltevo.oncloud.rest.cloudSync.BaseCloudSyncOperations.WeCloudSyncProperties
import com.soltevo.oncloud.rest.cloudSync.model.{BucketInformation, CreateSyncRequest, LoginRequest, SignUpRequest}
import com.soltevo.oncloud.rest.volume.model.VolumeResponse
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.client.aws.Messages.S3BucketInfo

import scala.util.control.NonFatal

import scala.concurrent.Future

class CloudSyncFacade(cloudSyncOperations: BaseCloudSyncOperations) extends BaseClient {
  /**
   * Lazy, so the audit facade is built on the first audit update rather than with this instance.
   */
  lazy val auditGroupFacade = new AuditGroupFacadeImpl
  /**
   * Wraps one key and value into a single-entry map; callers use the returned value as the future
   * they flatMap on.
   */
  def updateAudit(key: String, value: String) = auditGroupFacade.addActionParametersToAuditGroup(Map(key -> value))

  def subDirectories(user: User, fullPath: Option[String], bucketName: String): Future[Seq[BucketInformation]] = {
    logger.info(s"List S3 bucket: $bucketName sub directories from ${user.fullName} account")
    // A missing path becomes an empty prefix before delegation.
    cloudSyncOperations.describeS3ObjectsWithPrefix(user.awsCredentials(), fullPath.getOrElse(""), bucketName)
  }

  def isCloudSyncUser(user: User): Future[Boolean] = {
    cloudSyncOperations.isCloudSyncUser(user)
  }

  def listBuckets(user: User): Future[Seq[S3BucketInfo]] = {
    logger.info(s"Listing all buckets from ${user.fullName} account")
    cloudSyncOperations.describeS3Buckets(user.awsCredentials())
  }

  def signUp(user: User, signUpRequest: SignUpRequest): Future[String] = {
    logger.info(s"SignUp ${user.fullName} to CloudSync with email: ${signUpRequest.email}")
    // The audited name joins first and last name with a space, separately from fullName used in
    // the log line.
    updateAudit("userFullName", user.firstName + " " + user.lastName).flatMap { _ =>
      cloudSyncOperations.signUp(user, signUpRequest).map { _ => Success() }
    }.recover {
      // Because recover follows flatMap, a failed audit update is also rethrown as
      // BadRequestException; rethrowing inside recover leaves the future failed.
      case NonFatal(e) => throw new BadRequestException(e.getMessage)
    }
  }

  def login(user: User, loginRequest: LoginRequest): Future[String] = {
    logger.info(s"Login ${user.fullName} to CloudSync with email: ${loginRequest.email}")
    updateAudit("userFullName", user.firstName + " " + user.lastName).flatMap { _ =>
      cloudSyncOperations.login(user, loginRequest).map { _ => Success() }
    }.recover {
      case NonFatal(e) => throw new BadRequestException(e.getMessage)
    }
  }

  def syncWe(weSyncProperties: WeCloudSyncProperties, syncRequest: CreateSyncRequest,
             volumes: Seq[VolumeResponse]): Future[String] = {
    // No recover here, so failures reach the caller with their original exception type.
    updateAudit("workingEnvironmentName", weSyncProperties.we.name).flatMap { _ =>
      cloudSyncOperations.weSyncCreate(syncRequest, weSyncProperties, volumes).map { _ => Success() }
    }
  }

  def removeSyncFromWe(weSyncProperties: WeCloudSyncProperties, syncInfo: SyncInformation): Future[String] = {
    updateAudit("workingEnvironmentName", weSyncProperties.we.name).flatMap { _ =>
      cloudSyncOperations.weSyncRemove(syncInfo, weSyncProperties).map { _ => Success() }
    }
  }

  def createWeVolumeRelationship(weSyncProperties: WeCloudSyncProperties, syncInfo: SyncInformation, mountPoint: String, volumeName: String): Future[String] = {
    updateAudit("workingEnvironmentName", weSyncProperties.we.name).flatMap { _ =>
      // The target path joins s3Location and volumeName with a slash, for example "bucket/dir" and
      // "vol1" give "bucket/dir/vol1". The token is fetched inside flatMap, so an exception from
      // apiToken fails the future and is converted by recover.
      cloudSyncOperations.createVolumeRelationship(
        cloudSyncOperations.apiToken(weSyncProperties.weUser),
        mountPoint,
        syncInfo.s3Location + "/" + volumeName,
        syncInfo.dataBrokerId
      ).map { _ => Success() }
    }.recover {
      case NonFatal(e) =>
        throw new BadRequestException(e.getMessage)
    }
  }

  def deleteRelationship(weSyncProperties: WeCloudSyncProperties,
                         relationId: String): Future[String] = {
    updateAudit("workingEnvironmentName", weSyncProperties.we.name).flatMap { _ =>
      // Uses the same token lookup and failure conversion as relationship creation.
      cloudSyncOperations.deleteVolumeRelationship(cloudSyncOperations.apiToken(weSyncProperties.weUser), relationId).map { _ => Success() }
    }.recover {
      case NonFatal(e) =>
        throw new BadRequestException(e.getMessage)
    }
  }
}
