/*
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
              auditGroupFacade.addRecord(AddAuditGroupRecordRequest(requestContext.requestId, reason = "Root Export Rule Skipped", status = Failed, details = Option(s"Addition of export rule to the default policy with client match $ip is required by the user")))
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
