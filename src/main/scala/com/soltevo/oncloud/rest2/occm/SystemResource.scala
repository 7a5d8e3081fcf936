/*
 * Serves the /occm/system REST endpoints: server and support-service information, database backup
 * and restore, update and patch deployment, instance placement, and an unauthenticated upload of
 * offbox backups. Most handlers suspend the JAX-RS AsyncResponse and complete it through the
 * sync(ar) or async(ar) helpers, either piping the future's content or answering with no content.
 * Both patch flows first unzip, validate and dry-run the patch, and deploy it only after the
 * in-progress audit groups are closed. PatchFileUploader writes multipart uploads to the temp
 * directory and unzips them. AboutBuild assembles the About record from the config DAO and build
 * info. ResourceAsupService mixes the ASUP, backup and restore traits into one object for the
 * backup and restore endpoints.
 */
package com.soltevo.oncloud.rest2.occm

import java.io.{File, FileOutputStream, InputStream, OutputStream}
import java.util.concurrent.TimeUnit

import akka.util.Timeout
import com.soltevo.oncloud.annotations.ExcludeAuthentication
import com.soltevo.oncloud.asup.{AsupConfigurator, AsupHttpSender, AsupIdentityDataCollector, AsupOnPremInfoController, AsupPacker, AsupVsaInfoCollector, BackupRestorer, MySqlDumper, MysqlRestorer, ServerLogs, VsaInstanceLogsKeeper, XHeaderFile}
import com.soltevo.oncloud.audit.{AuditGroup, AuditGroupCreation}
import com.soltevo.oncloud.backup.BackupOperations
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.utils.{SupportServicesConfig, TimeUtils}
import com.soltevo.oncloud.config.{BuildInfo, Config}
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.facade.{AuditGroupFacade, AwsFacade, AwsFacadeImpl}
import com.soltevo.oncloud.facade.AndThenAudit._
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.metadata.VsaMetadataFinder
import com.soltevo.oncloud.modules.support.utils.{FileDownloader, FileUploader, RestoreDatabase}
import com.soltevo.oncloud.operations.workingenvironments.{GeneralWorkingEnvironmentOperations, VsaWorkingEnvironmentOperations}
import com.soltevo.oncloud.patch.{JavaVersion, OccmVersion, PatchService}
import com.soltevo.oncloud.replication.ReplicationOperations
import com.soltevo.oncloud.rest.AsyncUtils
import com.soltevo.oncloud.common.metadata.InstancePlacementResponse
import com.soltevo.oncloud.rest.metadata.model.OccmExternalConfiguration
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.CIFSConfigurationResponse
import com.soltevo.oncloud.rest2.BaseResource
import com.soltevo.oncloud.rest2.occm.ConfigResource.{About, ServerTimeZone, SiteIdentifier, SupportServices}
import com.soltevo.oncloud.rest2.occm.model.UpdateInfo
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.server.TaskScheduling
import com.soltevo.oncloud.simplicator.SimplicatorSettings
import com.soltevo.oncloud.simplicator.using
import com.soltevo.oncloud.simplicator.client.zapi.Messages.ZapiCredentials
import com.soltevo.oncloud.simplicator.common.OCCMProperties
import com.soltevo.oncloud.simplicator.common.utils.FileUtils
import com.soltevo.oncloud.support.OffboxBackup
import com.soltevo.oncloud.update.{CloudOntapUpdateFacade, CloudOntapUpdateFacadeImpl}
import com.soltevo.oncloud.workingenvironment.OnPremWorkingEnvironmentGeneral
import com.soltevo.oncloud.workingenvironment.model.status.VsaWorkingEnvironmentStatusOperations
import com.typesafe.config.ConfigFactory
import com.wordnik.swagger.annotations._
import org.apache.commons.io.IOUtils
import org.apache.shiro.authz.annotation.RequiresPermissions
import org.jboss.resteasy.plugins.providers.multipart.{InputPart, MultipartFormDataInput}
import sbt.io

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.MediaType._
import javax.ws.rs.core._

import scala.collection.JavaConversions._
import scala.concurrent.duration.DurationLong
import scala.concurrent.Future

@Path("/occm/system")
@Api(value = "/occm:system")
@Produces(Array(APPLICATION_JSON))
class SystemResource extends BaseResource {

  /**
   * Any call in this class that takes an implicit Boolean receives true from here.
   */
  implicit val userTriggered: Boolean = true

  /**
   * Every lazy val below is built on first use and held per resource instance.
   */
  lazy val aboutBuild: AboutBuild = new AboutImpl
  lazy val currentOncloudVersion = BuildInfo.version.toString
  lazy val currentOncloudBuild = BuildInfo.build
  lazy val taskScheduling = new TaskScheduling
  lazy val awsFacade: AwsFacade = new AwsFacadeImpl
  lazy val cloudOntapUpdateFacade: CloudOntapUpdateFacade = new CloudOntapUpdateFacadeImpl
  lazy val patchService: PatchService = new PatchService()
  lazy val vsaMetadataFinder: VsaMetadataFinder = new VsaMetadataFinder.ConcreteVsaMetadataFinder
  lazy val offboxBackup: OffboxBackup = new OffboxBackup()
  lazy val vsaWorkingEnvironmentOperations: VsaWorkingEnvironmentOperations = new VsaWorkingEnvironmentOperations()
  /**
   * Reading this field also builds awsFacade, because the config is built from its AWS client.
   */
  lazy val supportServicesConfig = new SupportServicesConfig(awsFacade.awsClient)

  /**
   * Creates a new ASUP service using the auditGroupFacade.
   *
   * @return A fully operational ASUP service
   */
  def asupService: ResourceAsupService = {

    // The timeout is read from configuration in seconds on each call. asupService is a def, so
    // each reference builds a new ResourceAsupService with its own AwsFacadeImpl rather than the
    // shared awsFacade.
    val timeout: Timeout = new Timeout(ConfigFactory.load().getDuration("occm.timeouts.default-timeout", TimeUnit.SECONDS).seconds)
    new ResourceAsupService(new AwsFacadeImpl())(auditGroupFacade, timeout)
  }

  @GET
  @Path("/external-config")
  @ApiOperation(value = "Retrieves Cloud Manager feedback configuration",
    response = classOf[OccmExternalConfiguration])
  def occmConfig(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): OccmExternalConfiguration = {
    sync(ar).run {
      vsaMetadataFinder.occmExternalConfiguration
    }.pipeContent
  }

  @GET
  @Path("/about")
  @ApiOperation(value = "Retrieves Cloud Manager server information",
    response = classOf[About])
  @ExcludeAuthentication
  def getAbout(@Suspended ar: AsyncResponse): About = {
    // about() runs the DAO reads in AboutBuild synchronously, and ExcludeAuthentication lets
    // anonymous callers reach it.
    sync(ar).run(ctf(aboutBuild.about())).pipeContent
  }

  @GET
  @Path("/support-services")
  @ApiOperation(value = "Retrieves Cloud Manager support services information",
    response = classOf[SupportServices])
  @ExcludeAuthentication
  def supportServices(@Suspended ar: AsyncResponse): SupportServices = {
    sync(ar).run {
      // Both futures start before the for-comprehension, so the two lookups run concurrently.
      val occmExternalConfigF = vsaMetadataFinder.occmExternalConfiguration
      val asupEnabledAndNotInGovCloudF = supportServicesConfig.asupEnabledAndNotInGovCloud
      (for {
        config <- occmExternalConfigF
        asupEnabledAndNotInGovCloud <- asupEnabledAndNotInGovCloudF
        // Intercom and live chat need both the ASUP/non-GovCloud flag and the intercom feature.
        // For example, true with features.intercom false gives SupportServices(asupEnabled, true,
        // true, false, false).
        intercomAndLiveChatEnable = asupEnabledAndNotInGovCloud && config.features.intercom
      } yield {
        SupportServices(supportServicesConfig.asupEnabled, asupEnabledAndNotInGovCloud, asupEnabledAndNotInGovCloud,
          intercomAndLiveChatEnable, intercomAndLiveChatEnable)
      }).recover {
        // A failure in either lookup gives the default record instead of an error response.
        case _ => SupportServices.default
      }
    }.pipeContent
  }

  @GET
  @Path("/backup")
  @ApiOperation(value = "Performs a backup of Cloud Manager data. Data is returned as an application/octet-stream with Content-Disposition attachment;filename={fileName}")
  @Produces(Array(MediaType.APPLICATION_OCTET_STREAM))
  @RequiresPermissions(Array("backup-restore:*"))
  def backupDatabase(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Future[Response] = {
    // backupDb produces a future archive file that includes the encryption key.
    val archiveFile = asupService.backupDb(includeEncryptionKey = true)

    // The cleanup runs whether the download succeeds or fails, and it removes the archive's whole
    // parent directory, not just the file.
    FileDownloader.download(archiveFile, "OnCloud-Backup-Finished", ar, requestContext)
      // Delete tmp file once download is complete
      .andThen { case _ => archiveFile.map(file => FileUtils.recursiveDelete(file.getParentFile)) }
  }

  @POST
  @Path("/restore")
  @ApiOperation(value = "Performs a restore of Cloud Manager data from a provided backup file. Backup should be provided in multipart/form-data, with the file at a part named 'backup'.  Note: This operation can not be performed via swagger.")
  @Consumes(Array(MediaType.MULTIPART_FORM_DATA))
  @ApiImplicitParams(Array(
    new ApiImplicitParam(name = "backup", value = "backup", dataType = "file", paramType = "body")))
  @RequiresPermissions(Array("backup-restore:*"))
  def restoreDatabase(@ApiParam(access = "internal") input: MultipartFormDataInput,
                      @HeaderParam("filename") filename: String,
                      @Suspended ar: AsyncResponse): Unit = {
    // Capture the current user before the restore runs
    sync(ar).run(
        {
          val as = asupService
          // The user is read inside the run block before the upload is read, so the restore is
          // attributed to the requester.
          val user = as.makeUserDao().currentUser
          logger.info(s"Saved current user from main thread: $user")
          // The multipart part "backup" is written to disk, using the "filename" header as its
          // name.
          val uploadedFile = FileUploader.uploadedFile(input, "backup", filename)
          RestoreDatabase.restore(uploadedFile, asupService, user)
        }
    ).noContent
  }

  @GET
  @Path("/available-update-versions")
  @ApiOperation(value = "Checks for a new version of Cloud Manager",
    response = classOf[UpdateInfo], responseContainer = "List")
  @RequiresPermissions(Array("patch:*"))
  def listAvailableUpdates(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Seq[UpdateInfo] = {
    // newUpdates yields pairs, and each pair becomes UpdateInfo(first, second).
    sync(ar).run(patchService.newUpdates)
      .pipeContent(_.map(t => UpdateInfo(t._1, t._2)))
  }

  @POST
  @Path("/cloud-ontap-update-image-metadata")
  @ApiOperation("Performs fetch and processing of Cloud ONTAP image update metadata files")
  @RequiresPermissions(Array("patch:*"))
  def updateImageCloudOntapMetadata(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Unit = {
    // The AsyncResponse is completed with no content once the S3 traversal future finishes.
    AsyncUtils.asyncHandleNoContent(cloudOntapUpdateFacade.traverseOfONTAPUpgradeFilesS3(), ar)
  }

  @POST
  @Path("/cloud-ontap-update-metadata")
  @ApiOperation("Performs fetch and cache of Cloud ONTAP and OCCM version information files from s3")
  @RequiresPermissions(Array("patch:*"))
  def updateCloudOntapMetadata(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Unit = {
    AsyncUtils.asyncHandleNoContent(vsaMetadataFinder.updateCache(), ar)
  }

  @POST
  @Path("/update")
  @ApiOperation(value = "Updates Cloud Manager to the given version")
  @RequiresPermissions(Array("patch:*"))
  def updateVersion(
    @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse,
    version: VersionWrapper): Unit = {

    // Every validation step must succeed before the run block receives its UpgradeInfo. A failure
    // at any step stops the chain, so nothing is deployed.
    async(ar).validate(
      for {
        // The audited filename is "<name>.<date>.zip". For example, name "occm" and date 5 give
        // "occm.5.zip".
        _ <- ctf(auditGroupFacade.addActionParametersToAuditGroup(Map("filename" -> s"${version.name}.${version.date}.zip")))
        file <- patchService.getCloudPatchFile(s"${version.name}.${version.date}")
        // The fetched file is unzipped into a sibling directory named after it without ".zip". For
        // example, occm.5.zip unzips into occm.5.
        patch <- ctf(PatchFileUploader.unzipFile(file, new File(file.getParentFile, file.getName.stripSuffix(".zip"))))
        patchInfo <- patchService.validatePatch(patch)
        _ <- patchService.executeDryRun(patchInfo)
      } yield patchInfo
    ).run { patchInfo: UpgradeInfo =>
      Future.tryInFuture {
        // Close all in-progress audit groups before deploying the patch
        auditGroupFacade.closeAllInProgressAuditGroup()
        patchService.deployPatch(patchInfo)
      }
    }.noContent
  }

  @POST
  @Path("/patch")
  @Consumes(Array(MediaType.MULTIPART_FORM_DATA))
  @ApiOperation(value = "Updates Cloud Manager with the given patch. Backup should be provided in multipart/form-data, with the file at a part named 'patch'.")
  @RequiresPermissions(Array("patch:*"))
  @ApiImplicitParams(Array(
    new ApiImplicitParam(name = "patch", value = "patch", dataType = "file", paramType = "body")))
  def patch(
    @ApiParam(access = "internal") input: MultipartFormDataInput,
    @HeaderParam("filename") filename: String,
    @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Unit = {

    // As a def, this uploads and unzips only when validatePatch calls it inside the
    // for-comprehension. Like updateVersion, it hands validatePatch the unzipped directory.
    def uploadFile: File = {
      PatchFileUploader.uploadedFile(input, "patch", Option(filename))
    }
    async(ar).validate(
      for {
        updateInfo <- patchService.validatePatch(uploadFile)
        _ <- patchService.executeDryRun(updateInfo)
      } yield updateInfo
    ).run(
        updateInfo =>
          Future.tryInFuture {
            // This request's audit group is ended with its from/to details before the remaining
            // in-progress groups are closed.
            auditPatch(updateInfo)

            // Close all in-progress audit groups before deploying the patch
            auditGroupFacade.closeAllInProgressAuditGroup()

            patchService.deployPatch(updateInfo)
          }
      )
      .noContent
  }

  @GET
  @Path("/occm-instance-placement")
  @ApiOperation(
    value = "Retrieves the AWS region, VPC, and subnet in which the Cloud Manager instance is running, in case it is running in AWS.",
    response = classOf[InstancePlacementResponse])
  def instancePlacement(@Suspended ar: AsyncResponse): Option[InstancePlacementResponse] = {
    // The Option result lets the response carry no placement.
    sync(ar).run(awsFacade.instancePlacementResponse).pipeContent
  }

  /**
   * Records the running build and Java version under "from", and the patch's version and build
   * under "to". The patch's Java version is stored at the top level.
   */
  def auditPatch(updateInfo: UpgradeInfo): Unit = {
    val (patchVersion, patchBuild, patchFile) =
      (updateInfo.version.toString, updateInfo.build, s"${updateInfo.patchDirectory.getName}.${patchService.fileExtension}")
    auditGroupFacade.endAuditGroup(requestContext, params = Some(Map(
      "from" -> Map(
        "version" -> currentOncloudVersion,
        "build" -> currentOncloudBuild,
        "java" -> JavaVersion.current()
      ),
      "to" -> Map(
        "version" -> patchVersion,
        "build" -> patchBuild
      ),
      "java" -> updateInfo.javaVersion,
      "filename" -> patchFile
    )))
  }

  @PUT
  @Path("/offbox/{weHash}/{wePublicId}/{fileName}")
  @ExcludeAuthentication
  def backupOntapConfiguration(
    input: Array[Byte],
    @PathParam("fileName") fileName: String,
    @PathParam("weHash") weHash: String,
    @PathParam("wePublicId") wePublicId: String,
    @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Unit = {
    // Authentication is not required here; the raw request body and the three path segments go
    // straight to offboxBackup.
    async(ar).run(offboxBackup.backupOntapConfiguration(input, fileName, weHash, wePublicId)).noContent
  }
}

/**
 * Produced by validatePatch and then passed to executeDryRun, deployPatch and auditPatch.
 * patchDirectory is the unzipped patch.
 */
case class UpgradeInfo(version: OccmVersion, build: String, javaVersion: JavaVersion, patchDirectory: File)

/**
 * The /update body. name and date are joined as "name.date" to locate the patch file.
 */
case class VersionWrapper(name: String, date: Long)

object PatchFileUploader {
  /**
   * Returns the destination directory rather than the zip, so callers receive the unzipped
   * contents.
   */
  def unzipFile(inputFile: File, destinationDirectory: File): File = {
    AsyncUtils.logger.info(s"Unzipping patch file $inputFile to $destinationDirectory")
    io.IO.unzip(inputFile, destinationDirectory)
    AsyncUtils.logger.info("Done unzipping patch file.")
    destinationDirectory
  }

  def uploadedFile(input: MultipartFormDataInput,
                   multiPartKey: String,
                   headerFileName: Option[String] = None): File = {
    val uploadForm = input.getFormDataMap
    // The filename header takes precedence. Without it, the body of the first "filename" form part
    // is used, and a missing part throws IllegalArgumentException.
    val filename = headerFileName.getOrElse(
      Option(uploadForm.get("filename"))
        .getOrElse(throw new IllegalArgumentException("The 'filename' attribute is missing"))
        .apply(0)
        .getBodyAsString
    )
    val parts = Option(uploadForm.get(multiPartKey))
      .getOrElse(throw new IllegalArgumentException(s"The multi part key $multiPartKey is missing"))

    AsyncUtils.logger.info(s"Uploading file $filename to ${OCCMProperties.tempDirectory.getAbsolutePath}")

    // Only the last path segment is used so the upload stays inside the temp directory
    val tempFile = new File(OCCMProperties.tempDirectory, new File(filename).getName).getAbsoluteFile
    // The temp directory is created if absent, and any leftover file with the same name is deleted
    // before writing.
    tempFile.getParentFile.mkdirs()
    tempFile.delete()

    def writeFile(inputPart: InputPart, outFile: OutputStream): Unit = {
      val inputStream = inputPart.getBody(classOf[InputStream], null)

      // Each part is read fully into memory before it is written.
      val bytes: Array[Byte] = IOUtils.toByteArray(inputStream)

      outFile.write(bytes)
      outFile.flush()
    }

    // Every part under the key is appended, in order, into the single temp file.
    using(new FileOutputStream(tempFile)) { outFile =>
      parts.foreach { part =>
        writeFile(part, outFile)
      }
    }

    // The upload is unzipped into a directory named after it without ".zip", so patch-1.zip goes
    // to temp/patch-1, and that directory is returned.
    val tempDir = new File(OCCMProperties.tempDirectory, tempFile.getName.stripSuffix(".zip"))
    unzipFile(tempFile, tempDir)
  }
}

/**
 * Builds the answer for "who is this build?"
 */
trait AboutBuild extends Persistence.DaoFactory {
  def about(): About = {
    val configDao = makeConfigDao()
    val dbVersion = configDao.currentVersion()
    // If no system ID is stored, a Config with an empty value stands in so getConfigValue still
    // has a value to return. Site and company likewise default to empty.
    val systemId = configDao.valueByKey(ConfigDao.SYSTEM_ID).getOrElse(Config(ConfigDao.SYSTEM_ID, ""))
    val site = configDao.getOrElseValue(AsupConfigurator.ASUP_CONFIG_SITE, "")
    val company = configDao.getOrElseValue(AsupConfigurator.ASUP_CONFIG_COMPANY, "")
    val hostName = OCCMProperties.hostName
    val siteIdentifier = SiteIdentifier(company, hostName, site)
    val serverTimeZone = ServerTimeZone(TimeUtils.timeZoneName.toString, TimeUtils.formattedTimeZone)
    About(BuildInfo.version.toString, dbVersion,
      BuildInfo.build, BuildInfo.buildTimestamp,
      systemId.getConfigValue, SimplicatorSettings.envMode.toString, siteIdentifier, serverTimeZone)
  }
}

/**
 * Concrete AboutBuild whose DAOs come from Persistence.DaoFactory.
 */
class AboutImpl extends AboutBuild

/**
 * The implicit auditGroupFacade and timeout are in scope for every mixed-in trait.
 */
class ResourceAsupService(val awsFacade: AwsFacade)(implicit val auditGroupFacade: AuditGroupFacade, val timeout: Timeout)
  extends BackupOperations with MySqlDumper
  with AsupOnPremInfoController with AsupIdentityDataCollector with OnPremWorkingEnvironmentGeneral
  with ReplicationOperations with ServerLogs with AsupPacker with AsupHttpSender with AsupConfigurator
  with BackupRestorer with XHeaderFile with VsaInstanceLogsKeeper with AsupVsaInfoCollector with AboutBuild
  with MysqlRestorer with Loggable {

  override lazy val vsaStatusOperations: VsaWorkingEnvironmentStatusOperations = new VsaWorkingEnvironmentStatusOperations

  /** Current cloud manager environment **/
  override def envMode: String = SimplicatorSettings.envMode.toString

  val workingEnvironmentOperations = new GeneralWorkingEnvironmentOperations

  override def cifsConfiguration(zapiCredentials: ZapiCredentials, svmName: String, name: String): Future[Option[CIFSConfigurationResponse]] = {
    // Only the first CIFS configuration returned is kept, and an empty result gives None.
    workingEnvironmentOperations.cifsConfiguration(zapiCredentials, svmName, name).map(_.headOption)
  }

  def auditRestore(restoreFuture: Future[Int], user: User, fileName: String): Future[Int] = {
    import com.soltevo.oncloud.audit.AuditActionStatus.Received
    import spray.json._
    // The audit group carries the request ID, Received status, the user's public ID and a JSON
    // object holding the file name; the two other fields are passed as null.
    val auditGroup = AuditGroup(requestContext.requestId, "Restore Database",
      Received, user.publicId, null,
      null, JsObject(AuditGroupCreation.FILE_NAME_PARAM -> JsString(fileName)).toString())
    auditGroup.userName = user.fullName
    auditGroupFacade.startAuditGroup(auditGroup)
    // The restore group is started first, and then all in-progress groups are closed, before the
    // restore future is wrapped for auditing.
    auditGroupFacade.closeAllInProgressAuditGroup()
    AndThenAudit(restoreFuture).andThenAudit()
  }
}
