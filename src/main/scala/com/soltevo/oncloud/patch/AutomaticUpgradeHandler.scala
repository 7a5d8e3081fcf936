/*
 * Decides whether Cloud Manager software should be upgraded, checks the chosen patch and deploys
 * it. Candidate versions come from PatchService and are narrowed by major.minor rules or by the
 * external configuration's upgrade paths. performUpgrade is the shared route for both entry
 * points: validateUpgrade fetches, unzips, validates and dry-runs the patch, an optional audit
 * action runs, and then runUpgrade closes open audit groups and deploys. upgradeOccmDuringSetup
 * reports the outcome as a Boolean, while upgradeOccm is gated by the auto-upgrade config flag.
 */
package com.soltevo.oncloud.patch

import java.io.File

import com.soltevo.oncloud.common.audit.model._
import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.manifest.Manifests.OccmExternalConfiguration
import com.soltevo.oncloud.config.{ConfigClient, OCCMContextImplicit}
import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl}
import com.soltevo.oncloud.rest.occm.{PatchFileUploader, UpgradeInfo}

import scala.async.Async._
import scala.concurrent.Future
import scala.util.control.NonFatal
import com.soltevo.oncloud.futures._

class AutomaticUpgradeHandler extends BaseClient with Persistence.DaoFactory {

  import OCCMContextImplicit._

  lazy val patchService: PatchService = new PatchService

  implicit lazy val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl()

  /**
   * Takes the first entry PatchService returns, so which version is picked depends on the order of
   * that list.
   */
  def newVersion(onlyMinor: Boolean = false): Future[Option[(String, Long, OccmVersion)]] = {
    checkForNewVersions(onlyMinor).map(filterForLatestVersion)
  }

  /**
   * Steps run in order, and any failure fails the result, except identityData, whose failures are
   * swallowed. For example, versionName "9.1" and versionDate 123 fetch "9.1.123", and the file is
   * unzipped into a sibling directory named after the file without ".zip".
   */
  def validateUpgrade(versionName: String, versionDate: Long): Future[UpgradeInfo] = {
    for {
      _ <- auditGroupFacade.addActionParametersToAuditGroup(
        Map("filename" -> s"$versionName.$versionDate.zip"))
      file <- patchService.getCloudPatchFile(s"$versionName.$versionDate")
      patch <- Future.tryInFuture {
        PatchFileUploader.unzipFile(file, new File(file.getParentFile, file.getName.stripSuffix(".zip")))
      }
      patchInfo <- patchService.validatePatch(patch)
      _ <- patchService.identityData().recoverWith {
        case _ => FSuccess() // ignoring identity failures
      }
      _ <- patchService.executeDryRun(patchInfo)
    } yield patchInfo
  }

  /**
   * deployPatch starts only once closing the audit groups has finished, whether that close
   * succeeded or failed.
   */
  def runUpgrade(patchInfo: UpgradeInfo): Future[String] = {
    auditGroupFacade.closeAllInProgressAuditGroup() andThen {
      case _ => patchService.deployPatch(patchInfo)
    }
  }

  /**
   * The audit action runs after validation and before deployment, so it is never called when
   * validation fails.
   */
  def performUpgrade(versionName: String, versionDate: Long)(auditActionO: Option[() => Future[String]] = None): Future[String] = {
    for {
      upgradeInfo <- validateUpgrade(versionName, versionDate)
      _ <- auditActionO.fold(Future.successful(""))(f => f())
      res <- runUpgrade(upgradeInfo)
    } yield res
  }

  protected def checkForNewVersions(onlyMinor: Boolean = false): Future[Seq[(String, Long, OccmVersion)]] = {
    patchService.newUpdates(onlyMinor = onlyMinor)
  }

  protected def filterForLatestVersion(versions: Seq[(String, Long, OccmVersion)]) = {
    logger.info(s"found ${versions.length} optional versions to upgrade")
    versions.headOption
  }

  def currentOccmVersion: OccmVersion = {
    OccmVersion.currentVersion
  }

  /**
   * Keeps only candidates with the same major and minor as currentVersion. For example, from 3.8
   * only 3.8.x builds qualify, never 3.9.
   */
  def latestVersionForOccmUpgrade(currentVersion: OccmVersion): Future[Option[(String, Long, OccmVersion)]] = {
    checkForNewVersions(onlyMinor = false).map(
      newVersions => {
        val versionsForUpgrade = newVersions.filter(
          v => {
            currentVersion.major == v._3.major &&
              currentVersion.minor == v._3.minor
          })
        (newVersions, versionsForUpgrade)
      }
    ) map {
      case (_, versionsForUpgrade) => versionsForUpgrade.headOption
    }
  }

  /**
   * Returns true after a completed upgrade. It returns false when no version qualifies or the
   * upgrade fails, and the failure case first writes a Failed audit record.
   */
  def upgradeOccmDuringSetup(): Future[Boolean] = {
    val currentVersion = currentOccmVersion
    logger.info(s"Current occm version is: $currentVersion")
    latestVersionForOccmUpgrade(currentVersion).flatMap {
      case Some(version) => {
        logger.info(s"Going to perform upgrade to version ${version._3.toStringWithTimestamp}")
        val actionName =
          s"Automatic Cloud Manager software update to version ${version._3.toStringWithTimestamp}"
        // The request id is read here, outside the later callbacks, so both the Success and Failed
        // records use this request's id.
        val requestId = requestContext.requestId
        performUpgrade(version._1, version._2)(
          Some(
            () =>
              auditGroupFacade.addRecord(
                AddAuditGroupRecordRequest(
                  requestId,
                  actionName = actionName,
                  status = AuditActionStatus.Success
                )
            ))
        ).map(_ => true).recoverWith {
          case NonFatal(e) =>
            logger.error("Failed to upgrade OCCM to latest version. Ignoring it",e)
            auditGroupFacade.addRecord(
              AddAuditGroupRecordRequest(
                requestId,
                actionName = actionName,
                status = AuditActionStatus.Failed
              )
            ).map(_ => false)
        }
      }
      case None => {
        Future.successful(false)
      }
    }
  }

  def upgradeOccm(): Future[String] = {
    // The current version is captured once, before any awaits, and every upgrade-path check
    // compares against it.
    val currentVersion = currentOccmVersion
    async {
      val autoUpgradeEnabled = await(new ConfigDao().getBoolean(ConfigPaths.AUTO_UPGRADE_ENABLED))
      if (autoUpgradeEnabled) {
        await(newVersion(onlyMinor = true)) match {
          case Some(version) =>
            logger.info(s"found new version - starting to upgrade to $version")
            val configuration: OccmExternalConfiguration = await(new ConfigClient().occmExternalConfiguration)
            await(
              configuration.upgrade_path.find(c => OccmVersion(c.version) == version._3).fold[Future[String]](FSuccess()) { path =>
                logger.info(s"found upgrade path $path")
                if (path.path.exists(p => {
                  val vp = OccmVersion(p)
                  currentVersion.major == vp.major && currentVersion.minor == vp.minor
                })) performUpgrade(version._1, version._2)()
                else {
                  logger.info(s"version $version doesn't allow automatic upgrade")
                  FSuccess()
                }
              }
            )
          case None => Success()
        }
      }
      else {
        logger.info("automatic upgrade is disabled")
        Success()
      }
    }
  }
}
