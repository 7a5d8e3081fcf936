/*
 * Serves AutoSupport endpoints for downloading the support bundle, sending it to support, and
 * reading or saving its configuration. Every access to asupService builds a new
 * ResourceAsupService over a new AwsFacadeImpl, so handlers that touch it several times work with
 * distinct instances. Saving a configuration also reschedules the AutoSupport task.
 */
package com.soltevo.oncloud.rest2.occm

import java.io.File
import java.util.concurrent.TimeUnit
import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.Response

import akka.util.Timeout
import com.soltevo.oncloud.asup.{AsupConfiguration, AsupConfigurationRequest}
import com.soltevo.oncloud.facade.AwsFacadeImpl
import com.soltevo.oncloud.modules.support.utils.FileDownloader
import com.soltevo.oncloud.rest2.BaseResource
import com.soltevo.oncloud.server.TaskScheduling
import com.soltevo.oncloud.simplicator.common.utils.FileUtils.recursiveDelete
import com.typesafe.config.ConfigFactory
import com.wordnik.swagger.annotations.{Api, ApiOperation, ApiParam}
import org.apache.shiro.authz.annotation.RequiresPermissions

import scala.concurrent.Future
import scala.concurrent.duration._

@Path("/occm/asup") @Consumes(Array("application/json")) @Produces(Array("application/json"))
@Api(value = "/occm:asup")
class AsupResource extends BaseResource {

  implicit val userTriggered = true

  def taskScheduling = new TaskScheduling
  def asupService = {
    // getDuration with TimeUnit.SECONDS yields whole seconds, so a configured 30s becomes a
    // 30-second implicit Akka timeout and any fraction of a second is dropped.
    implicit val timeout = new Timeout(ConfigFactory.load.getDuration("occm.timeouts.default-timeout", TimeUnit.SECONDS) seconds)
    new ResourceAsupService(new AwsFacadeImpl)
  }

  @GET @Path("/download")
  @RequiresPermissions(Array("asup:*"))
  @ApiOperation(value = "Downloads OCCM support data")
  def downloadAsupFile(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Future[Response] = {
    val asupFile: Future[File] = asupService.asupFile
    // Remove the temporary asup directory once the download is done, whatever its outcome
    FileDownloader.download(asupFile, "OnCloud-Asup-Finished", ar, requestContext) andThen {
      // The delete only runs when asupFile succeeded, because it maps over that future. It removes
      // the parent directory, not just the file.
      case _ => asupFile.map(file => recursiveDelete(file.getParentFile))
    }
  }

  @POST @Path("/send")
  @RequiresPermissions(Array("asup:*"))
  @ApiOperation(value = "Sends OCCM support data to NetApp Support")
  def sendAsup(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse) = async(ar) run {
    // The file future's result feeds sendAndDelete, so no send is attempted when producing the
    // bundle fails.
    asupService.asupFile flatMap asupService.sendAndDelete(asupService.asupUrl)
  } noContent

  @PUT
  @RequiresPermissions(Array("asup:*"))
  @ApiOperation(value = "Updates the AutoSupport configuration")
  def saveAsupConfiguration(asupConfiguration: AsupConfigurationRequest,
    @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse) = sync(ar) run {
    // Rescheduling waits for the save to finish, so the scheduler gets the configuration as it is
    // loaded after saving.
    ctf(asupService save asupConfiguration) flatMap (_ => taskScheduling rescheduledAsup asupService.load)
  } noContent

  @GET
  @RequiresPermissions(Array("asup:*"))
  @ApiOperation(value = "Retrieves the AutoSupport configuration", response = classOf[AsupConfiguration])
  def asupConfiguration = asupService.load

}
