/*
 * Exposes JSON endpoints under /active-directory to create, list, update, delete and
 * connection-check directory entries, each gated by RequiresPermission on resource
 * "activedirectory" with its own action. Every handler takes a suspended AsyncResponse and passes
 * it to the BaseResource helper async or sync. It wraps its call to a newly built
 * ActiveDirectoryServiceClient in a run block and ends with noContent or pipeContent. Delete and
 * update first put verifyEntry on the path id in a validate block, ahead of the run block that
 * changes the entry.
 */
package com.soltevo.oncloud.rest.activeDirectory

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}

import scala.annotation.meta.field

import com.soltevo.oncloud.activeDirectory.ActiveDirectoryServiceClient
import com.soltevo.oncloud.common.activeDirectory.{ActiveDirectoryEntry, ActiveDirectoryEntryUpdate}
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest.validation.PatternValidators.{Fqdn, StringNotEmpty255}
import com.soltevo.oncloud.rest.validation.Validatable._
import com.soltevo.oncloud.rs.RequiresPermission
import com.wordnik.swagger.annotations.{Api, ApiModelProperty, ApiOperation, ApiParam}

@Path("/active-directory")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/active-directory", description = "Active Directory operations")
class ActiveDirectoryResource extends BaseResource {

  @POST
  @ApiOperation(value = "Creates a new active directory entry")
  @RequiresPermission(resource = "activedirectory", action = "create")
  def createActiveDirectoryConnection(@ApiParam(access = "internal") @Suspended ar: AsyncResponse,
                                      @ApiParam(value = "Create Active Directory Request", required = true) request: ActiveDirectoryCreateRequest): Unit =
    async(ar) run {
      val client = new ActiveDirectoryServiceClient
      // Only name, host and port are copied from the request into the new entry; any other
      // ActiveDirectoryEntry fields take their declared defaults.
      client.addNewEntry(ActiveDirectoryEntry(name = request.name, host = request.host, port = request.port))
    } noContent

  @GET
  @ApiOperation(value = "Retrieves active directory entries", response = classOf[ActiveDirectoryEntry], responseContainer = "List")
  @RequiresPermission(resource = "activedirectory", action = "get")
  def activeDirectories(@ApiParam(access = "internal") @Suspended ar: AsyncResponse) =
    // Listing is the only handler here that ends with pipeContent rather than noContent.
    sync(ar) run {
      new ActiveDirectoryServiceClient().entries()
    } pipeContent

  @DELETE
  @Path("/{activeDirectoryId}")
  @ApiOperation(value = "Deletes an existing active directory entry")
  @RequiresPermission(resource = "activedirectory", action = "delete")
  def deleteActiveDirectoryEntry(@PathParam("activeDirectoryId") @ApiParam(value = "Public Id of active directory") activeDirectoryId: String,
                                 @ApiParam(access = "internal") @Suspended ar: AsyncResponse): Unit =
    // The id is verified with one client and deleted with a second client that is built
    // separately.
    async(ar) validate {
      new ActiveDirectoryServiceClient().verifyEntry(activeDirectoryId)
    } run {
      new ActiveDirectoryServiceClient().deleteEntry(activeDirectoryId)
    } noContent

  @PUT
  @Path("/{activeDirectoryId}")
  @RequiresPermission(resource = "activedirectory", action = "update")
  @ApiOperation(value = "Updates an existing active directory entry")
  def patchActiveDirectoryEntry(@PathParam("activeDirectoryId") @ApiParam(value = "Public Id of active directory") activeDirectoryId: String,
                                @ApiParam(value = "Create Active Directory Request", required = true) request: ActiveDirectoryUpdateRequest,
                                @ApiParam(access = "internal") @Suspended ar: AsyncResponse): Unit =
    async(ar) validate {
      new ActiveDirectoryServiceClient().verifyEntry(activeDirectoryId)
    } run {
      new ActiveDirectoryServiceClient().updateEntry(
        activeDirectoryId,
        ActiveDirectoryEntryUpdate(
          request.name,
          request.host,
          request.port.map(p => p: Int)
        )
      )
    } noContent

  /**
   * This check needs the same create permission as adding an entry, so any caller allowed to
   * create entries may also test a connection.
   */
  @POST
  @Path("/check-connection")
  @RequiresPermission(resource = "activedirectory", action = "create")
  @ApiOperation(value = "Check connection to active directory")
  def checkConnectionToActiveDirectory(@ApiParam(value = "Create Active Directory Request", required = true) request: ActiveDirectoryCheckConnectionRequest,
                                       @ApiParam(access = "internal") @Suspended ar: AsyncResponse): Unit =
    sync(ar) run {
      // The whole request object goes to checkConnection as is, unlike create, which first maps
      // fields into an ActiveDirectoryEntry.
      new ActiveDirectoryServiceClient().checkConnection(request)
    } noContent
}
