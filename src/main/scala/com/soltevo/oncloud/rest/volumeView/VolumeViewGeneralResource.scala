/*
 * Serves the managed-volume settings REST endpoints under /managed/aws/vsa/volumes: NSS
 * credentials, the ONTAP Cloud password, required actions, the current user's details and AWS
 * tags. Each handler takes a suspended AsyncResponse and hands its body to the sync or async
 * builder from BaseResource. Handlers with a validate block pass the request to a validation
 * helper before the run block calls ManagedVolumesFacade. Reads finish with pipeContent and writes
 * with noContent. The case classes at the end are the JSON request and response bodies.
 */
package com.soltevo.oncloud.rest.volumeView

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.MediaType

import com.soltevo.oncloud.operations.managedvolumes.{ManagedVolumeRegisterValidation, ManagedVolumeValidation, ManagedVolumesFacade}
import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.rest.tenant.SetNssKeysRequest
import com.soltevo.oncloud.rest.user.model.UpdateUserRequest
import com.soltevo.oncloud.rest.validation.PatternValidators.VsaSvmPassword
import com.soltevo.oncloud.rest.vsa.AwsTag
import com.soltevo.oncloud.rest.BaseResource
import com.wordnik.swagger.annotations._
import org.apache.shiro.authz.annotation.RequiresPermissions

@Path("/managed/aws/vsa/volumes")
@Consumes(value = Array(MediaType.APPLICATION_JSON))
@Produces(value = Array(MediaType.APPLICATION_JSON))
@Api(value = "/volume-view:general")
class VolumeViewGeneralResource extends BaseResource {

  /**
   * These three helpers are lazy, so each one is built on first access and an endpoint builds only
   * the helpers it calls.
   */
  lazy val managedVolumesFacade = new ManagedVolumesFacade
  lazy val registerValidation = new ManagedVolumeRegisterValidation
  lazy val managedVolumeValidation = new ManagedVolumeValidation

  @GET
  @ApiOperation(value = "Return NSS user name", response = classOf[NssUserName])
  @Path("/nss-keys")
  @RequiresPermissions(value = Array("managed_volume:*"))
  def nssUserName(
    @Suspended ar: AsyncResponse
  ): NssUserName = sync(ar) run {
    // The facade's user name is wrapped in NssUserName so the JSON body is an object with an
    // nssUserName field and not a bare string.
    ctf(NssUserName(managedVolumesFacade.nssUserName))
  } pipeContent ()

  /**
   * This is the only handler that uses async(ar) instead of sync(ar), so registration goes through
   * a different builder path than the other endpoints.
   */
  @PUT
  @ApiOperation(value = "Register managed volumes to NetApp Support Site")
  @Path("/nss-keys")
  @RequiresPermissions(value = Array("managed_volume:*"))
  def registerWithKeys(
    @Suspended ar: AsyncResponse,
    @ApiParam(required = true)
    changeNssKeysRequest: SetNssKeysRequest
  ): Unit = async(ar) validate {
   registerValidation.nssKeysValidation(changeNssKeysRequest)
  } run {
   // The .get calls on both credential fields assume they are present, and the validate block
   // above is where that is checked.
   managedVolumesFacade.registerManagedVolumes(
      changeNssKeysRequest.nssUserName.get,
      changeNssKeysRequest.nssPassword.get
    )
  } noContent()

  @PUT
  @Path("/ontap-cloud-password")
  @ApiOperation(value = "Set ONTAP cloud password")
  @RequiresPermissions(value = Array("managed_volume:*"))
  def setOntapCloudPassword(
    @Suspended ar: AsyncResponse,
    @ApiParam(required = true)
    ontapCloudPasswordRequest: OntapCloudPasswordRequest
  ): Unit = sync(ar) run {
    managedVolumesFacade.setOntapCloudPassword(ontapCloudPasswordRequest.ontapCloudPassword)
  } noContent()

  @GET
  @Path("/ontap-cloud-password")
  @ApiOperation(value = "Return true if ONTAP cloud password exists", response = classOf[OntapCloudPasswordExists])
  @RequiresPermissions(value = Array("managed_volume:*"))
  def ontapCloudPasswordExists(
    @Suspended ar: AsyncResponse
  ): OntapCloudPasswordExists = sync(ar) run {
    // The companion OntapCloudPasswordExists is used as a function, so the Boolean inside the
    // returned container becomes a body shaped like {"exists": true}.
    managedVolumeValidation.ontapCloudPasswordExists map OntapCloudPasswordExists
  } pipeContent ()

  @GET
  @Path("/actions-required")
  @ApiOperation(value = "Return actions required", response = classOf[ActionRequiredResponse], responseContainer = "List")
  @RequiresPermissions(value = Array("managed_volume:*"))
  def actionsRequired(
    @Suspended ar: AsyncResponse
  ): Seq[ActionRequiredResponse] = sync(ar) run {
    managedVolumesFacade.actionsRequired
  } pipeContent ()

  /**
   * This is the only endpoint in the class without a RequiresPermissions annotation.
   */
  @PUT
  @Path("/update-user")
  @ApiOperation("Updates current user - email and name")
  def updateUserVolumeView(
    @Suspended ar: AsyncResponse,
    updateUserRequest: UpdateUserRequest
  ): Unit = sync(ar) run {
    ctf(managedVolumesFacade.updateUser(updateUserRequest))
  } noContent ()

  @PUT
  @Path("/aws-tags")
  @ApiOperation("Set Volume View AWS tags")
  @RequiresPermissions(value = Array("managed_volume:*"))
  def setVolumeViewAwsTags(
    @Suspended ar: AsyncResponse,
    @ApiParam(required = true)
    addTagsRequest: AddTagsRequest
  ): Unit = sync(ar) validate {
    // The tags are checked as a whole list before setAwsTags receives the same list.
    managedVolumeValidation.validateAwsTags(addTagsRequest.tags)
  } run {
    managedVolumesFacade.setAwsTags(addTagsRequest.tags)
  } noContent ()

  @GET
  @Path("/aws-tags")
  @ApiOperation(value = "Retrieves AWS tags set for Volume View", response = classOf[AwsTag], responseContainer = "List")
  @RequiresPermissions(value = Array("managed_volume:*"))
  def volumeViewAwsTags(
    @Suspended ar: AsyncResponse
  ): Seq[AwsTag] = sync(ar) run {
    managedVolumesFacade.awsTags()
  } pipeContent ()

}

/**
 * The password field is a VsaSvmPassword from PatternValidators, so its format rule comes from
 * that type and not from a String.
 */
case class OntapCloudPasswordRequest(
  @ApiModelProperty(value = "ONTAP Cloud password")
  ontapCloudPassword: VsaSvmPassword
)

case class OntapCloudPasswordExists(exists: Boolean)

case class NssUserName(nssUserName: String)

/**
 * Pairs one ActionRequired with the names of the volumes it affects.
 */
case class ActionRequiredResponse(actionRequired: ActionRequired, affectedVolumes: Seq[String])
case class AddTagsRequest(@ApiModelProperty(value = "Tags") tags: Seq[AwsTag])
