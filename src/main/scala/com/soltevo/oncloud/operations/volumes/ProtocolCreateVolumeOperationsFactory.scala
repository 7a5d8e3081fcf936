/*
 * Turns a storage request into protocol-specific volume-creation operations, choosing NFS or CIFS
 * by which protocol block the request carries. The factory method checks that exactly one block is
 * present. It converts that block with the companion apply of NfsProtocolInfo or CifsProtocolInfo
 * and wraps the result in the matching operations class. AccessControl and SpaceReserve hold
 * string constants for comparisons.
 */
package com.soltevo.oncloud.operations.volumes

import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations.{CreateCifsShareInfoRequest, ExportPolicyInfo}
import com.soltevo.oncloud.rest.storage.model.StorageRequest
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.zapi.Messages.VolumeSharePermissionType
import com.soltevo.oncloud.rest.validation.Validatable._

object ProtocolCreateVolumeOperationsFactory {

  def protocolCreateVolumeOperations(storageRequest: StorageRequest): ProtocolCreateVolumeOperations = {

    // extract the protocol from storage request parameters.  The protocol will determine the operations we will execute
    val nfsProtocolInfo = storageRequest.nfsProtocolInfo
    val cifsProtocolInfo = storageRequest.cifsProtocolInfo

    // validate the storage request - the request can contain either nfs protocol parameters or cifs protocol parameters
    // but not both, and not neither.
    if (nfsProtocolInfo.isDefined && cifsProtocolInfo.isDefined) {
      throw new BadRequestException("nfs protocol parameters and cifs protocol parameters were provided - only one of them should be provided")
    } else if (nfsProtocolInfo.isEmpty && cifsProtocolInfo.isEmpty) {
      throw new BadRequestException("no nfs protocol parameters nor cifs protocol parameters were provided")
    } else if (nfsProtocolInfo.isDefined) {
      new NfsCreateVolumeOperations(NfsProtocolInfo(nfsProtocolInfo.get))
    } else {
      new CifsCreateVolumeOperations(CifsProtocolInfo(cifsProtocolInfo.get))
    }
  }

  object AccessControl {
    final val none = "none"
    final val custom = "custom"
  }

  object SpaceReserve {
    final val none = "none"
    final val volume = "volume"
  }

  object NfsProtocolInfo {
    def apply(nfsProtocolInfoRequest: ExportPolicyInfo): NfsProtocolInfo = {
      // The IP list is joined into one comma-separated string, so Seq("a","b") becomes
      // Some("a,b"), which getAllowedIps splits back.
      NfsProtocolInfo(nfsProtocolInfoRequest.policyType, Option(nfsProtocolInfoRequest.ips.mkString(",")))
    }
  }

  case class NfsProtocolInfo(accessControl: String,
                             allowedIps: Option[String]) {

    def isCustom = accessControl == AccessControl.custom

    /**
     * Both known access-control values give the same name, e.g. svm "s1" and volume "v1" give
     * "export-s1-v1"; any other value is rejected as a bad request.
     */
    def getExportPolicyName(svmName: String, volumeName: String): String = {
      val policyName = s"export-$svmName-$volumeName"
      accessControl match {
        case AccessControl.none => policyName
        case AccessControl.custom => policyName
        case _ => throw new BadRequestException(s"Invalid export policy name $accessControl")
      }
    }

    def getAllowedIps: Set[String] = {
      // A missing value becomes an empty string, which splits to Set("") rather than an empty set.
      allowedIps.getOrElse("").split(",").toSet
    }
  }

  object CifsProtocolInfo {
    def apply(cifsProtocolInfoRequest: CreateCifsShareInfoRequest): CifsProtocolInfo = {
      // Share name and users pass through unchanged; the permission text is looked up by exact
      // name in VolumeSharePermissionType.
      CifsProtocolInfo(
        cifsProtocolInfoRequest.shareName,
        VolumeSharePermissionType.withName(cifsProtocolInfoRequest.accessControl.permission),
        cifsProtocolInfoRequest.accessControl.users
      )
    }
  }

  case class CifsProtocolInfo(shareName: String,
                              permission: VolumeSharePermissionType.VolumeSharePermissionType,
                              usersGroups: Seq[String])
}
