/*
 * Declares the contract for recording user and system actions as single records: cloud instance
 * creation, deletion and type changes, cluster discovery, users, replication, volumes and version
 * upgrades. A companion factory builds the one implementation shown, ActionRecorderImpl. Every
 * method returns a Future[String]. All but the Cloud Manager upgrade take an error option that
 * decides whether the record reports success or failure. Methods that take ZapiCredentials let the
 * implementation add live ONTAP details to the record.
 */
package com.soltevo.oncloud.modules.recorder.impl

import com.soltevo.oncloud.rest.onprem.OnPremWorkingEnvironmentLocation.OnPremWorkingEnvironmentLocation
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.simplicator.client.zapi.Messages.ZapiCredentials

import scala.concurrent.Future

/**
 * Pass error as None after the action completed and as Some(cause) after it failed;
 * ActionRecorderImpl then labels the record "successfully" or "failure" and appends the cause's
 * message.
 */
trait ActionRecorder{

  def createCloudInstance(credentials: ZapiCredentials, name: String, licenseType: String, instanceType: String,
                          region: String, encryptionType: String, diskSize: Capacity, diskType: String,
                          workingEnvironmentId: String, error: Option[Throwable]): Future[String]

  def deleteCloudInstance(name: String, region: String, workingEnvironmentId: String,
                          error: Option[Throwable]): Future[String]

  /**
   * workingEnvironmentId is optional here and in discoverCloudOnatap; when it is None the record
   * leaves out the id entry.
   */
  def discoverDataOnatap(credentials: ZapiCredentials, name: String, location: OnPremWorkingEnvironmentLocation,
                         workingEnvironmentId: Option[String], error: Option[Throwable]): Future[String]

  def discoverCloudOnatap(credentials: ZapiCredentials, name: String, workingEnvironmentId: Option[String],
                          error: Option[Throwable]): Future[String]

  def createUser(email: String, firstName: String, lastName: String, role: String, error: Option[Throwable]): Future[String]

  def createReplication(sourceWorkingEnvType: String, sourceWorkingEnvironmentName: String, sourceWorkingEnvironmentId: String,
                        destWorkingEnvType: String, destWorkingEnv: String, destWorkingEnvironmentId: String, sourceSvmName: String,
                        sourceVolumeName: String, destVolumeName: String, error: Option[Throwable]): Future[String]

  def deleteReplication(destWorkingEnvId: String, destinationSvmName: String, destinationVolumeName: String,
                        error: Option[Throwable]): Future[String]

  def changeCloudInstanceType(workingEnvironmentName: String, workingEnvironmentId: String, oldInstanceType: String,
                              instanceType: String, licenseType: String, oldLicenseType: String, error: Option[Throwable]): Future[String]

  def createVolume(volumeName: String, volumeSize: Capacity, snapshotPolicyName: String, exportPolicy: String,
                   shareName: String, workingEnvironmentId: String, error: Option[Throwable]): Future[String]

  def updateCloudOntap(credentials: ZapiCredentials, workingEnvironmentName: String, workingEnvironmentPublicId: String,
                       oldOntapVersion: String, error: Option[Throwable]): Future[String]

  /**
   * This is the only method without an error parameter; its record announces that an upgrade is
   * about to happen rather than reporting an outcome.
   */
  def updateCloudManagerVersion(currentVersion: String, upgradeToVersion: String, upgradeToBuild: String): Future[String]
}

object ActionRecorder {
  /**
   * Each call builds a new ActionRecorderImpl, so recorders returned here share no instance state.
   */
  def apply(): ActionRecorder = new ActionRecorderImpl()
}
