/*
 * Volume work on a cluster through ZAPI, shared by the cloud (VSA) and on-premises working
 * environments: listing volumes with their export policies and shares, validating and carrying out
 * create, clone, move, modify and delete. The companion holds the request parts the REST models
 * share (export policy and CIFS share info) and the capacity errors a volume request can end with.
 *
 * Updates an existing volume's export policy, CIFS share access list and snapshot policy through
 * ZAPI calls, each method returning a Future. VolumeUpdater drives the flow: it looks up the
 * volume, lets ExportPolicyUpdater rewrite the volume's custom export policy (named
 * export-<svm>-<volume>), sends the volume modification with the resulting policy name, and then
 * lets ShareAccessControlUpdater bring the share's access list in line with the request. The steps
 * are chained one after another, so a failure in any of them stops the steps after it.
 */
package com.soltevo.oncloud.operations.volumes

import com.soltevo.oncloud.common.SuperCool._
import com.soltevo.oncloud.common.audit.model.AddAuditGroupRecordRequest
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.common.audit.model.AuditActionStatus._
import com.soltevo.oncloud.common.audit.model._
import com.soltevo.oncloud.facade.AuditGroupFacade
import com.soltevo.oncloud.facade.AuditGroupFacadeImpl
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations._
import com.soltevo.oncloud.rest.validation.PatternValidators.VolumeName
import com.soltevo.oncloud.capacity.CapacityConstants
import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.storage.{Capacity, CapacityUnits}
import com.soltevo.oncloud.common.utils.VolumeUtils
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.common.ZapiAccess
import com.soltevo.oncloud.operations.volumes.strategies.AggregateFlowDelegator
import com.soltevo.oncloud.rest.CaptainValidator.ValidationResult
import com.soltevo.oncloud.rest.aggregate.model.AggregateResponse
import com.soltevo.oncloud.rest.common.model.{Capacity => RestCapacity}
import com.soltevo.oncloud.rest.validation.Patterns
import com.soltevo.oncloud.rest.volume.model.{VolumeCloneRequest, VolumeResponse}
import com.soltevo.oncloud.rest.vsa.{VolumeModifyRequest, VolumeMoveRequest}
import com.soltevo.oncloud.rest.storage.model.StorageRequest
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}
import com.soltevo.oncloud.zapi.ZapiOperations._
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.zapi.ZapiClient
import com.twitter.util.NonFatal

import scala.concurrent.Future

class ExportPolicyUpdater(credentials: ZapiCredentials, svmName: String, volumeName: VolumeName)
  extends ZapiClient
    with Loggable {

  /**
   * Deletes the previous policy only if it is this volume's own custom policy and is not the
   * policy being applied now; a missing exportPolicy is compared as the empty string, so the
   * custom policy is then deleted.
   */
  def deleteIfCustomPolicy(previousPolicyName: String, exportPolicy: Option[String]): Future[String] = {
    if (previousPolicyName == s"export-$svmName-$volumeName" && previousPolicyName != exportPolicy.getOrElse("")) {
      zapiClient.deleteExportPolicy(credentials, DeleteExportPolicyRequest(svmName, previousPolicyName))
    } else {
      FSuccess()
    }
  }

  /**
   * Lazy, so the facade is built on first use, which is when an audit record is written for the
   * default root policy.
   */
  implicit lazy val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl

  /**
   * Sends one create-rule request per IP, all started together; the result fails if any single
   * request fails, and an empty list yields an empty result.
   */
  def addRules(customPolicyName: String, ips: Seq[String]): Future[Seq[String]] = {
    val requests = ips.map(ip => CreateExportRuleRequest(svmName, customPolicyName, ip))
    Future.traverse(requests)(r => zapiClient.createExportRule(credentials, r))
  }

  /**
   * Lists every export rule on the SVM, keeps those of the given policy and deletes each by its
   * 1-based position in that filtered list (three rules give indices 1, 2 and 3). It returns the
   * IPs of the removed rules, which the custom-policy path uses to restore them if the update
   * fails.
   */
  def deleteRules(customPolicyName: String): Future[Seq[String]] = {
    zapiClient.describeExportRules(credentials, Some(svmName))
      .map(_.filter(_.exportPolicyName == customPolicyName).zipWithIndex)
      .flatMap { rules =>
        Future
          .traverse(rules)(r => zapiClient.deleteExportRule(credentials, DeleteExportRuleRequest(svmName, customPolicyName, r._2 + 1)))
          .map(_ => rules.map(_._1.ip))
      }
  }

  /**
   * Update the volume's custom export policy according to the requested policy info
   *
   * @param exportPolicyInfo Requested export policy info
   * @param previousPolicy   Name of the export policy the volume had before
   * @return Updated export policy name
   */
  def updatedExportPolicy(exportPolicyInfo: NamedExportPolicyInfo, previousPolicy: String): Future[String] = {

    // IPs missing from the SVM root volume's policy are added there; the "default" policy is left
    // untouched and an audit record is written for each IP instead
    def addRulesToRootPolicy(requestIps: Seq[String]) = {
      // Fails with BadRequestException when the SVM has no root volume; the throw happens inside
      // map, so it surfaces as a failed Future.
      for {

        rootVolumeExportPolicy <- {
          zapiClient.describeSvmVolumes(credentials, svmName)
            .map(volumes => volumes.find(_.isVserverRoot))
            .map { svmRootVolumeOpt =>
              val rootVolumeExportPolicy = svmRootVolumeOpt.fold(throw new BadRequestException(s"Could not find root volume for svm $svmName"))(_.exportPolicy)
              (svmRootVolumeOpt, rootVolumeExportPolicy)
            }
            .map(_._2)
        }

        rootRules <- {
          zapiClient.describeExportRules(credentials, Some(svmName)).map(_.filter(_.exportPolicyName == rootVolumeExportPolicy))
        }

        _ <- {

          // Only IPs not already matched by a root-policy rule are handled, so repeating the same
          // request adds nothing twice.
          val ipsToAdd = requestIps.filterNot(rootRules.map(_.ip).contains(_))

          // The default policy is never changed here; instead one Failed audit record per missing
          // IP tells the user that the rule must be added by hand.
          if (rootVolumeExportPolicy == "default") {
            Future.successful(ipsToAdd.map { ip =>
              auditGroupFacade.addRecord(AddAuditGroupRecordRequest(requestContext.requestId, actionName = "Root Export Rule Skipped", status = Failed, errorMessage = Option(s"Addition of export rule to the default policy with client match $ip is required by the user")))
            })
          }
          else {
            addRules(rootVolumeExportPolicy, ipsToAdd)
          }
        }
      }
        yield com.soltevo.oncloud.futures.Success()
    }

    // When the policy already exists its rules are cleared rather than returned. Both branches map
    // to an empty Seq, so no previous IPs come back through this path.
    def createExportPolicyIfNotExists(policyName: String) = {
      zapiClient.describeExportPolicies(credentials)
        .map(policies => policies.find(p => p.name == policyName && p.svmName == svmName))
        .flatMap { svmCustomPolicyOpt =>
          (if (svmCustomPolicyOpt.isEmpty) {
            zapiClient.createExportPolicy(credentials, CreateExportPolicyRequest(svmName, policyName))
          } else {
            deleteRules(policyName)
          })
            .map(_ => Seq())
        }
    }

    // The same name that deleteIfCustomPolicy checks, so both agree on which policy belongs to
    // this volume.
    val customPolicyName = s"export-$svmName-$volumeName"
    // For "none" the custom policy is kept but left with no rules. For "custom" it is rebuilt from
    // the requested IPs. Either way the custom policy name is the result.
    ExportPolicyType._withName(exportPolicyInfo.policyType) match {
      case ExportPolicyType.none =>
        (previousPolicy match {
          // The volume already uses its custom policy, so its rules are cleared and their IPs
          // returned as oldIPs.
          case x if x == customPolicyName =>
            deleteRules(customPolicyName)
          case _ =>
            // Any other previous policy means the custom policy may not exist yet; oldIPs is then
            // empty.
            createExportPolicyIfNotExists(customPolicyName)
        }).map(_ => customPolicyName)

      case ExportPolicyType.custom =>
        (previousPolicy match {
          case x if x == customPolicyName =>
            deleteRules(customPolicyName)
          case _ =>
            createExportPolicyIfNotExists(customPolicyName)
        })
          .flatMap {
            // oldIPs is non-empty only when the volume already used its custom policy; those IPs
            // are what gets restored on failure.
            oldIPs =>
              addRules(customPolicyName, exportPolicyInfo.ips)
                .flatMap(_ => addRulesToRootPolicy(exportPolicyInfo.ips).map(_ => com.soltevo.oncloud.futures.Success()))
                // On failure the previous rules are restored before the error is propagated
                .recoverWith {
                  // Rollback clears whatever was partly added, re-adds the old IPs to the custom
                  // and root policies when there were any, and then rethrows the original error,
                  // so the caller still sees a failure.
                  case NonFatal(e) =>
                    deleteRules(customPolicyName)
                      .flatMap { _ =>
                        (if (oldIPs.isEmpty) {
                          FSuccess()
                        }
                        else {
                          addRules(customPolicyName, oldIPs)
                            .flatMap(_ => addRulesToRootPolicy(oldIPs).map(_ => com.soltevo.oncloud.futures.Success()))
                        })
                          .map(_ => throw e)
                      }
                }
                .map(_ => customPolicyName)
          }
    }
  }
}

class ShareAccessControlUpdater(credentials: ZapiCredentials, svmName: String, volumeName: VolumeName)
  extends ZapiClient
    with Loggable {

  /**
   * Parses the requested permission, reads the users currently on the share, then adds, modifies
   * and removes user entries in that order, so each step starts after the previous one succeeds.
   * All users get the single permission taken from the first access-control entry.
   */
  def updateACLs(shareInfo: CifsShareInfo): Future[String] = {

    // Requested users not yet on the share are created with the permission.
    def addUserAcls(currentUsers: Seq[String], permission: VolumeSharePermissionType.Value) = {
      logger.info(s"Adding users: ${shareInfo.allUsers.filterNot(currentUsers.contains)} to permission $permission")
      Future
        .traverse(shareInfo.allUsers.filterNot(currentUsers.contains)) {
          user =>
            zapiClient.createShareVolumeAccessControl(
              credentials,
              CifsShareAccessControlInfo(volumeName, svmName, shareName = shareInfo.shareName, permission = permission, user = user))
              .recover {
                // A user or group the SVM cannot resolve is reported as ResourceNotFoundException
                // naming that user; other errors pass through unchanged.
                case e: SimplicatorException if e.message.contains("Failed to resolve the security identifier") =>
                  throw new ResourceNotFoundException(s"Could not update access control. The user or group '$user' could not be found")
              }
        }
    }

    // Users both present and requested are set to the permission, so a changed permission is
    // applied to existing entries.
    def modifyUserAcls(currentUsers: Seq[String], permission: VolumeSharePermissionType.Value) = {
      logger.info(s"Modifying users: ${currentUsers.intersect(shareInfo.allUsers)} with permission $permission")
      Future
        .traverse(currentUsers.intersect(shareInfo.allUsers)) {
          user =>
            zapiClient.modifyShareVolumeAccessControl(
              credentials,
              CifsShareAccessControlInfo(volumeName, svmName, shareName = shareInfo.shareName, permission = permission, user = user))
        }
    }

    // Users present on the share but absent from the request are deleted.
    def removeUserAcls(currentUsers: Seq[String], permission: VolumeSharePermissionType.Value) = {
      logger.info(s"Removing users: ${currentUsers.filterNot(shareInfo.allUsers.contains)} from permission $permission")
      Future
        .traverse(currentUsers.filterNot(shareInfo.allUsers.contains)) {
          user =>
            zapiClient.deleteShareVolumeAccessControl(
              credentials,
              CifsShareAccessControlInfo(volumeName, svmName, shareName = shareInfo.shareName, permission = permission, user = user))
        }
    }

    Future.tryInFuture {
      // withName throws NoSuchElementException for an unknown permission name; tryInFuture turns
      // it into a failed Future so recoverWith below can map it.
      VolumeSharePermissionType.withName(shareInfo.accessControlList.head.permission)
    }
      .flatMap { permission =>
        zapiClient.describeShareVolumesAccessControl(credentials, CifsShareAccessControlRequest(svmName, shareInfo.shareName))
          .map(_.map(_.user))
          .flatMap { currentUsers =>
            addUserAcls(currentUsers, permission)
              .flatMap(_ => modifyUserAcls(currentUsers, permission))
              .flatMap(_ => removeUserAcls(currentUsers, permission))
              .map(_ => com.soltevo.oncloud.futures.Success())
          }
      }
      .recoverWith {
        // Any NoSuchElementException from the whole chain is reported as an invalid permission
        // with BadRequestException.
        case e: NoSuchElementException =>
          logger.error(s"Invalid permission ${shareInfo.accessControlList.head.permission}", e)
          throw new BadRequestException(s"Invalid permission ${shareInfo.accessControlList.head.permission} for volume $volumeName")
      }
  }

}

class VolumeUpdater(credentials: ZapiCredentials, svmName: String, volumeName: VolumeName)
  extends ZapiClient
    with Loggable {

  /**
   * Both helpers share this updater's credentials, SVM and volume name, so they act on the same
   * volume.
   */
  val exportPolicyUpdater = new ExportPolicyUpdater(credentials, svmName, volumeName)
  val aclModifier = new ShareAccessControlUpdater(credentials, svmName, volumeName)

  /**
   * Modify an existing volume, including snapshot policy, export policy and share access control properties
   *
   * @param snapshotPolicyName Name of snapshot policy
   * @param shareInfo          Share access control info
   * @param exportPolicyInfo   Export policy info
   * @return Result of the volume modification
   */
  def modifyVolume(snapshotPolicyName: Option[String] = None,
                   shareInfo: Option[CifsShareInfo] = None,
                   exportPolicyInfo: Option[NamedExportPolicyInfo]): Future[String] = {

    // Feeds the volume's current export policy to ExportPolicyUpdater so it can tell whether the
    // custom policy is already in use.
    def modifiedExportPolicy(previousPolicy: String) = {
      FutureOpt(exportPolicyInfo)
        .flatMap(policyInfo => FutureOpt(exportPolicyUpdater.updatedExportPolicy(policyInfo, previousPolicy)))
    }

    def modifiedAccessControl() = {
      FutureOpt(shareInfo)
        .flatMap(info => FutureOpt(aclModifier.updateACLs(info)))
    }

    def volumeInfo = {
      // Future.filter fails with NoSuchElementException when no volume matches; that failure is
      // turned into a not-found BadRequestException below.
      zapiClient.describeSvmVolumesWithFilter(credentials, svmName, Some(volumeName))
        .filter(_.nonEmpty)
        .map(_.head)
    }

    val modifiedVolumeName = for {
      volume <- volumeInfo

      previousExportPolicy = volume.exportPolicy

      // The export policy is settled before the volume request, because that request carries the
      // resulting policy name.
      exportPolicy <- modifiedExportPolicy(previousExportPolicy).future

      result <- zapiClient.modifyVolume(
        credentials,
        ModifyVolumeRequest(svmName, volumeName, snapshotPolicyName, exportPolicy))

      // Share access is updated only after the volume modification succeeds, and its result is
      // discarded; the yield returns the modifyVolume result.
      _ <- modifiedAccessControl().future
    }
      yield result

    modifiedVolumeName
      .recoverWith {
        // Any NoSuchElementException raised in the chain, including ones from later steps, is
        // reported as the volume not being found in the SVM.
        case e: NoSuchElementException =>
          logger.error(s"Volume $volumeName was not found in SVM $svmName")
          throw new BadRequestException(s"Volume $volumeName was not found in SVM $svmName")
      }
  }
}

object GeneralVolumeOperations {

  /**
   * One shared, already completed validation result that reports the working environment as ON,
   * for callers that expect a Future.
   */
  val weStatusOnFuture = Future.successful(new ValidationResult(WorkingEnvironmentStatus.ON, None))

  /**
   * NFS access of a new volume: policyType "none" (no client) or "custom" (the listed IPs or CIDR
   * blocks).
   */
  @ApiModel(value = "Export Policy Info")
  case class ExportPolicyInfo(@(ApiModelProperty @field)(value = "Policy type", allowableValues = "none, custom") policyType: String,
                              @(ApiModelProperty @field)(value = "IPs or CIDR blocks") ips: Seq[String])

  /**
   * NFS access of an existing volume, with the name of the export policy that carries it.
   */
  @ApiModel(value = "Named Export Policy Info")
  case class NamedExportPolicyInfo(@(ApiModelProperty @field)(value = "Export policy name") name: Option[String],
                                   @(ApiModelProperty @field)(value = "Policy type", allowableValues = "none, custom") policyType: String,
                                   @(ApiModelProperty @field)(value = "IPs or CIDR blocks") ips: Seq[String])

  @ApiModel(value = "CIFS Share User Permissions")
  case class CifsShareUserPermissions(@(ApiModelProperty @field)(value = "Permission", allowableValues = "full_control, read, change, no_access") permission: String,
                                      @(ApiModelProperty @field)(value = "Users or groups") users: Seq[String])

  @ApiModel(value = "Create CIFS Share Info Request")
  case class CreateCifsShareInfoRequest(@(ApiModelProperty @field)(value = "Share name") shareName: String,
                                        @(ApiModelProperty @field)(value = "Access control") accessControl: CifsShareUserPermissions)

  @ApiModel(value = "CIFS Share Info")
  case class CifsShareInfo(@(ApiModelProperty @field)(value = "Share name") shareName: String,
                           @(ApiModelProperty @field)(value = "Access control list") accessControlList: Seq[CifsShareUserPermissions]) {
    def allUsers: Seq[String] = accessControlList.flatMap(_.users)
  }

  /**
   * Why a volume's capacity cannot be provided; each is a bad request that names the limit it hit
   * and, where it could be worked out, the largest volume that would still fit (maxVolumeSize).
   */
  case class MaxVsaCapacityExceeded(maxCapacityLimit: Capacity, maxVolumeSize: Option[Capacity])
    extends BadRequestException(s"The capacity limit of the license, ${maxCapacityLimit.prettifyUpToGB}, would be exceeded${maxVolumeSizeText(maxVolumeSize)}")

  case class InstanceDiskLimitExceeded(disksNeeded: Int, maxDisksPerInstance: Int, maxVolumeSize: Option[Capacity])
    extends BadRequestException(s"$disksNeeded more disks are needed, which exceeds the instance disk limit of $maxDisksPerInstance${maxVolumeSizeText(maxVolumeSize)}")

  case class RequestedCapacityExceeded(requestedCapacity: Capacity, maxVolumeSize: Option[Capacity])
    extends BadRequestException(s"Requested capacity of ${requestedCapacity.prettifyUpToGB} cannot be provided${maxVolumeSizeText(maxVolumeSize)}")

  case class ApprovedDisksDoNotSuffice(approvedDisks: Int, disksNeeded: Int)
    extends BadRequestException(s"The $approvedDisks approved disks do not suffice for the requested volume, $disksNeeded are needed")

  case class ApprovedAggregateCannotBeUsed(aggregateName: String, requestedCapacity: Capacity)
    extends BadRequestException(s"Aggregate $aggregateName cannot be used for the requested capacity of ${requestedCapacity.prettifyUpToGB}")

  case class AggregateCannotBeUsedNotEnoughCapacity(aggregateName: String, requestedCapacity: Capacity, maxVolumeSize: Option[Capacity])
    extends BadRequestException(s"Aggregate $aggregateName cannot accommodate the requested capacity of ${requestedCapacity.prettifyUpToGB}${maxVolumeSizeText(maxVolumeSize)}")

  case class NonExistentAggregateCannotBeUsed(aggregateName: String, requestedCapacity: Capacity)
    extends BadRequestException(s"Aggregate $aggregateName does not exist")

  case class NotOnlineAggregateCannotBeUsed(aggregateName: String, requestedCapacity: Capacity)
    extends BadRequestException(s"Aggregate $aggregateName is not online")

  case class NoSuitableAggregateProviderVolumeType(aggregateName: String, aggregateProviderVolumeType: String, requiredProviderVolumeType: String)
    extends BadRequestException(s"Aggregate $aggregateName has provider volume type '$aggregateProviderVolumeType', not the required '$requiredProviderVolumeType'")

  private def maxVolumeSizeText(maxVolumeSize: Option[Capacity]) =
    maxVolumeSize.fold("")(size => s". Maximum volume size allowed is ${size.prettifyUpToGB}")
}

/**
 * The volume operations every cluster supports; VsaVolumeOperations and OnPremVolumeOperations add
 * what is particular to their kind of working environment.
 */
class GeneralVolumeOperations extends ZapiClient with Loggable {

  lazy val configDao = new ConfigDao(actorSystem)
  lazy val cifsVolumeAdditionalOperations = new CifsVolumeAdditionalOperations
  lazy val aggregateFlowDelegator = new AggregateFlowDelegator

  def volumes(credentials: ZapiCredentials, svmName: String): Future[Seq[Volume]] =
    zapiClient.volumes(credentials, svmName)

  def volume(credentials: ZapiCredentials, svmName: String, volumeName: String): Future[Option[Volume]] =
    zapiClient.volume(credentials, svmName, Some(volumeName))

  def volumeSnapshots(credentials: ZapiCredentials, request: SnapshotRequest): Future[Seq[SnapshotResponse]] =
    zapiClient.describeSnapshots(credentials, request)

  def convertVolumeCapacity(volume: Volume): Volume = VolumeUtils.convertVolumeCapacities(volume, CapacityUnits.GB)

  def allAggregates(we: VsaWorkingEnvironment): Future[Seq[AggregateResponse]] = aggregateFlowDelegator.aggregatesFlow(we)

  /**
   * The disk type of the provider volumes under the volume's aggregate; None when the aggregate
   * or its provider volumes are not found.
   */
  def volumeProviderType(volume: Volume, we: VsaWorkingEnvironment): Future[Option[String]] =
    allAggregates(we).map(_.find(_.name == volume.aggregateName).flatMap(_.providerVolumes.headOption).map(_.diskType))

  /**
   * The volumes of the working environment's main SVM (all data SVMs on premises) with their NFS
   * access, CIFS shares, clones and, on a cloud working environment, the disk type under them.
   * Temporary volumes are left out.
   */
  def allVolumes(we: ZapiAccess): Future[Seq[VolumeResponse]] = {
    val credentials = we.zapiCredentials
    val providerTypesF: Future[Map[String, String]] = we match {
      case vsa: VsaWorkingEnvironment =>
        allAggregates(vsa).map(_.flatMap(aggregate => aggregate.providerVolumes.headOption.map(aggregate.name -> _.diskType)).toMap)
      case _ => Future.successful(Map.empty)
    }
    for {
      svmName <- zapiClient.mainSvmName(credentials)
      allVolumes <- volumes(credentials, svmName)
      volumes = allVolumes.filter(_.volumeType != VolumeType.tmp)
      exportRules <- zapiClient.describeExportRules(credentials, None)
      lifs <- zapiClient.describeLifs(credentials)
      sharesBySvm <- Future.traverse(volumes.map(_.svmName).distinct) { svm =>
        cifsVolumeAdditionalOperations.allShareInfo(credentials, svm, we.name).map(svm -> _)
      }.map(_.toMap)
      providerTypes <- providerTypesF
    } yield volumes.map { volume =>
      val ips = exportRules.filter(rule => rule.exportPolicyName == volume.exportPolicy && rule.svmName == volume.svmName).map(_.ip)
      val nfsLif = lifs.find(lif => lif.svmName == volume.svmName && lif.role == LifRole.data && lif.dataProtocols.contains("nfs"))
      VolumeResponse(
        name = volume.name,
        svmName = volume.svmName,
        aggregateName = volume.aggregateName,
        size = volume.sizeTotal,
        usedSize = volume.usedSize,
        thinProvisioning = volume.thinProvisioning,
        compressionSpaceSaved = volume.compressionSpaceSaved,
        deduplicationSpaceSaved = volume.deduplicationSpaceSaved,
        snapshotPolicy = volume.snapshotPolicy,
        exportPolicyInfo = NamedExportPolicyInfo(Some(volume.exportPolicy), if (ips.isEmpty) "none" else "custom", ips),
        shareInfo = sharesBySvm.getOrElse(volume.svmName, Map.empty).getOrElse(volume.name, Seq.empty),
        mountPoint = for (path <- volume.junctionPath; lif <- nfsLif) yield s"${lif.address}:$path",
        parentVolumeName = volume.parentVolumeName,
        cloneNames = allVolumes.filter(_.parentVolumeName == volume.name).map(_.name),
        state = volume.state.toString,
        rootVolume = volume.isVserverRoot,
        providerVolumeType = providerTypes.get(volume.aggregateName))
    }
  }

  /**
   * Each IP of a custom policy must be an IP address or a CIDR block; "none" takes no IPs.
   */
  def validateExportPolicyInformation(exportPolicyInfo: Option[ExportPolicyInfo]): Future[String] = Future.tryInFuture {
    exportPolicyInfo.foreach { info =>
      ExportPolicyType._withName(info.policyType) match {
        case ExportPolicyType.custom =>
          if (info.ips.isEmpty) throw new BadRequestException("A custom export policy needs at least one IP address or CIDR block")
          info.ips.map(_.trim).filterNot(ip => Patterns.ipAddress.regex.pattern.matcher(ip).matches || Patterns.cidr.regex.pattern.matcher(ip).matches).foreach { ip =>
            throw new BadRequestException(s"Invalid IP address or CIDR block '$ip' in export policy")
          }
        case _ =>
      }
    }
    com.soltevo.oncloud.futures.Success()
  } { e => if (e.isInstanceOf[NoSuchElementException]) new BadRequestException(s"Invalid export policy type ${exportPolicyInfo.map(_.policyType).getOrElse("")}") else e }

  /**
   * Checks, in order: the working environment's status, the NFS access, the SVM, the volume name
   * (unless its uniqueness is not asked for), the snapshot policy, and that the disks to add fit
   * in one aggregate.
   */
  def validateVolumeCreation(weId: String,
                             credentials: ZapiCredentials,
                             svmName: String,
                             volumeName: String,
                             weStatusFuture: Future[ValidationResult],
                             exportPolicyInfo: Option[ExportPolicyInfo],
                             snapshotPolicyName: Option[String],
                             maxNewDisks: Int = 0,
                             verifyNameUniqueness: Boolean = true): Future[String] = {
    logger.info(s"Validating creation of volume $volumeName in SVM $svmName of working environment $weId")
    for {
      _ <- weStatusFuture
      _ <- validateExportPolicyInformation(exportPolicyInfo)
      svms <- zapiClient.describeSvms(credentials)
      _ = if (!svms.exists(_.svmName == svmName)) throw new BadRequestException(s"SVM $svmName does not exist")
      existing <- if (verifyNameUniqueness) volume(credentials, svmName, volumeName) else Future.successful(None)
      _ = existing.foreach(_ => throw new BadRequestException(s"Volume $volumeName already exists in SVM $svmName"))
      policies <- snapshotPolicyName.fold(Future.successful(Seq.empty[SnapshotPolicyResponse]))(_ => zapiClient.describeSnapshotPolicies(credentials))
      _ = snapshotPolicyName.filterNot(name => policies.exists(_.name == name)).foreach { name =>
        throw new BadRequestException(s"Snapshot policy $name does not exist")
      }
      _ = if (maxNewDisks > CapacityConstants.maxDisksPerAggregate)
        throw new BadRequestException(s"No more than ${CapacityConstants.maxDisksPerAggregate} disks can be added to an aggregate")
    } yield com.soltevo.oncloud.futures.Success()
  }

  /**
   * Creates the volume with the NFS export policy or the CIFS share its request asks for.
   */
  def createVolume(credentials: ZapiCredentials, storageRequest: StorageRequest, suitableAggregateName: String, weName: String): Future[String] =
    ProtocolCreateVolumeOperationsFactory.protocolCreateVolumeOperations(storageRequest).createVolume(credentials, storageRequest, suitableAggregateName, weName)

  /**
   * Creates the volume on the aggregate and lets it grow by itself by the configured percentage
   * of its size. A data-protection volume gets no junction path; the others are mounted at
   * /<volume name>. NFS volumes get their own export policy (export-<svm>-<volume>).
   * Yields the volume name.
   */
  def createVolumeAndAutoSize(credentials: ZapiCredentials, storageRequest: StorageRequest, aggregateName: String): Future[String] = {
    import storageRequest._
    val exportPolicy = nfsProtocolInfo.map(_ => s"export-$svmName-$volumeName")
    val request = CreateVolumeRequest(
      volumeName = volumeName,
      svmName = svmName,
      aggregateName = aggregateName,
      size = capacity,
      volumeType = ontapVolumeType,
      thinProvisioning = enableThinProvisioning,
      snapshotPolicy = Option(snapshotPolicy).getOrElse("default"),
      exportPolicy = exportPolicy,
      securityStyle = securityStyle,
      languageCode = languageCode,
      junctionPath = if (ontapVolumeType == VolumeType.dp) None else Some(s"/$volumeName"))
    for {
      _ <- zapiClient.createVolume(credentials, request)
      growPercentage <- configDao.getInt(ConfigPaths.MAX_VOL_GROW_SIZE_PERCENTAGE)
      _ <- zapiClient.setVolumeAutosize(credentials, VolumeAutosizeRequest(volumeName, svmName, capacity * (1 + growPercentage / 100.0)))
    } yield volumeName
  }

  /**
   * Switches on deduplication, and compression when the request asks for it.
   */
  def configureSis(credentials: ZapiCredentials, storageRequest: StorageRequest): Future[String] =
    zapiClient.setVolumeEfficiency(credentials,
      VolumeEfficiencyRequest(storageRequest.volumeName, storageRequest.svmName, deduplication = true, compression = Option(storageRequest.prefs).exists(_.enableCompression)))

  private def existingVolume(credentials: ZapiCredentials, svmName: String, volumeName: String): Future[Volume] =
    volume(credentials, svmName, volumeName).map(_.getOrElse(throw new ResourceNotFoundException(s"Volume $volumeName was not found in SVM $svmName")))

  /**
   * The parent must exist and the new name must be free. Yields the parent volume. The clone is
   * made from the parent's current state (the cluster API takes no parent snapshot).
   */
  def cloneValidation(credentials: ZapiCredentials, svmName: String, parentVolumeName: String, newVolumeName: String, weStatusFuture: Future[ValidationResult]): Future[Volume] =
    for {
      _ <- weStatusFuture
      parent <- existingVolume(credentials, svmName, parentVolumeName)
      existing <- volume(credentials, svmName, newVolumeName)
    } yield {
      existing.foreach(_ => throw new BadRequestException(s"Volume $newVolumeName already exists in SVM $svmName"))
      parent
    }

  def cloneAction(credentials: ZapiCredentials, parentVolume: Volume, request: VolumeCloneRequest): Future[String] =
    zapiClient.cloneVolume(credentials, CloneVolumeRequest(parentVolume.name, request.newVolumeName, parentVolume.svmName))

  /**
   * The root volume of an SVM and a volume that has clones cannot be deleted. Yields the volume.
   */
  def deleteValidation(credentials: ZapiCredentials, svmName: String, volumeName: String, weStatusFuture: Future[ValidationResult]): Future[Volume] =
    for {
      _ <- weStatusFuture
      volume <- existingVolume(credentials, svmName, volumeName)
      svmVolumes <- volumes(credentials, svmName)
    } yield {
      if (volume.isVserverRoot) throw new BadRequestException(s"Volume $volumeName is the root volume of SVM $svmName and cannot be deleted")
      val clones = svmVolumes.filter(_.parentVolumeName == volumeName).map(_.name)
      if (clones.nonEmpty) throw new BadRequestException(s"Volume $volumeName has clones (${clones.mkString(", ")}) and cannot be deleted")
      volume
    }

  /**
   * Removes the volume's CIFS shares, unmounts, offlines and destroys it, and then its own export
   * policy when no other volume uses it.
   */
  def deleteAction(credentials: ZapiCredentials, weName: String, volume: Volume): Future[String] = {
    logger.info(s"Deleting volume ${volume.name} of SVM ${volume.svmName} in $weName")
    for {
      _ <- new CifsDeleteVolumeOperations().deleteVolumeProtocolData(credentials, volume.svmName, weName, volume.name)
      _ <- zapiClient.unmountVolume(credentials, UnmountVolumeRequest(volume.name, volume.svmName))
      _ <- zapiClient.stopVolume(credentials, StopVolumeRequest(volume.name, volume.svmName))
      _ <- zapiClient.destroyVolume(credentials, RemoveVolumeRequest(volume.name, volume.svmName))
      _ <- new NfsDeleteVolumeOperations().deleteVolumeProtocolData(credentials, volume.svmName, weName, volume.name)
    } yield com.soltevo.oncloud.futures.Success()
  }

  /**
   * The volume must exist and not be moving already; the target must differ from its aggregate,
   * exist unless it is to be created, and not exist if it is to be created. Yields the volume.
   */
  def moveValidation(credentials: ZapiCredentials,
                     svmName: String,
                     volumeName: String,
                     newDiskTypeName: Option[String],
                     weStatusFuture: Future[ValidationResult],
                     createTargetAggregate: Boolean,
                     numOfDisksToAdd: Int,
                     targetAggregateName: Option[String]): Future[Volume] =
    for {
      _ <- weStatusFuture
      volume <- existingVolume(credentials, svmName, volumeName)
      moves <- zapiClient.describeVolumeMoves(credentials)
      aggregates <- zapiClient.describeAggregates(credentials)
    } yield {
      if (moves.exists(move => move.volumeName == volumeName && move.svmName == svmName))
        throw new BadRequestException(s"Volume $volumeName is already being moved")
      targetAggregateName.foreach { target =>
        if (target == volume.aggregateName) throw new BadRequestException(s"Volume $volumeName is already on aggregate $target")
        val exists = aggregates.exists(_.name == target)
        if (createTargetAggregate && exists) throw new BadRequestException(s"Aggregate $target already exists")
        if (!createTargetAggregate && !exists) throw new BadRequestException(s"Aggregate $target does not exist")
      }
      if (numOfDisksToAdd < 0 && createTargetAggregate) throw new BadRequestException("The number of disks to add cannot be negative")
      volume
    }

  def moveVolume(credentials: ZapiCredentials, volume: Volume, request: VolumeMoveRequest): Future[String] =
    zapiClient.moveVolume(credentials, MoveVolumeRequest(volume.svmName, volume.name, request.targetAggregateName))

  /**
   * The first volume move the cluster reports, if any.
   */
  def volumeMoveInProgress(credentials: ZapiCredentials): Future[Option[VolumeMove]] =
    zapiClient.describeVolumeMoves(credentials).map(_.headOption)

  /**
   * A custom NFS policy needs IPs; the volume must exist. Yields the volume's share information,
   * which the cloud-sync check reads.
   */
  def baseVolumeModifyValidation(exportPolicyInfo: Option[NamedExportPolicyInfo],
                                 weStatusFuture: Future[ValidationResult],
                                 credentials: ZapiCredentials,
                                 svmName: String,
                                 volumeName: String): Future[Option[NamedExportPolicyInfo]] =
    for {
      _ <- weStatusFuture
      _ <- validateExportPolicyInformation(exportPolicyInfo.map(info => ExportPolicyInfo(info.policyType, info.ips)))
      _ <- existingVolume(credentials, svmName, volumeName)
    } yield exportPolicyInfo

  def modifyVolume(credentials: ZapiCredentials, svmName: String, volumeName: VolumeName, request: VolumeModifyRequest): Future[String] =
    new VolumeUpdater(credentials, svmName, volumeName).modifyVolume(request.snapshotPolicyName, request.shareInfo, request.exportPolicyInfo)
}
