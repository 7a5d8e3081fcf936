/*
 * Turns each recorded action into a flat string-keyed map, merges in company, site and system-id
 * from the config DAO, and sends it as one timestamped entry through AwsCognitoProvider.sendData.
 * Actions that come with ZapiCredentials go through sendWorkingEnvironmentData or
 * updateCloudOntap. These first ask the cluster over ZAPI for its full ONTAP version and system
 * info and fold those into the map. That lookup never fails the record, because it falls back to
 * an empty map. Every path except updateCloudManagerVersion ends in sendActionDataToCognito, which
 * logs the action, picks a success or failure key and returns the millisecond timestamp used in
 * that key.
 */
package com.soltevo.oncloud.modules.recorder.impl

import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.operations.aws.credentials.AwsCognitoProvider
import com.soltevo.oncloud.rest.onprem.OnPremWorkingEnvironmentLocation.OnPremWorkingEnvironmentLocation
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.simplicator.client.zapi.Messages.ZapiCredentials
import com.soltevo.oncloud.zapi.ZapiClient
import org.joda.time.DateTime
import com.soltevo.oncloud.simplicator.auto.JsonSupport

import scala.concurrent.Future

class ActionRecorderImpl() extends ActionRecorder with DaoFactory with ZapiClient with Loggable {

  /**
   * One provider per recorder instance, shared by every method; all outgoing records pass through
   * its sendData.
   */
  val awsCognitoProvider = new AwsCognitoProvider

  override def createCloudInstance(credentials: ZapiCredentials, name: String, licenseType: String, instanceType: String,
                                   region: String, encryptionType: String, diskSize: Capacity, diskType: String,
                                   workingEnvironmentId: String, error: Option[Throwable]): Future[String] = {
    // Config data is appended last, so its three keys would replace any action key with the same
    // name; "created on" is the moment this record is built.
    val cloudInstanceDataMap = Map(
      "instance type" -> instanceType,
      "region" -> region,
      "encryption type" -> encryptionType,
      "disk size" -> diskSize.toString,
      "disk type" -> diskType,
      "working environment id" -> workingEnvironmentId,
      "license type" -> licenseType,
      "created on" -> new DateTime().toString
    ) ++ mapConfigurationData

    // Because credentials are passed on, a successful creation also records "ONTAP version" and
    // "ONTAP system info" whenever the cluster answers the ZAPI calls.
    sendWorkingEnvironmentData(credentials, cloudInstanceDataMap, s"Cloud ONTAP $name created", error)
  }

  override def deleteCloudInstance(name: String, region: String, workingEnvironmentId: String,
                                   error: Option[Throwable]): Future[String] = {
    val deleteCloudInstanceDataMap = Map(
      "working environment name" -> name,
      "region" -> region,
      "working environment id" -> workingEnvironmentId,
      "deleted on" -> new DateTime().toString) ++ mapConfigurationData

    // A deletion takes no credentials, so no ONTAP details are added even on success.
    sendActionDataToCognito(deleteCloudInstanceDataMap, s"Cloud ONTAP $name deleted", error)
  }

  override def discoverDataOnatap(credentials: ZapiCredentials, name: String, location: OnPremWorkingEnvironmentLocation,
                                  workingEnvironmentId: Option[String], error: Option[Throwable]): Future[String] = {
    val workingEnvData = Map(
      "working environment type" -> location.toString,
      "created on" -> new DateTime().toString
    ) ++ mapConfigurationData

    // fold keeps the base map for None and adds one entry for Some; e.g. Some("we-1") adds
    // "working environment Id" -> "we-1".
    sendWorkingEnvironmentData(credentials, workingEnvironmentId.fold(workingEnvData) {
      workingEnvId => workingEnvData ++ Map("working environment Id" -> workingEnvId) },
      s"Discover Data ONTAP cluster $name", error)
  }

  override def discoverCloudOnatap(credentials: ZapiCredentials, name: String, workingEnvironmentId: Option[String],
                                   error: Option[Throwable]): Future[String] = {
    val workingEnvData = Map(
      "working environment type" -> "Cloud ONTAP",
      "created on" -> new DateTime().toString) ++ mapConfigurationData

    sendWorkingEnvironmentData(credentials, workingEnvironmentId.fold(workingEnvData) {
      workingEnvId => workingEnvData ++ Map("working environment Id" -> workingEnvId)},
      s"Discover Cloud ONTAP cluster $name", error)
  }

  override def createUser(email: String, firstName: String, lastName: String, role: String, error: Option[Throwable]): Future[String] = {
    val userData = Map(
      "email" -> email,
      "first name" -> firstName,
      "last name" -> lastName,
      "role type" -> role
    ) ++ mapConfigurationData

    // The email sits both in the data and in the action name, so it appears in the record key as
    // well as its value.
    sendActionDataToCognito(userData, s"Create user with email $email", error)
  }

  override def createReplication(sourceWorkingEnvType: String, sourceWorkingEnvironmentName: String, sourceWorkingEnvironmentId: String,
                                 destWorkingEnvType: String, destWorkingEnv: String, destWorkingEnvironmentId: String,
                                 sourceSvmName: String, sourceVolumeName: String, destVolumeName: String, error: Option[Throwable]): Future[String] = {
    val replicationData = Map(
      "source working environment type" -> sourceWorkingEnvType,
      "source working environment name" -> sourceWorkingEnvironmentName,
      "source working environment id" -> sourceWorkingEnvironmentId,
      "destination working environment type" -> destWorkingEnvType,
      "destination working environment name" -> destWorkingEnv,
      "destination working environment id" -> destWorkingEnvironmentId,
      "source SVM name" -> sourceSvmName,
      "source volume name" -> sourceVolumeName,
      "destination volume name" -> destVolumeName
    ) ++ mapConfigurationData

    sendActionDataToCognito(replicationData, s"Create replication from $sourceWorkingEnvironmentName of type " +
      s"$sourceWorkingEnvType to $destWorkingEnv of type $destWorkingEnvType destination volume name $destVolumeName", error)
  }

  override def changeCloudInstanceType(workingEnvironmentName: String, workingEnvironmentId: String, oldInstanceType: String,
                                       instanceType: String, licenseType: String, oldLicenseType: String,
                                       error: Option[Throwable]): Future[String] = {
    val changeInstanceDataMap = Map(
      "working environment name" -> workingEnvironmentName,
      "old instance type" -> oldInstanceType,
      "working environment id" -> workingEnvironmentId,
      "new instance type" -> instanceType,
      "new license type" -> licenseType,
      "old license type" -> oldLicenseType
    ) ++ mapConfigurationData

    sendActionDataToCognito(changeInstanceDataMap,
      s"Switch cloud instance $workingEnvironmentName type from $oldInstanceType to $instanceType and " +
      s"license from $oldLicenseType to $licenseType", error)
  }

  /**
   * This bypasses sendActionDataToCognito: nothing is logged, the key has no success or failure
   * suffix, and the returned future is whatever sendData yields rather than the timestamp.
   */
  override def updateCloudManagerVersion(currentVersion: String, upgradeToVersion: String, upgradeToBuild: String): Future[String] = {
    val currentTimeMillis = new DateTime().getMillis.toString

    val upadteCloudMangerVersionDataMap = Map(
      "current cloud manager version" -> currentVersion,
      "upgrade to version" -> upgradeToVersion,
      "upgrade to build" -> upgradeToBuild
    ) ++ mapConfigurationData

    awsCognitoProvider.sendData(Map(s"$currentTimeMillis - About to update Cloud Manager from version $currentVersion to " +
      s"$upgradeToVersion" -> convertActionData(upadteCloudMangerVersionDataMap)))
  }

  override def createVolume(volumeName: String, volumeSize: Capacity, snapshotPolicyName: String, exportPolicy: String,
                            shareName: String, workingEnvironmentId: String, error: Option[Throwable]): Future[String] = {
    val createVolumeDataMap = Map(
      "volume name" -> volumeName,
      "volume size" -> volumeSize.toString,
      "snapshot policy name" -> snapshotPolicyName,
      "export policy" -> exportPolicy,
      "share name" -> shareName,
      "working environment id" -> workingEnvironmentId
    ) ++ mapConfigurationData

    sendActionDataToCognito(createVolumeDataMap, s"Create volume $volumeName under working environment $workingEnvironmentId", error)
  }

  override def updateCloudOntap(credentials: ZapiCredentials, workingEnvironmentName: String, workingEnvironmentPublicId: String,
                                oldOntapVersion: String, error: Option[Throwable]): Future[String] = {
    val updateCloudOntapDataMap = Map(
      "working environment name" -> workingEnvironmentName,
      "working environment public Id" -> workingEnvironmentPublicId,
      "old cloud ontap version" -> oldOntapVersion
    ) ++ mapConfigurationData

    // The send waits for the ZAPI lookup; if the lookup failed, the map has no "ONTAP version",
    // and the message ends with "to " followed by an empty string.
    ontapVersionAndSystemInfoMap(credentials).flatMap { versionAndSysytemInfo =>
      // The ONTAP entries are on the right of ++, so they win over any action key with the same
      // name.
      sendActionDataToCognito(updateCloudOntapDataMap ++ versionAndSysytemInfo, s"Update Cloud ONTAP version of working environment $workingEnvironmentName " +
        s"from version $oldOntapVersion to ${versionAndSysytemInfo.getOrElse("ONTAP version", "")}", error)
    }
  }

  override def deleteReplication(destWorkingEnvId: String, destSvmName: String, destVolumeName: String, error: Option[Throwable]): Future[String] = {
    val replicationData = Map(
      "destination working environment id" -> destWorkingEnvId,
      "destination SVM name" -> destSvmName,
      "destination volume name" -> destVolumeName
    ) ++ mapConfigurationData

    sendActionDataToCognito(replicationData, s"Deleted replication from working environment $destWorkingEnvId " +
      s"destination volume name $destVolumeName", error)
  }

  /**
   * Called afresh for each record, so every record carries the config DAO's current values; an
   * exception here is thrown synchronously from the calling method before any Future is created.
   */
  private def mapConfigurationData(): Map[String, String] = {
    val configDao = makeConfigDao
    Map("company" -> configDao.company, "site" -> configDao.site, "system-id" -> configDao.systemId)
  }

  private def ontapVersionAndSystemInfoMap(credentials: ZapiCredentials): Future[Map[String, String]] = {
    // Both futures are created before the for-comprehension, so the two ZAPI requests are started
    // together rather than one after the other.
    val versionF = zapiClient.describeOntapFullVersion(credentials)
    val systemInfoF = zapiClient.describeSystemInfo(credentials)

    val ontapVersionDataMap = (for {
      version <- versionF
      systemInfo <- systemInfoF
    } yield{
      // systemInfo is serialised whole to JSON, so this value can be a long nested string; a
      // serialisation failure is caught by the recover below like any ZAPI failure.
      Map("ONTAP version" -> version.version, "ONTAP system info" -> JsonSupport.toJson(systemInfo))

    }).recover[Map[String, String]]{
      // ONTAP details are optional for the record, so any failure yields no extra data
      case e => Map()
    }
    ontapVersionDataMap
  }

  /**
   * Joins entries as "key = value" separated by ", "; e.g. Map("region" -> "x", "disk type" ->
   * "gp2") gives "region = x, disk type = gp2", and an empty map gives "". Map iteration keeps
   * insertion order only up to four entries, and the merged maps here are larger, so field order
   * in the string is not fixed.
   */
  private def convertActionData(actionRecords: Map[String, String]) = {
    actionRecords.map{
      case (key, value) =>
        key + " = " + value
    }.mkString(", ")
  }

  private def sendWorkingEnvironmentData(credentials: ZapiCredentials, workingEnvDataMap: Map[String, String],
                                         actionName: String, error: Option[Throwable]): Future[String] = {
    // A failed action skips the ZAPI lookup and records only the supplied map; a successful one
    // queries the cluster first.
    error match {
      case Some(e) =>
        sendActionDataToCognito(workingEnvDataMap, actionName, error)

      case None =>
        // Action data is on the right of ++, so it overrides any clashing ONTAP key; because the
        // lookup recovers to an empty map, the send is always reached.
        ontapVersionAndSystemInfoMap(credentials).map(_ ++ workingEnvDataMap)
          .flatMap(sendActionDataToCognito(_, actionName, error))
    }

  }

  private def sendActionDataToCognito(actionRecords: Map[String, String], action: String, error: Option[Throwable]): Future[String] = {
    // Logged before sending, so the log shows the attempt even if sendData later fails.
    logger.info(s"Record action $action with parameters - ${actionRecords.toString}, error - $error")
    // The same millisecond string forms the record key prefix and the Future's value, which lets
    // callers match their call to the stored entry; two records of the same action in the same
    // millisecond get equal keys.
    val currentTimeMillis = new DateTime().getMillis.toString
    val recordData = (to: Option[Throwable]) =>
      // E.g. Map("region" -> "x") with a cause whose message is "boom" gives "region = x, reason =
      // boom"; with None it gives "region = x, " with nothing after the separator, and a null
      // message prints as "reason = null".
      s"${convertActionData(actionRecords)}, ${to.fold("")(t => s"reason = ${t.getMessage}")}"

    // The key suffix is "failure" or "successfully" depending only on whether error is defined;
    // the record content differs only in the reason text.
    error match {
      case Some(e) =>
        awsCognitoProvider.sendData(Map(s"$currentTimeMillis - $action failure" ->
          recordData(error))).map(_ =>  currentTimeMillis)

      case None =>
        awsCognitoProvider.sendData(Map(s"$currentTimeMillis - $action successfully" ->
          recordData(None))).map(_ => currentTimeMillis)
    }

  }


}
