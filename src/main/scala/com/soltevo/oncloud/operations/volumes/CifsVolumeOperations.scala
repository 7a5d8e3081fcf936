/*
 * Creates and removes CIFS shares and their access entries around volume creation and deletion,
 * and reports the shares of each volume, all as chained futures of zapiClient calls. Creation
 * checks the CIFS configuration and the share name before any volume is made, then creates the
 * volume, the share and its access entries in that order. Deletion and reporting do nothing, or
 * return empty results, when the svm has no CIFS configuration.
 */
package com.soltevo.oncloud.operations.volumes

import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.operations.volumes.ProtocolCreateVolumeOperationsFactory.CifsProtocolInfo
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations.{CifsShareInfo, CifsShareUserPermissions}
import com.soltevo.oncloud.rest.storage.model.StorageRequest
import com.soltevo.oncloud.rest.validation.PatternValidators._
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.zapi.ZapiClient

import scala.collection.Seq
import scala.concurrent.Future

/**
 * Class for volume operations which is specific for protocol cifs.
 *
 */
trait CifsVolumeOperations extends ProtocolVolumeOperations

/**
 * Creates a volume with one CIFS share whose name, permission and user list all come from
 * cifsProtocolInfo.
 */
class CifsCreateVolumeOperations(val cifsProtocolInfo: CifsProtocolInfo) extends ProtocolCreateVolumeOperations with ZapiClient {

  override def createVolume(credentials: ZapiCredentials,
                            storageRequest: StorageRequest,
                            suitableAggregateName: String,
                            weName: String): Future[String] = {

    val users = cifsProtocolInfo.usersGroups

    logger.info(s"About to create volume ${storageRequest.volumeName} of type ${storageRequest.ontapVolumeType}" +
      s" and size ${storageRequest.capacity} on aggregate $suitableAggregateName")

    // Validation runs first, so a missing CIFS configuration or a taken share name fails the
    // future before any volume exists.
    validateShare(credentials, storageRequest, weName) flatMap { _ =>
      for {
        // andThen runs its block on success or failure but passes the volume creation result
        // through unchanged, so the deduplication call is neither awaited nor able to fail the
        // chain.
        createdVolumeNameF <- generalVolumeOperations.createVolumeAndAutoSize(credentials, storageRequest, suitableAggregateName) andThen {
          case _ =>
            if (storageRequest.prefs.deduplication)
            //failures of the sis configuration are ignored
              generalVolumeOperations.configureSis(credentials, storageRequest) recover { case _ => Success() }
            else
              Success()
        }

        _ = logger.info(s"Volume ${storageRequest.volumeName} of type ${storageRequest.ontapVolumeType}" +
          s" and size ${storageRequest.capacity} on aggregate $suitableAggregateName creation completed")

        // The share is created only after the volume exists, and the future yields the volume name
        // from the creation step.
        s <- createShareAndAcl(users, credentials, storageRequest)
      } yield createdVolumeNameF
    }
  }

  /**
   * Succeeds with FSuccess unless the configuration is absent or the share name is already on the
   * svm; for example, existing shares a and b with a requested share a fails with
   * BadRequestException.
   */
  private def validateShare(credentials: ZapiCredentials, storageRequest: StorageRequest, weName: String): Future[String] = {
    for {
      exists <- generalWorkingEnvironmentOperations.cifsConfigurationExists(credentials, storageRequest.svmName)
      shareInfoSeq <- {
        if (exists)
          zapiClient.describeShareVolumes(credentials, storageRequest.svmName)
        else Future.failed(new BadRequestException(s"Cifs configuration is not set for working environment $weName"))
      }
      result <-
      if (shareInfoSeq.isEmpty)
        FSuccess
      else if (shareInfoSeq.map(_.shareName).contains(cifsProtocolInfo.shareName))
        Future.failed(new BadRequestException(s"Share name ${cifsProtocolInfo.shareName} already exists"))
      else FSuccess
    } yield result
  }

  /**
   * Creates the share, grants the configured permission to each listed user, then removes the
   * Everyone entry unless Everyone was listed.
   */
  private def createShareAndAcl(users: Seq[String], credentials: ZapiCredentials, storageRequest: StorageRequest): Future[String] = {
    logger.info(s"About to create cifs share with name ${cifsProtocolInfo.shareName} on volume ${storageRequest.volumeName}")
    for {
      _ <- zapiClient.createCifsShare(credentials, CifsShare(storageRequest.volumeName, storageRequest.svmName, cifsProtocolInfo.shareName))

      // Reads the share's current entries so each user is modified if already present and created
      // otherwise.
      existsAccessControl <- zapiClient.describeShareVolumesAccessControl(credentials,
        CifsShareAccessControlRequest(storageRequest.svmName, cifsProtocolInfo.shareName)
      ) map { seq =>
        seq map(_.user)
      }

      // All users are handled concurrently, and each failure is swallowed, so one bad user name
      // never fails the volume creation.
      result <- Future.traverse(users) { user =>
          if (existsAccessControl.contains(user))
            zapiClient.modifyShareVolumeAccessControl(credentials,
              CifsShareAccessControlInfo(storageRequest.volumeName,
                storageRequest.svmName,
                cifsProtocolInfo.shareName,
                cifsProtocolInfo.permission,
                user)
            ) recover{case _ => Success()}
          else
            zapiClient.createShareVolumeAccessControl(credentials,
              CifsShareAccessControlInfo(storageRequest.volumeName,
                storageRequest.svmName,
                cifsProtocolInfo.shareName,
                cifsProtocolInfo.permission,
                user)
            ) recover{case _ => Success()}
      }
      // The match is exact and case-sensitive: users u1 and u2 lead to deleting the Everyone
      // entry, while a list holding Everyone keeps it.
      _ <- if(users.contains("Everyone")) FSuccess
      else {
        zapiClient.deleteShareVolumeAccessControl(credentials, CifsShareAccessControlInfo(
          storageRequest.volumeName, storageRequest.svmName, cifsProtocolInfo.shareName, VolumeSharePermissionType.full_control, "Everyone"))
      }
    } yield Success()
  }

}

class CifsDeleteVolumeOperations extends ProtocolDeleteVolumeOperations with ZapiClient {

  /**
   * Succeeds without any call when the svm has no CIFS configuration.
   */
  override def deleteVolumeProtocolData(credentials: ZapiCredentials, svmName: String, weName: String, volumeName: String): Future[String] = {
    generalWorkingEnvironmentOperations.cifsConfigurationExists(credentials, svmName) flatMap { exists =>
      if (exists)
        deleteShare(credentials, svmName, volumeName)
      else
        FSuccess[String]()
    }
  }

  private def deleteShare(clusterCredentials: ZapiCredentials, svmName: String, volumeName: String): Future[String] = {
    for {
      volumeCifsShares <- zapiClient.describeShareVolumesWithFilter(clusterCredentials, svmName, Some(volumeName))
      // Deletes every share on the volume concurrently, and any single failed delete fails the
      // returned future.
      volumeShares <- Future.traverse(volumeCifsShares)(
        shareVolume => zapiClient.deleteShareVolume(clusterCredentials,
          CifsShare(volumeName, svmName, shareVolume.shareName))
      )
    } yield Success()
  }

}

class CifsVolumeAdditionalOperations extends ProtocolVolumeOperations with ZapiClient {

  /**
   * Returns an empty sequence instead of failing when CIFS is not configured.
   */
  def svmShares(credentials: ZapiCredentials, svmName: String, weName: String): Future[Seq[CifsShare]] = {
    generalWorkingEnvironmentOperations.cifsConfigurationExists(credentials, svmName) flatMap { exists =>
      if (exists)
        zapiClient.describeShareVolumes(credentials, svmName)
      else
        Future.successful(Seq.empty)
    }
  }

  /**
   * Builds a map from volume name to its shares, with each share's users grouped by permission; a
   * share with no access entries gets an empty permission list.
   */
  private def mergeShareInfo(svmCifsShares: Seq[CifsShare], accessControl: Seq[CifsShareAccessControlResponse]): Map[String, Seq[CifsShareInfo]] = {
    //Merge seq cifs (volume and share) with seq cifs (share and acl)

    val volumeSharesMap = svmCifsShares.groupBy(_.volumeName).mapValues(_.map(_.shareName))

    //Aggregate share_access_control seq
    val shareAccessControlMap = accessControl.groupBy(_.shareName).mapValues { data =>
      // For entries (s1, full, u1), (s1, full, u2) and (s1, read, u3), this gives full with u1 and
      // u2 and read with u3.
      val permissionUsers = data.groupBy(_.permission).mapValues(_.map(_.user)) map {
        case (permission, users) => CifsShareUserPermissions(unpimpCifsPermission(permission.toString), users)
      } toSeq

      // head is safe because groupBy never produces an empty group.
      CifsShareInfo(data.head.shareName, permissionUsers)
    }

    volumeSharesMap map { case (volumeName, shareNames) =>
      volumeName -> shareNames.map(shareName => shareAccessControlMap.getOrElse(shareName, CifsShareInfo(shareName, Seq.empty)))
    }
  }

  /**
   * Both listings are fetched one after the other, and each becomes empty when the configuration
   * check fails, giving an empty map.
   */
  def allShareInfo(credentials: ZapiCredentials, svmName: String, weName: String): Future[Map[String, Seq[CifsShareInfo]]] = {
    for {
      cifsConfigurationExists <- generalWorkingEnvironmentOperations.cifsConfigurationExists(credentials, svmName)

      cifsShares <- {
        if (cifsConfigurationExists)
          svmShares(credentials, svmName, weName)
        else
          Future.successful(Seq.empty)
      }

      accessControl <- {
        if (cifsConfigurationExists)
          zapiClient.describeSvmShareAccessControl(credentials, svmName)
        else
          Future.successful(Seq.empty)
      }

    } yield {
      mergeShareInfo(cifsShares, accessControl)
    }
  }
}
