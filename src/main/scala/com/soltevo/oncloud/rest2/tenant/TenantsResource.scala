/*
 * Exposes tenant listing, lookup, creation, update, support-site key linking and deletion as JSON
 * REST operations that answer through a suspended AsyncResponse. Each handler optionally checks
 * permissions first, then runs its facade call inside sync(ar) and either pipes the result to the
 * response or replies with no content. Create, update and key-linking results are mapped from
 * Tenant to TenantResponse, whose optional working-environment block is always left empty by that
 * mapping.
 */
package com.soltevo.oncloud.rest2.tenant

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}

import com.soltevo.oncloud.common.{CommonPermissionValidator, ShiroPermissionValidator}
import com.soltevo.oncloud.facade.{TenantFacade, TenantFacadeImpl}
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest2.expands.Expands
import com.soltevo.oncloud.rest2.BaseResource
import com.soltevo.oncloud.tenant.model.Tenant
import com.wordnik.swagger.annotations._
import org.apache.shiro.authz.annotation.RequiresPermissions

import scala.annotation.meta.field

/**
 * REST endpoint for tenant CRUD operations
 */
@Path("/tenants")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/tenants", description = "Tenant operations")
class TenantsResource extends BaseResource {

  /**
   * Built once per resource instance and shared by every handler that does a per-tenant permission
   * check.
   */
  val permissionValidator: CommonPermissionValidator = new ShiroPermissionValidator()

  /**
   * A def, so every access builds a fresh TenantFacadeImpl; no facade state carries over between
   * calls.
   */
  def tenantFacade: TenantFacade = new TenantFacadeImpl()

  @GET
  @ApiOperation(value = "Retrieves tenants that are visible to the currently logged in user", response = classOf[TenantResponse], responseContainer = "List")
  def list(@QueryParam("fields") fields: Expands,
           @Suspended ar: AsyncResponse): Seq[TenantResponse] = {
    sync(ar) run {
      // No permission check is made here, and fields is handed to the facade unchanged.
      tenantFacade.tenantsResponse(fields)
    } pipeContent
  }

  @GET
  @Path("/{tenantId}")
  @ApiOperation(value = "Retrieves a tenant", response = classOf[TenantResponse])
  def tenantById(
                  @Suspended ar: AsyncResponse,
                  @QueryParam("fields") fields: Expands,
                  @PathParam("tenantId") @ApiParam(required = true) tenantId: String): TenantResponse = {
    // Checks the tenant get permission scoped to this tenantId before sync starts, so the check
    // precedes any facade work.
    permissionValidator.checkPermissions("tenant", "get", tenantId)

    sync(ar) run {
      tenantFacade.tenantResponse(fields, tenantId)
    } pipeContent
  }

  /**
   * Creation has no tenant id to check against, so it is guarded by the wildcard create permission
   * annotation instead of permissionValidator.
   */
  @POST
  @ApiOperation(value = "Creates a new tenant", response = classOf[TenantResponse])
  @RequiresPermissions(Array("tenant:create:*"))
  def addTenant(
                 @Suspended ar: AsyncResponse,
                 @ApiParam(required = true) tenantRequest: AddTenantRequest): TenantResponse = {

    sync(ar) run {
      // The request is converted to the facade's model first; the Tenant it yields is mapped to a
      // TenantResponse below.
      tenantFacade.addTenant(AddTenantRequest.convert(tenantRequest))
    } pipeContent { tenant: Tenant =>
      TenantResponse(tenant)
    }
  }

  @PUT
  @Path("/{tenantId}")
  @ApiOperation(value = "Updates an existing tenant", response = classOf[TenantResponse])
  def updateTenant(@PathParam("tenantId") @ApiParam(required = true) tenantPublicId: String,
                   @Suspended ar: AsyncResponse,
                     @ApiParam(required = true) tenantRequest: UpdateTenantRequest): TenantResponse = {
    // Update permission is scoped to the tenant id taken from the path.
    permissionValidator.checkPermissions("tenant", "update", tenantPublicId)

    sync(ar) run {
      ctf(tenantFacade.update(tenantPublicId, UpdateTenantRequest.convert(tenantRequest)))
    } pipeContent { tenant: Tenant =>
      TenantResponse(tenant)
    }
  }

  @PUT
  @Path("/{tenantId}/nss-keys")
  @ApiOperation(value = "Links an existing tenant to a NetApp Support Site account", response = classOf[TenantResponse])
  def setTenantNssKeys(@Suspended ar: AsyncResponse,
                       @PathParam("tenantId")@ApiParam("Public ID of the tenant to be updated") tenantPublicId: String,
                       @ApiParam(required = true) changeNssKeysRequest: SetNssKeysRequest): TenantResponse = {

    // Linking support-site keys counts as an update, so it needs the same tenant update
    // permission.
    permissionValidator.checkPermissions("tenant", "update", tenantPublicId)

    sync(ar) run {
      // Absent credentials are sent as empty strings; a request with only nssUserName passes "" as
      // the password.
      tenantFacade.setNssKeys(
        tenantPublicId,
        changeNssKeysRequest.nssUserName.getOrElse(""),
        changeNssKeysRequest.nssPassword.getOrElse(""))
    } pipeContent { tenant: Tenant =>
      TenantResponse(tenant)
    }
  }

  @DELETE
  @Path("/{tenantId}")
  @ApiOperation(value = "Deletes an existing tenant. " + "It is not possible to delete a tenant over " +
    "which working environments exist")
  /**
   * Deletion uses the wildcard delete annotation instead of a check scoped to tenantPublicId.
   */
  @RequiresPermissions(Array("tenant:delete:*"))
  def deleteTenant(@Suspended ar: AsyncResponse,
                   @PathParam("tenantId")
                   @ApiParam(value = "Public ID of the tenant to be deleted")
                   tenantPublicId: String): Unit = {
    sync(ar) run {
      tenantFacade.delete(tenantPublicId)
      // Whatever delete returns is discarded, and a unit result is produced so that noContent
      // replies with no body.
      ctf(())
    } noContent
  }

}

@ApiModel(value = "Tenant Response")
case class TenantResponse(
                           @(ApiModelProperty @field) name: String,
                           @(ApiModelProperty @field) publicId: String,
                           @(ApiModelProperty @field) costCenter: String,
                           @(ApiModelProperty @field) description: String,
                           @(ApiModelProperty @field) nssUserName: String,
                           @(ApiModelProperty @field) workingEnvironmentsInformation: Option[WorkingEnvironmentsInformation])

object TenantResponse {
  /**
   * tenant.nssUsername feeds nssUserName, and workingEnvironmentsInformation is always None for
   * responses built this way.
   */
  def apply(tenant: Tenant): TenantResponse = TenantResponse(
    tenant.name, tenant.publicId, tenant.costCenter, tenant.description, tenant.nssUsername, None)
}

case class WorkingEnvironmentsInformation(
                                           @ApiModelProperty(value = "Number of regions for which working environments exist over this tenant") regionsCount: Int,
                                           @ApiModelProperty(value = "Total reserved size of all working environments created over this tenant") totalReservedSize: Capacity,
                                           @ApiModelProperty(value = "Number of working environments created over this tenant") workingEnvironmentsCount: Int)
