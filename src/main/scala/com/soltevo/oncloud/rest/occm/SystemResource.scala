/*
 * Serves the server-wide REST operations under /occm/system: feature flags, external
 * configuration, running tasks, build and support-service information, database backup and
 * restore, version checks, updates and patches, instance placement, off-box configuration backup,
 * the capacity cycle trigger and server restart. Each endpoint builds a Future and hands it to
 * sync(ar), or async(ar) for the off-box backup. The runner then completes the suspended
 * AsyncResponse, either with the value via pipeContent or with an empty answer via noContent. A
 * patch upload flows from the multipart body through PatchFileUploader, which writes the parts to
 * a temp file and unzips it, into PatchService for validation, dry run, audit and deployment.
 * BackupUtility and AboutBuild hold the restore-audit and about logic that the endpoints call.
 */
package com.soltevo.oncloud.rest.occm

import java.io.{File, FileOutputStream, InputStream, OutputStream}
import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.{MediaType, Response}

import com.soltevo.oncloud.annotations.{ExcludeAuthentication, IncludeCache}
import com.soltevo.oncloud.asup.{BackupRestorer, MysqlRestorer}
import com.soltevo.oncloud.audit.{AuditGroupCreation, AuditOptedIn, AuditOptedOut}
import com.soltevo.oncloud.backup.BackupOperations
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.audit.model.{AuditActionStatus, status2String}
import com.soltevo.oncloud.common.audit.model.AddAuditGroupRequest
import com.soltevo.oncloud.common.configuration.ConfigDao
import com.soltevo.oncloud.common.configuration.ConfigPaths._
import com.soltevo.oncloud.common.manifest.Manifests.OccmExternalConfiguration
import com.soltevo.oncloud.common.metadata.InstancePlacementResponse
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.common.utils.{SupportServicesConfig, TimeUtils}
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.config.{ConfigClient, ServerBuildInfo}
import com.soltevo.oncloud.facade.AndThenAudit._
import com.soltevo.oncloud.facade.{AuditGroupFacade, AwsFacade, AwsFacadeImpl}
import com.soltevo.oncloud.futures
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.metadata.{MetadataProvider, VsaMetadataFinder}
import com.soltevo.oncloud.modules.capacity.AutoVsaCapacityManagerClient
import com.soltevo.oncloud.modules.support.utils.{FileDownloader, FileUploader, RestoreDatabase}
import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations
import com.soltevo.oncloud.patch._
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest.occm.ConfigResource.{ServerTimeZone, SiteIdentifier}
import com.soltevo.oncloud.rest.occm.model.UpdateInfo
import com.soltevo.oncloud.rest.onprem.OnPremWorkingEnvironmentResponse
import com.soltevo.oncloud.rest.vsa.VsaWorkingEnvironmentResponse
import com.soltevo.oncloud.rs.SystemWideTask
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.server.{DatabaseMigration, TaskScheduling}
import com.soltevo.oncloud.simplicator.common.utils.FileUtils
import com.soltevo.oncloud.simplicator.using
import com.soltevo.oncloud.support.OffboxBackup
import com.soltevo.oncloud.tasks.OdinActor.{OccmTask, TaskRegistryKey}
import com.soltevo.oncloud.tasks.TaskRegistry
import com.soltevo.oncloud.update.{CloudOntapUpdateS3Operations, CloudOntapUpdateS3OperationsImpl}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import com.wordnik.swagger.annotations._
import org.apache.commons.io.IOUtils
import org.apache.shiro.authz.annotation.RequiresPermissions
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput
import sbt.io.IO
import spray.json.{JsObject, JsString}

import scala.concurrent.Future

@Path("/occm/system")
@Api(value = "/occm:system")
@Produces(Array(MediaType.APPLICATION_JSON))
class SystemResource extends BaseResource {

  /**
   * An implicit Boolean in scope for every call in this class that takes one implicitly, so those
   * calls receive true without passing it.
   */
  implicit val userTriggered = true

  /**
   * The collaborators are lazy, so each is built on the first request that touches it and is then
   * reused by later requests on the same resource instance.
   */
  lazy val aboutBuild: AboutBuild = new AboutImpl
  lazy val currentOncloudVersion = OccmVersion.currentVersion.toString
  lazy val currentOncloudBuild = ServerBuildInfo.build

  lazy val taskScheduling = new TaskScheduling
  lazy val awsFacade: AwsFacade = new AwsFacadeImpl
  lazy val ontapUpdateS3Operations: CloudOntapUpdateS3Operations = new CloudOntapUpdateS3OperationsImpl
  lazy val patchService = new PatchService
  lazy val vsaMetadataFinder = new VsaMetadataFinder.ConcreteVsaMetadataFinder
  lazy val offboxBackup = new OffboxBackup
  lazy val vsaWorkingEnvironmentOperations = new VsaWorkingEnvironmentOperations
  /**
   * Reading supportServicesConfig forces awsFacade to be built first, because its AWS client is
   * the constructor argument.
   */
  lazy val supportServicesConfig = new SupportServicesConfig(awsFacade.awsClient)
  lazy val autoVsaCapacityManagerClient: AutoVsaCapacityManagerClient = new AutoVsaCapacityManagerClient
  lazy val configClient = new ConfigClient

  /**
   * A def rather than a val, so every backup or restore gets a new BackupUtility, built with the
   * implicit AuditGroupFacade that is in scope at that point.
   */
  def backupUtility = {
    new BackupUtility
  }

  def placement() = MetadataProvider.instancePlacement()

  @GET
  @Path("/feature-flags")
  @ApiOperation(value = "Retrieves Feature Flags", response = classOf[FeatureFlag])
  @ExcludeAuthentication
  @AuditOptedOut
  def featureFlags(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): FeatureFlag = {
    // The Future of the Azure flag is wrapped into FeatureFlag; the endpoint is excluded from
    // authentication and opted out of auditing.
    sync(ar).run(supportServicesConfig.azureEnabled.map{azureEnabled => FeatureFlag(azureEnabled)}).pipeContent
  }

  @GET
  @Path("/external-config")
  @ApiOperation(value = "Retrieves Cloud Manager feedback configuration", response = classOf[OccmExternalConfiguration])
  def occmConfig(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): OccmExternalConfiguration = {
    sync(ar).run{
      configClient.occmExternalConfiguration
    }.pipeContent
  }

  @GET
  @Path("/tasks")
  @ApiOperation(value = "Retrieves Cloud Manager current running tasks", hidden = true, response = classOf[String], responseContainer =
    "List")
  def tasks(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Set[TaskResponse] = {
    sync(ar).run {
      // A new TaskRegistry is queried per request, and each OccmTask in the returned set is turned
      // into a TaskResponse before piping.
      new TaskRegistry().currentTasks(requestContext)
    }.pipeContent(_.map(TaskResponse(_)))
  }

  @GET
  @Path("/about")
  @ApiOperation(value = "Retrieves Cloud Manager server information", response = classOf[ConfigResource.About])
  @ExcludeAuthentication
  def getAbout(@Suspended ar: AsyncResponse): ConfigResource.About = {
    sync(ar).run {
      aboutBuild.about()
    }.pipeContent
  }

  @GET
  @Path("/support-services")
  @ApiOperation(value = "Retrieves Cloud Manager support services information", response =
    classOf[ConfigResource.SupportServices])
  @ExcludeAuthentication
  def supportServices(@Suspended ar: AsyncResponse): ConfigResource.SupportServices = {
    sync(ar).run {
      // Both futures are started before the for-comprehension, so they run concurrently; the later
      // reads inside it start one after another, each only after the previous one completes.
      val occmExternalConfigF = configClient.occmExternalConfiguration
      val asupEnabledAndNotInGovCloudOrIcCloudF = supportServicesConfig.asupEnabledAndNotInGovCloudOrIcCloud

      val supportServicesResponse: Future[ConfigResource.SupportServices] = for {
        occmExternalConfig <- occmExternalConfigF
        asupEnabledAndNotInGovCloudOrIcCloud <- asupEnabledAndNotInGovCloudOrIcCloudF
        // Intercom and live chat share one flag: both are true only when the ASUP check passes and
        // the external configuration enables intercom. For example, ASUP passing with intercom
        // false gives false for both.
        intercomAndLiveChatEnable = asupEnabledAndNotInGovCloudOrIcCloud && occmExternalConfig.features.intercom
        runningInGovCloud <- supportServicesConfig.runningInGovCloud
        runningInIcCloud <- supportServicesConfig.runningInIcCloud
        placement <- placement()
        asupEnabled <- supportServicesConfig.asupEnabled
      } yield {
        // volumeViewEnabled is false in GovCloud, in IcCloud, or when the placement reports Azure;
        // an absent placement passes the forall and counts as not Azure.
        ConfigResource.SupportServices(
          asupEnabled = asupEnabled,
          cognitoEnabled = asupEnabledAndNotInGovCloudOrIcCloud,
          kinesisEnabled = asupEnabledAndNotInGovCloudOrIcCloud,
          intercomEnabled = intercomAndLiveChatEnable,
          liveChatEnabled = intercomAndLiveChatEnable,
          volumeViewEnabled = !runningInGovCloud && !runningInIcCloud && placement.forall(_.installLocation != "Azure")
        )
      }

      // Any failure in any of the lookups is replaced by SupportServices.default, so this endpoint
      // answers with defaults instead of an error.
      supportServicesResponse.recover {
        case _ => ConfigResource.SupportServices.default
      }
    }.pipeContent
  }

  @GET
  @Path("/backup")
  @ApiOperation(value = "Performs a backup of Cloud Manager data. Data is returned as an application/octet-stream with " +
    "Content-Disposition attachment;filename={fileName}")
  @Produces(Array(MediaType.APPLICATION_OCTET_STREAM))
  @RequiresPermissions(Array("backup-restore:*"))
  @AuditOptedIn
  @IncludeCache
  def backupDatabase(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Response = {
    sync(ar).run {
      // Each backup gets its own temp directory, which the andThen removes once the download
      // future completes, on success or failure; andThen leaves the piped result unchanged.
      val tempDir = FileUtils.createTempDir()
      FileDownloader.download(
        backupUtility.backupDb(includeEncryptionKey = true, tempDir),
        "OnCloud-Backup-Finished", ar, requestContext) andThen { case _ =>
        FileUtils.recursiveDelete(tempDir)
      }
    }.pipeContent
  }

  @POST
  @Path("/restore")
  @SystemWideTask
  @ApiOperation(value = "Performs a restore of Cloud Manager data from a provided backup file. Backup should be provided " +
    "in multipart/form-data, with the file at a part named 'backup'" +
    ". Note - This operation can not be performed via swagger")
  @Consumes(Array(MediaType.MULTIPART_FORM_DATA))
  @ApiImplicitParams(Array(new ApiImplicitParam(dataType = "file", name = "backup", value = "backup",
    paramType = "body")))
  @RequiresPermissions(Array("backup-restore:*"))
  def restoreDatabase(@ApiParam(access = "internal")
                      input: MultipartFormDataInput,
                      @HeaderParam("filename") filename: String,
                      @Suspended ar: AsyncResponse): Unit = {
    import scala.collection.JavaConverters._

    // The multipart body is read here, before the request is handed to the runner
    val parts = input.getFormDataMap.get("backup") match {
      // A body without a 'backup' part throws here, before any runner starts. Otherwise each
      // part's body is taken as an InputStream, in the order the parts arrived.
      case null => throw new IllegalArgumentException("The multi part key backup is missing")
      case p => p.asScala.toList.map(_.getBody(classOf[InputStream], null))
    }
    sync(ar).run {
        // The user is read once and passed explicitly to RestoreDatabase.restore, together with
        // the uploaded file and a fresh BackupUtility.
        val user = requestContext.currentUser
        logger.info(s"Saved current user from main thread: $user")
        val uploadedFile = FileUploader.uploadedFile(parts, filename)
        RestoreDatabase.restore(uploadedFile, backupUtility, user)
    }.noContent
  }

  @GET
  @Path("/available-update-versions")
  @ApiOperation(value = "Checks for a new version of Cloud Manager", response = classOf[UpdateInfo],
    responseContainer = "List")
  @RequiresPermissions(Array("patch:*"))
  def listAvailableUpdates(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Seq[UpdateInfo] = {

    sync(ar).run {
      for {
        placement <- MetadataProvider.instancePlacement()
        // New versions are fetched only when there is no placement or its ic flag is false. For
        // example, a placement with ic true yields an empty Seq without calling patchService.
        newVersions <- if (placement.forall(p => !p.ic)) patchService.newUpdates() else Future.successful(Seq())
      } yield {
          // Each version pair is later mapped into UpdateInfo, from its first and second elements.
          newVersions
      }
    }.pipeContent(_.map(v => UpdateInfo(v._1, v._2)))
  }

  @POST
  @Path("/cloud-ontap-update-image-metadata")
  @ApiOperation(value = "Performs fetch and processing of ONTAP Cloud image update metadata files")
  @RequiresPermissions(Array("patch:*"))
  def updateImageCloudOntapMetadata(@ApiParam(access = "internal", required = false)
                             @Suspended ar: AsyncResponse) = {
    sync(ar).run {
      // Triggers the fetch and processing of the update image metadata; the endpoint answers with
      // no content once the Future completes.
      ontapUpdateS3Operations.traverseOfONTAPUpgradeFilesS3()
    }.noContent
  }

  @POST
  @Path("/cloud-ontap-update-metadata")
  @ApiOperation(value = "Performs fetch and cache of ONTAP Cloud and Cloud Manager version information files from s3")
  @RequiresPermissions(Array("patch:*"))
  def updateCloudOntapMetadata(@ApiParam(access = "internal", required = false)
                               @Suspended ar: AsyncResponse): Unit = {
    sync(ar).run {
      // The two caches refresh in order: vsaMetadataFinder runs only after the configClient cache
      // update succeeds, and a failure in the first skips the second.
      configClient.updateCache().flatMap { _ =>
        vsaMetadataFinder.updateCache()
      }
    }.noContent
  }

  @POST
  @Path("/update")
  @SystemWideTask
  @ApiOperation(value = "Updates Cloud Manager to the given version")
  @RequiresPermissions(Array("patch:*"))
  def updateVersion(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse, version: VersionWrapper): Unit = {
    // The upgrade must pass validateUpgrade with the given name and date; the patch info it yields
    // is what runUpgrade receives.
    val upgradeHandler = new AutomaticUpgradeHandler()

    sync(ar).run {
      for {
        patchInfo <- upgradeHandler.validateUpgrade(version.name, version.date)
        _ <- upgradeHandler.runUpgrade(patchInfo)
      } yield com.soltevo.oncloud.futures.Success
    }.noContent
  }

  @POST
  @Path("/patch")
  @SystemWideTask
  @Consumes(Array(MediaType.MULTIPART_FORM_DATA))
  @ApiOperation(value = "Updates Cloud Manager with the given patch. Backup should be provided " +
    "in multipart/form-data, with the file at a part named 'patch'")
  @RequiresPermissions(Array("patch:*"))
  @ApiImplicitParams(Array(
    new ApiImplicitParam(dataType = "file", name = "patch", value = "patch", paramType = "body")))
  def patch(@ApiParam(access = "internal")
            input: MultipartFormDataInput,
            @HeaderParam("filename") filename: String,
            @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Unit = {
    import scala.collection.JavaConverters._

    // The multipart body is read here, before the request is handed to the runner
    val parts = input.getFormDataMap.get("patch") match {
      // Both the 'patch' part and the 'filename' form field are required; a missing one throws
      // before the runner starts, and only the first 'filename' value is read, as text.
      case null => throw new IllegalArgumentException("The multi part key patch is missing")
      case p => p.asScala.toList.map(_.getBody(classOf[InputStream], null))
    }

    val partsFileName = input.getFormDataMap.get("filename") match {
      case null => throw new IllegalArgumentException("The 'filename' attribute is missing")
      case fnheader => fnheader.asScala(0).getBodyAsString
    }

    // Option(filename) is None when the filename header is absent (null), so the name from the
    // form field is used instead.
    def uploadFile(filename: String, parts: List[InputStream]): File = {
      PatchFileUploader.uploadedFile(parts, partsFileName, Option(filename))
    }

    sync(ar).run {
      for {
        // Order matters: the upload is written and unzipped, then validated. A failing
        // identityData is turned into success, then the dry run and the audit follow. deployPatch
        // starts in the andThen after the open audit groups close, whether or not that close
        // succeeded, and its result does not feed the chain.
        updateInfo <- patchService.validatePatch(uploadFile(filename, parts))
        _ <- patchService.identityData.recoverWith { case _ => futures.FSuccess }
        _ <- patchService.executeDryRun(updateInfo)
        _ <- auditPatch(updateInfo)
        _ <- auditGroupFacade.closeAllInProgressAuditGroup andThen { case _ => patchService.deployPatch(updateInfo) }
      } yield {
        futures.Success
      }
    }.noContent
  }

  @GET
  @Path("/occm-instance-placement")
  @ApiOperation(value = "Retrieves the AWS region, VPC, and subnet in which the Cloud Manager instance is " +
    "running, in case it is running in AWS", response = classOf[InstancePlacementResponse])
  @ExcludeAuthentication
  def instancePlacement(@Suspended ar: AsyncResponse): Option[InstancePlacementResponse] = {
    sync(ar).run {
      placement()
    }.pipeContent
  }

  def auditPatch(updateInfo: UpgradeInfo): Future[String] = {
    // Ends the current audit group with the from and to version and build, and with the patch file
    // name, made of the patch directory's name, a dot and patchService.fileExtension.
    val patchVersion = updateInfo.version.toString

    val patchBuild = updateInfo.build
    val patchFile = s"${updateInfo.patchDirectory.getName}.${patchService.fileExtension}"

    auditGroupFacade.endAuditGroup(
      requestContext,
      params = Some(
        Map("from" -> Map(
          "version" -> currentOncloudVersion,
          "build" -> currentOncloudBuild,
          "java" -> JavaVersion.current()),
          "to" -> Map("version" -> patchVersion, "build" -> patchBuild),
          "java" -> updateInfo.javaVersion,
          "filename" -> patchFile
        )))
  }

  @PUT
  @Path("/offbox/{weHash}/{wePublicId}/{fileName}")
  @ExcludeAuthentication
  def backupOntapConfiguration(input: Array[Byte],
                               @PathParam("fileName") fileName: String,
                               @PathParam("weHash") weHash: String,
                               @PathParam("wePublicId") wePublicId: String,
                               @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Unit = {
    // The raw body bytes and the three path segments go unchanged to OffboxBackup; this is the
    // only endpoint here run through async(ar) rather than sync(ar), and it is excluded from
    // authentication.
    async(ar).run {
      offboxBackup.backupOntapConfiguration(input, fileName, weHash, wePublicId)
    }.noContent
  }

  @POST
  @Path("/manually-activate-auto-vsa-capacity-management-cycle")
  @RequiresPermissions(Array("configuration:*"))
  @ApiOperation(value = "Manually activate ONTAP Cloud capacity automatic management cycle")
  def manuallyActivateAutoVsaCapacityManagementCycle(@ApiParam(access = "internal", required = false)
                                                     @Suspended ar: AsyncResponse): Unit = {
    sync(ar) run {
      // Triggers one cycle of the automatic capacity management; the endpoint answers with no
      // content once activate() completes.
      autoVsaCapacityManagerClient.activate()
    } noContent
  }

  @POST
  @Path("/restart-server")
  @SystemWideTask
  @RequiresPermissions(Array("restart_server"))
  @ApiOperation(value = "Restart server")
  def restartServer(@ApiParam(access = "internal", required = false)
                                                     @Suspended ar: AsyncResponse): Unit = {
    sync(ar) run {
      // Open audit groups are closed first; the andThen runs once that completes, success or
      // failure, and logs before the JVM exits with status 0.
      auditGroupFacade.closeAllInProgressAuditGroup andThen { case _ =>
        logger.info("Restarting server")
        System.exit(0)
      } flatMap (_ => ctf(()))
    } noContent
  }
}

/**
 * Describes a validated patch: the versions it carries and the directory whose name auditPatch
 * uses for the patch file name.
 */
case class UpgradeInfo(version: OccmVersion, build: String, javaVersion: JavaVersion, mysqlVersion: MySqlVersion,
                       patchDirectory: File)

/**
 * Request body of the update endpoint; name and date go straight to validateUpgrade.
 */
case class VersionWrapper(name:String, date: Long)

object PatchFileUploader extends Loggable {

  /** Unzips a file and returns the destination directory. */
  def unzipFile(inputFile: File, destinationDirectory: File): File = {
    // Extracts into the given directory and returns that same directory, so callers get the unzip
    // target back.
    logger.info(s"Unzipping patch file $inputFile to $destinationDirectory")
    IO.unzip(inputFile, destinationDirectory)
    logger.info("Done unzipping patch file.")
    destinationDirectory
  }

  private def fileInsideDirectory(directory: File, filename: String): File = {
    // Both paths are made canonical, which resolves '..' and symbolic links before comparing. A
    // name is refused when it resolves to the base itself or outside it. For example, '../x.zip'
    // is refused while 'p.zip' becomes base/p.zip.
    val base = directory.getCanonicalFile
    val file = new File(base, filename).getCanonicalFile
    if (file == base || !file.toPath.startsWith(base.toPath)) {
      throw new IllegalArgumentException(s"Invalid file name $filename")
    }
    file
  }

  /** Uploads a given multi-part file */
  def uploadedFile(parts: List[InputStream], partsFileName: String, headerFileName: Option[String] = None): File = {
    // The header name, when given, wins over the form field name.
    val filename = headerFileName.getOrElse(partsFileName)

    logger.info(s"Uploading file $filename to ${OCCMProperties.tempDirectory.getAbsolutePath}")

    // The target is checked to lie inside the temp directory before anything is written. Its
    // parent directories are then created, and any file left at that path is removed.
    val tempFile = fileInsideDirectory(OCCMProperties.tempDirectory, filename)
    tempFile.getParentFile.mkdirs() // Create the temp directory if it doesn't exist
    tempFile.delete() // Delete the temp file, just in case it exists

    // using closes the stream after the block. Each part is read fully into memory and appended in
    // list order, so several parts are concatenated into one file.
    using(new FileOutputStream(tempFile)) { outFile =>
      def writeFile(inputStream: InputStream)(implicit outFile: OutputStream) = {
        val bytes = IOUtils.toByteArray(inputStream)
        outFile.write(bytes)
        outFile.flush()
      }
      parts.foreach { inputStream =>
        writeFile(inputStream)(outFile)
      }
    }

    // The unzip target sits directly under the temp directory and is named after the file without
    // its '.zip' suffix. For example, 'p-1.zip' unzips into tempDirectory/p-1.
    val tempDir = new File(OCCMProperties.tempDirectory, tempFile.getName.stripSuffix(".zip"))
    unzipFile(tempFile, tempDir)
  }
}

trait AboutBuild extends BaseClient {
  /**
   * Built once per AboutBuild instance from the BaseClient actor system, and used for every
   * about() call on it.
   */
  val configurationDao = new ConfigDao(actorSystem)

  def about(): Future[ConfigResource.About] = {
    // The database version is read synchronously, before the three configuration reads. Those
    // reads run one after another in the for-comprehension.
    val dbVersion = DatabaseMigration.currentVersion()

    for {
      systemId <- configurationDao.getString(SYSTEM_ID)
      site <- configurationDao.getString(SITE)
      company <- configurationDao.getString(COMPANY)
      // The site identity combines the stored company and site with this host's name, and the time
      // zone is reported both by name and in its formatted form.
      siteIdentifier = SiteIdentifier(company, OCCMProperties.hostName, site)
      serverTimeZone = ServerTimeZone(TimeUtils.timeZoneName.toString, TimeUtils.formattedTimeZone)
    } yield {
        ConfigResource.About(
          OccmVersion.currentVersion.toString,
          dbVersion,
          ServerBuildInfo.build,
          ServerBuildInfo.buildTimestamp,
          systemId,
          OCCMProperties.envModeFromPrefs.toString,
          siteIdentifier,
          serverTimeZone,
          ServerBuildInfo.isBetaDistribution
        )
    }

  }
}

class AboutImpl extends AboutBuild

class BackupUtility(implicit val auditGroupFacade: AuditGroupFacade) extends BackupOperations with BackupRestorer with MysqlRestorer {

  /**
   * The environment mode comes from the stored preferences, as a string.
   */
  override def envMode: String = {
    OCCMProperties.envModeFromPrefs.toString
  }

  def auditRestore(restoreFuture: Future[Int], user: User, fileName: String): Future[Int] = {
    // The audit request is built in two steps: first the request id, status Received, action name
    // and current version, then the user's id, full name and a JSON object holding the file name.
    var auditGroupReq = AddAuditGroupRequest(
      methodPath = None,
      requestId = requestContext.requestId,
      status = status2String(AuditActionStatus.Received),
      actionName = "Restore Database",
      version = OccmVersion.currentVersion.toString
    )
    auditGroupReq = auditGroupReq.copy(
      userId = Some(user.publicId),
      userName = Some(user.fullName),
      actionParameters = Some(JsObject(AuditGroupCreation.FILE_NAME_PARAM -> JsString(fileName)).toString)
    )
    // The audit group is started first; then all in-progress groups are closed, and only after
    // that is the restore's result awaited. Because restoreFuture is passed in already created,
    // the for-comprehension only waits for its value.
    val auditF: Future[Int] = auditGroupFacade.startAuditGroup(auditGroupReq) flatMap { eventId =>
      for {
        _ <- auditGroupFacade.closeAllInProgressAuditGroup
        result <- restoreFuture
      } yield result
    }
    // The combined Future is handed to AndThenAudit, and the value returned to the caller is the
    // restore's Int.
    AndThenAudit(auditF).andThenAudit()
  }
}

/**
 * Answer of the feature-flags endpoint, carrying only whether Azure is enabled.
 */
case class FeatureFlag(azure: Boolean)

/**
 * A running task with its working environment as the working-environment resources answer it (the
 * entity's tenant and users are not given).
 */
case class TaskResponse(taskRegistryKey: TaskRegistryKey, contextualData: Option[AnyRef], status: Option[WorkingEnvironmentStatusExtended])

/**
 * Converts a task's contextual data into the working-environment response models: a VSA
 * environment is given with its SVM name and an on-premises one as is, while absent data stays
 * None.
 */
object TaskResponse {
  def apply(task: OccmTask): TaskResponse = TaskResponse(task.taskRegistryKey, task.contextualData.map {
    case we: VsaWorkingEnvironment => VsaWorkingEnvironmentResponse(we, Some(we.svmName))
    case we: OnPremWorkingEnvironment => OnPremWorkingEnvironmentResponse(we)
  }, task.status)
}
