/*
 * Serves the AutoSupport HTTP endpoints under /occm/asup. They download and send Cloud Manager
 * support data, send ONTAP Cloud support data, read and update the AutoSupport configuration,
 * accept ASUP files uploaded by ONTAP Cloud systems, and download all stored ONTAP Cloud ASUPs as
 * one archive. Every handler suspends the JAX-RS AsyncResponse and hands it to the inherited sync
 * or async runner, whose block does the work and whose finisher (pipeContent or noContent)
 * completes the response. Configuration changes flow through AsupUtility and then TaskScheduling,
 * and uploaded files are stored through AsupFileUtils.
 */
package com.soltevo.oncloud.rest.occm

import javax.ws.rs.{Consumes, GET, POST, Path, _}
import javax.ws.rs.core.Response

import com.soltevo.oncloud.annotations.{ExcludeAuthentication, IncludeCache}
import com.soltevo.oncloud.asup.actor.AsupService
import com.soltevo.oncloud.asup._
import com.soltevo.oncloud.audit.AuditOptedIn
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.modules.support.utils.FileDownloader
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rs.SyncTaskOptOut
import com.soltevo.oncloud.server.TaskScheduling
import com.wordnik.swagger.annotations._
import org.apache.shiro.authz.annotation.RequiresPermissions

import javax.ws.rs.container.{AsyncResponse, Suspended}

import scala.concurrent.Future

@Path("/occm/asup")
@Produces(Array("application/json"))
@Api(value = "/occm:asup")
class AsupResource extends BaseResource {

  /**
   * Built once per resource instance on first use, unlike taskScheduling and asupUtility, which
   * are defs and construct a new object on every access.
   */
  lazy val asupService = new AsupService

  def taskScheduling = new TaskScheduling

  def asupUtility = new AsupUtility

  lazy val asupFileUtils = new AsupFileUtils

  @GET
  @Path("/download")
  @RequiresPermissions(Array("asup:*"))
  @ApiOperation(value = "Downloads Cloud Manager support data")
  @AuditOptedIn
  @IncludeCache
  def downloadAsupFile(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Response =
    sync(ar).run {
      // AsupService receives the AsyncResponse as well as the request context, and whatever the
      // block yields is piped back as the response content.
      asupService.downloadAsup(ar, requestContext)
    }.pipeContent()

  @POST
  @Path("/send")
  @RequiresPermissions(Array("asup:*"))
  @ApiOperation(value = "Sends Cloud Manager support data to NetApp Support")
  @IncludeCache
  def sendAsup(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Unit =
    async(ar).run {
      asupService.sendOccmAsup(requestContext)
    }.noContent()

  @POST
  @Path("/send-Cot-Asup")
  @RequiresPermissions(Array("asup:*"))
  @ApiOperation(value = "Sends ONTAP Cloud support data to NetApp Support")
  def sendOntapCloudAsup(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Unit =
    async(ar).run {
      sendAllCotAsups()
    }.noContent()

  @PUT
  @RequiresPermissions(Array("asup:*"))
  @Consumes(Array("application/json"))
  @ApiOperation(value = "Updates the AutoSupport configuration")
  def saveAsupConfiguration(asupConfiguration: AsupConfigurationRequest,
                            @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Unit =
    sync(ar).run {
      // Saves first, then reloads the stored configuration and reschedules the ASUP task from that
      // reloaded copy rather than from the request body. Each step starts only after the previous
      // one yields its value, and the final value is replaced by Success, so only completion is
      // reported.
      asupUtility.save(asupConfiguration) flatMap (_ => asupUtility.load flatMap (current => taskScheduling.rescheduledAsup(current) map(_ => Success)))
    }.noContent()

  @GET
  @RequiresPermissions(Array("asup:*"))
  @ApiOperation(value = "Retrieves the AutoSupport configuration", response = classOf[AsupConfiguration])
  def asupConfiguration(@ApiParam(access = "internal") @Suspended ar: AsyncResponse): AsupConfiguration =
    sync(ar).run {
      asupUtility.load
    }.pipeContent()

  @PUT
  @Path("/asup-from-ontap-cloud/{workingEnvironmentIdHash}/{workingEnvironmentId}/{fileName}")
  @ExcludeAuthentication
  @SyncTaskOptOut
  def receiveAsupFromOntapCloud(input: Array[Byte], @PathParam("fileName") fileName: String,
                                @PathParam("workingEnvironmentIdHash") workingEnvironmentIdHash: String,
                                @PathParam("workingEnvironmentId") workingEnvironmentId: String, // unhashed
                                @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Unit = {
    async(ar).run {
      // This path is reachable without authentication and is opted out of sync-task handling. The
      // raw body bytes and both identifiers, the hash and the plain id, go unchanged to
      // AsupFileUtils for storage.
      asupFileUtils.saveOntapCloudAsup(input, fileName, workingEnvironmentIdHash, workingEnvironmentId)
    }.noContent()
  }

  @GET
  @Path("/download-ontap-cloud-asups")
  @RequiresPermissions(Array("asup:*"))
  @ApiOperation(value = "Downloads a compressed file of all ASUP files from all VSAs")
  @AuditOptedIn
  def downloadOntapCloudAsups(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Response =
    sync(ar).run {
      // FileDownloader gets the archive from downloadOntapCloudAsupFiles together with a label
      // string, the AsyncResponse and the request context.
      FileDownloader.download(asupFileUtils.downloadOntapCloudAsupFiles(), "Download-ONTAP-Cloud-ASUPs-Finished", ar, requestContext)
    }.pipeContent()

  /**
   * Builds a fresh VsaWorkingEnvironmentOperations on each call. Its Seq[String] result is not
   * returned to HTTP callers, because sendOntapCloudAsup answers with no content.
   */
  def sendAllCotAsups(): Future[Seq[String]] = {
    new VsaWorkingEnvironmentOperations().sendAllCotAsups()
  }
}
