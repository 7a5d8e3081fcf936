/*
 * REST endpoints under /vsa/encryption that change the encryption setup of a working environment:
 * replacing the key manager CA certificate, updating the client certificate, and adding or
 * removing key managers. Every handler builds the same chain on the suspended AsyncResponse. The
 * validate block calls an EncryptionModule check with the injected environment and the result of
 * statusValidator(). The value that check yields becomes the run block's argument for the matching
 * module action. Certificate updates reply with a CertificateResponse, and key manager changes
 * reply with no content.
 */
package com.soltevo.oncloud.rest2.vsa

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.{Context, MediaType}

import com.soltevo.oncloud.modules.encryption.EncryptionModule
import com.soltevo.oncloud.rest.encryption.CertificateResponse
import com.soltevo.oncloud.rest2.{BaseResource, CaptainValidator}
import com.soltevo.oncloud.rs.RequiresStatus
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.wordnik.swagger.annotations._

@Path("/vsa/encryption")
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
@Api(value = "/vsa:encryption")
class VsaEncryptionResource extends BaseResource {
  /**
   * Lazy, so the module is built on first use and then shared by every request served by this
   * resource instance.
   */
  lazy val encryptionModule = EncryptionModule()

  @POST
  @Path("/{workingEnvironmentId}/update-key-manager-ca-certificate")
  @ApiOperation(value = "Updates the key manager CA certificate on the Cloud ONTAP system",
    response = classOf[CertificateResponse])
  @RequiresStatus(values = Array("ON"))
  def updateKeyManagerCaCertificate(
    @PathParam("workingEnvironmentId") workingEnvironmentId: String,
    @Context we: VsaWorkingEnvironment,
    @Context statusValidator: CaptainValidator,
    @ApiParam(value = "Update Cloud ONTAP key manager CA certificate request parameters",
      required = true)
    request: UpdateKeyManagerCaCertificateRequest,
    @ApiParam(access = "internal")
    @Suspended ar: AsyncResponse) = {
    sync(ar)
      .validate {
        // The certificate id comes from the JSON body, and the check's result is the new
        // certificate that the action below installs.
        encryptionModule.updateVsaKeyManagerCACertificateValidation(we, statusValidator(),
          request.keyManagerCaCertificateId)
      }.run { newKeyManagerCaCertificate =>
        // The action's result is wrapped by CertificateResponse before it becomes the response
        // body.
        encryptionModule.updateVsaKeyManagerCACertificateAction(we, newKeyManagerCaCertificate)
      }.pipeContent(CertificateResponse(_))
  }

  @POST
  @Path("/{workingEnvironmentId}/update-client-certificate")
  @ApiOperation(value = "Updates the client certificate on the Cloud ONTAP system",
    response = classOf[CertificateResponse])
  @RequiresStatus(values = Array("ON"))
  def updateClientCertificate(
    @PathParam("workingEnvironmentId") workingEnvironmentId: String,
    @Context we: VsaWorkingEnvironment,
    @Context statusValidator: CaptainValidator,
    @ApiParam(access = "internal")
    @Suspended ar: AsyncResponse) = {
    sync(ar)
      .validate {
        // No request body is read here, and the check itself gathers everything the update needs.
        encryptionModule.updateVsaClientCertificateValidation(we, statusValidator())
      }.run { validationResponse =>
        // The action is given the active certificate info and key managers taken from the
        // validation result rather than looking them up again.
        encryptionModule.updateVsaClientCertificateAction(we, validationResponse.activeCertificateInfo,
          validationResponse.keyManagers)
      }.pipeContent(CertificateResponse(_))
  }

  @POST
  @Path("/{workingEnvironmentId}/key-managers/{keyManagerIp}")
  @ApiOperation(value = "Adds a key manager to the Cloud ONTAP system")
  @RequiresStatus(values = Array("ON"))
  def addKeyManagerToVsa(
    @PathParam("workingEnvironmentId") workingEnvironmentId: String,
    @Context we: VsaWorkingEnvironment,
    @Context statusValidator: CaptainValidator,
    @PathParam("keyManagerIp")
    @ApiParam(value = "Key manager IP address", required = true)
    keyManagerIp: String,
    @ApiParam(access = "internal")
    @Suspended ar: AsyncResponse) = {
    sync(ar)
      .validate {
        encryptionModule.addKeyManagerValidation(we, statusValidator(), keyManagerIp)
      }.run { keyManager =>
      // The action receives the key manager value produced by validation, not the raw IP string
      // from the path.
      encryptionModule.addKeyManagerAction(we, keyManager)
    }.noContent[Unit]
  }

  @DELETE
  @Path("/{workingEnvironmentId}/key-managers/{keyManagerIp}")
  @ApiOperation(value = "Deletes a key manager from the Cloud ONTAP system")
  @RequiresStatus(values = Array("ON"))
  def deleteKeyManagerFromVsa(
    @PathParam("workingEnvironmentId") workingEnvironmentId: String,
    @Context we: VsaWorkingEnvironment,
    @Context statusValidator: CaptainValidator,
    @PathParam("keyManagerIp")
    @ApiParam(value = "Key manager IP address", required = true)
    keyManagerIp: String,
    @ApiParam(access = "internal")
    @Suspended ar: AsyncResponse) = {
    sync(ar)
      .validate {
        // Only the environment and status are checked, so keyManagerIp plays no part in this step.
        encryptionModule.deleteKeyManagerValidation(we, statusValidator())
      }.run {
        // The run block takes no argument and passes the path's keyManagerIp straight to the
        // action.
        encryptionModule.deleteKeyManagerAction(we, keyManagerIp)
      }.noContent[Unit]
  }
}

/**
 * JSON body for the CA certificate update, giving the id of the certificate to install.
 */
@ApiModel("UpdateKeyManagerCaCertificateRequest")
case class UpdateKeyManagerCaCertificateRequest(keyManagerCaCertificateId: String)
