/*
 * Exposes tenant operations as JSON REST endpoints under /tenants, passing each request to a
 * TenantFacade. Each handler runs its facade call inside sync(ar) run {...} on the suspended
 * AsyncResponse and then finishes with pipeContent or noContent. Handlers that work on a single
 * tenant either check permissions for that tenant id before the call, or declare a wildcard Shiro
 * permission. Results that come back as a Tenant are mapped to TenantResponse through the
 * companion apply.
 */
package com.soltevo.oncloud.rest.tenant

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}

import com.soltevo.oncloud.common.{CommonPermissionValidator, ShiroPermissionValidator}
import com.soltevo.oncloud.facade.{TenantFacade, TenantFacadeImpl}
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.expands.Expands
import com.soltevo.oncloud.tenant.model.Tenant
import com.wordnik.swagger.annotations._
import org.apache.shiro.authz.annotation.RequiresPermissions

import scala.annotation.meta.field

@Path("/tenants")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/tenants", description = "Tenant operations")
class TenantsResource extends BaseResource {

  /**
   * A val, so one validator serves every call on this resource instance.
   */
  val permissionValidator: CommonPermissionValidator = new ShiroPermissionValidator()

  /**
   * A def, so each access builds a new TenantFacadeImpl; no facade state carries over between
   * calls.
   */
  def tenantFacade: TenantFacade = new TenantFacadeImpl

  @GET
  @ApiOperation(value = "Retrieves tenants that are visible to the currently logged in user",
    response = classOf[TenantResponse],
    responseContainer = "List")
  /**
   * Has no per-tenant permission check; the fields expansion is passed unchanged to the facade,
   * which builds the response list itself.
   */
  def list(@QueryParam("fields") fields: Expands, @Suspended ar: AsyncResponse): Seq[TenantResponse] =
    sync(ar) run {
      tenantFacade.tenantsResponse(fields)
    } pipeContent

  @GET
  @Path("/{tenantId}")
  @ApiOperation(value = "Retrieves a tenant", response = classOf[TenantResponse])
  def tenantById(@Suspended ar: AsyncResponse, @QueryParam("fields") fields: Expands, @PathParam("tenantId")
  @ApiParam(value = "Public Id of tenant", required = true) tenantId: String): TenantResponse = {
    // Runs on the request thread before anything is handed to sync, so the facade is reached only
    // after this check has been made for the tenant in the path.
    permissionValidator.checkPermissions("tenant", "get", tenantId)
    sync(ar) run {
      tenantFacade.tenantResponse(fields, tenantId)
    } pipeContent
  }

  @POST
  @ApiOperation(value = "Creates a new tenant", response = classOf[TenantResponse])
  @RequiresPermissions(Array("tenant:create:*"))
  def addTenant(@Suspended ar: AsyncResponse, @ApiParam(required = true) tenantRequest: AddTenantRequest): TenantResponse =
    sync(ar) run {
      // The facade returns a Tenant, which pipeContent passes through TenantResponse.apply; the
      // permission check comes from the @RequiresPermissions wildcard rather than a per-id check.
      tenantFacade.addTenant(AddTenantRequest.convert(tenantRequest))
    } pipeContent TenantResponse.apply

  @POST
  @Path("/{tenantId}/validate")
  @ApiOperation(value = "Validates existing tenant", response = classOf[ValidateTenant])
  def validateTenant(@Suspended ar: AsyncResponse, @PathParam("tenantId")
  @ApiParam(value = "Public Id of tenant", required = true) tenantPublicId: String): ValidateTenant = {
    // Checked with the "get" action, the same one used to read a tenant, even though this endpoint
    // is a POST.
    permissionValidator.checkPermissions("tenant", "get", tenantPublicId)
    sync(ar) run {
      tenantFacade.validateNssForExistingTenant(tenantPublicId)
    } pipeContent
  }

  @PUT
  @Path("/{tenantId}")
  @ApiOperation(value = "Updates an existing tenant", response = classOf[TenantResponse])
  def updateTenant(@PathParam("tenantId") @ApiParam(value = "Public Id of tenant",
    required = true) tenantPublicId: String,
                   @Suspended ar: AsyncResponse,
                   @ApiParam(value = "Tenant update request",
                     required = true) tenantRequest: UpdateTenantRequest): TenantResponse = {
    permissionValidator.checkPermissions("tenant", "update", tenantPublicId)
    sync(ar) run {
      // The facade call is wrapped in ctf before being returned from the run block.
      ctf(tenantFacade.update(tenantPublicId, UpdateTenantRequest.convert(tenantRequest)))
    } pipeContent TenantResponse.apply
  }

  @PUT
  @Path("/{tenantId}/nss-keys")
  @ApiOperation(value = "Links an existing tenant to a NetApp Support Site account", response = classOf[TenantResponse])
  def setTenantNssKeys(@Suspended ar: AsyncResponse, @PathParam("tenantId")
  @ApiParam("Public Id of the tenant to be updated") tenantPublicId: String,
                       @ApiParam(required = true) changeNssKeysRequest: SetNssKeysRequest): TenantResponse = {
    permissionValidator.checkPermissions("tenant", "update", tenantPublicId)
    sync(ar) run {
      // A missing user name or password is sent to the facade as an empty string rather than left
      // out.
      tenantFacade.setNssKeys(tenantPublicId,
        changeNssKeysRequest.nssUserName.getOrElse(""),
        changeNssKeysRequest.nssPassword.getOrElse(""))
    } pipeContent TenantResponse.apply
  }

  @DELETE
  @Path("/{tenantId}")
  @ApiOperation("Deletes an existing tenant. It is not possible to delete a tenant over which working environments exist")
  @RequiresPermissions(Array("tenant:delete:*"))
  def deleteTenant(@Suspended ar: AsyncResponse, @PathParam("tenantId")
  @ApiParam("Public Id of the tenant to be deleted") tenantPublicId: String): Unit = {
    sync(ar) run {
      tenantFacade.delete(tenantPublicId)
      // Returns ctf(()) so the block yields a value like updateTenant's, and noContent ends the
      // request without mapping a tenant body.
      ctf(())
    } noContent
  }
}

/**
 * Summary counts for the working environments built on a tenant; it appears only inside
 * TenantResponse.
 */
case class WorkingEnvironmentsInformation(@(ApiModelProperty @field)("Number of regions for which working environments exist over this tenant") regionsCount: Int,
                                          @(ApiModelProperty @field)("Total reserved size of all working environments created over this tenant") totalReservedSize: Capacity,
                                          @(ApiModelProperty @field)("Number of working environments created over this tenant") workingEnvironmentsCount: Int)

@ApiModel(value = "Tenant Response")
case class TenantResponse(@(ApiModelProperty @field) name: String,
                          @(ApiModelProperty @field) publicId: String,
                          @(ApiModelProperty @field) costCenter: String,
                          @(ApiModelProperty @field) description: String,
                          @(ApiModelProperty @field) nssUserName : String,
                          @(ApiModelProperty @field) workingEnvironmentsInformation: Option[WorkingEnvironmentsInformation])

/**
 * reason defaults to None.
 */
@ApiModel(value = "Validate Tenant Response")
case class ValidateTenant(isValid: Boolean, reason: Option[String] = None)

object TenantResponse {
  /**
   * Copies the five scalar fields from the Tenant and always sets workingEnvironmentsInformation
   * to None. As a result, responses built here for create, update and NSS-key calls never include
   * environment counts.
   */
  def apply(tenant: Tenant): TenantResponse = {
    TenantResponse(
      name = tenant.name,
      publicId = tenant.publicId,
      costCenter = tenant.costCenter,
      description= tenant.description,
      nssUserName = tenant.nssUsername,
      workingEnvironmentsInformation = None
    )
  }
}
