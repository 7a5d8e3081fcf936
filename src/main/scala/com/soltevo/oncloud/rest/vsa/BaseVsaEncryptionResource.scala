/*
 * Exposes JAX-RS endpoints that change a working environment's encryption setup: replacing the key
 * manager CA certificate or the client certificate, and adding or removing a key manager. Every
 * endpoint follows the same chain. sync wraps the suspended AsyncResponse, and validate runs a
 * check from the shared EncryptionModule. run hands the validated value to an encryption flow
 * chosen for the injected VsaWorkingEnvironment. Finally, pipeContent or noContent shapes the
 * reply.
 */
package com.soltevo.oncloud.rest.vsa

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.Context

import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.modules.encryption.model.KeyManagerCaCertificate
import com.soltevo.oncloud.modules.encryption.{EncryptionModule, UpdateVsaClientCertificateValidationResponse}
import com.soltevo.oncloud.rest.encryption.CertificateResponse
import com.soltevo.oncloud.rest.{BaseResource, CaptainValidator}
import com.soltevo.oncloud.rs.RequiresStatus
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.wordnik.swagger.annotations._

/**
 * These apply to every method, so request and response bodies are JSON.
 */
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
class BaseVsaEncryptionResource extends BaseResource {

  /**
   * Built on first access and then shared by all endpoints of this instance; Scala initializes a
   * lazy val at most once.
   */
  lazy val encryptionModule = EncryptionModule()

  /**
   * The path id is only bound and documented here; the environment actually acted on is the
   * injected we.
   */
  @POST
  @Path("/{workingEnvironmentId}/update-key-manager-ca-certificate")
  @ApiOperation(value = "Updates the key manager CA certificate on the ONTAP Cloud system", response = classOf[CertificateResponse])
  @RequiresStatus(values = Array("ON"))
  def updateKeyManagerCaCertificate(@PathParam("workingEnvironmentId")
                                @ApiParam(value = "Public Id of working environment")
                                workingEnvironmentId: String,
                                @Context we: VsaWorkingEnvironment,
                                @Context statusValidator: CaptainValidator,
                                @ApiParam(value = "Update ONTAP Cloud key manager CA certificate request parameters", required = true)
                                request: UpdateKeyManagerCaCertificateRequest,
                                @ApiParam(access = "internal")@Suspended ar: AsyncResponse): CertificateResponse = {
    // The certificate id from the body is checked by the module, and the KeyManagerCaCertificate
    // it yields is what the run block receives.
    sync(ar)
      .validate(encryptionModule.updateVsaKeyManagerCACertificateValidation(we, statusValidator(), request.keyManagerCaCertificateId))
      .run { newKeyManagerCaCertificate: KeyManagerCaCertificate =>
      // The certificate the flow returns is wrapped by pipeContent into a CertificateResponse.
      VsaFlowFactory.encryptionFlowByWe(we).updateKeyManagerCaCertificate(newKeyManagerCaCertificate)
    }.pipeContent { x: KeyManagerCaCertificate => CertificateResponse(x)}
  }

  /**
   * Takes no request body; all certificate data comes from validation.
   */
  @POST
  @Path("/{workingEnvironmentId}/update-client-certificate")
  @ApiOperation(value = "Updates the client certificate on the ONTAP Cloud system", response = classOf[CertificateResponse])
  @RequiresStatus(values = Array("ON"))
  def updateClientCertificate(@PathParam("workingEnvironmentId")
                                @ApiParam(value = "Public Id of working environment")
                                workingEnvironmentId: String,
                                @Context we: VsaWorkingEnvironment,
                                @Context statusValidator: CaptainValidator,
                                @ApiParam(access = "internal")@Suspended ar: AsyncResponse): CertificateResponse = {
    // Validation yields an UpdateVsaClientCertificateValidationResponse that bundles the key
    // managers and the active certificate info.
    sync(ar)
      .validate(encryptionModule.updateVsaClientCertificateValidation(we, statusValidator()))
      .run { validationResponse: UpdateVsaClientCertificateValidationResponse =>
      // Both fields are passed on in this order, and the flow's result becomes the
      // CertificateResponse body.
      VsaFlowFactory.encryptionFlowByWe(we).updateClientCertificate(validationResponse.keyManagers, validationResponse.activeCertificateInfo)
    }.pipeContent { x => CertificateResponse(x)}
  }

  /**
   * The key manager IP comes from the path, not from a JSON body.
   */
  @POST
  @Path("/{workingEnvironmentId}/key-managers/{keyManagerIp}")
  @ApiOperation(value = "Adds a key manager to the ONTAP Cloud system")
  @RequiresStatus(values = Array("ON"))
  def addKeyManagerToVsa(@PathParam("workingEnvironmentId")
                          @ApiParam(value = "Public Id of working environment")
                          workingEnvironmentId: String,
                         @Context we: VsaWorkingEnvironment,
                         @Context statusValidator: CaptainValidator,
                         @PathParam("keyManagerIp")
                          @ApiParam(value = "Key manager IP address", required = true)
                          keyManagerIp: String,
                          @ApiParam(access = "internal")@Suspended ar: AsyncResponse): Unit = {
    // The IP goes into validation with the environment and status, and the keyManager it produces
    // is what the flow adds.
    sync(ar)
      .validate(encryptionModule.addKeyManagerValidation(we, statusValidator(), keyManagerIp))
      .run { keyManager =>
        // noContent discards the flow's result, so the caller gets no body.
        VsaFlowFactory.encryptionFlowByWe(we).addKeyManager(keyManager)
      }.noContent()
  }

  /**
   * Shares its path with addKeyManagerToVsa and differs only by HTTP method.
   */
  @DELETE
  @Path("/{workingEnvironmentId}/key-managers/{keyManagerIp}")
  @ApiOperation("Deletes a key manager from the ONTAP Cloud system")
  @RequiresStatus(values = Array("ON"))
  def deleteKeyManagerFromVsa(@PathParam("workingEnvironmentId")
                            @ApiParam(value = "Public Id of working environment")
                            workingEnvironmentId: String,
                                @Context we: VsaWorkingEnvironment,
                                @Context statusValidator: CaptainValidator,
                                @PathParam("keyManagerIp")
                                @ApiParam(value = "Key manager IP address", required = true)
                                keyManagerIp: String,
                                @ApiParam(access = "internal")@Suspended ar: AsyncResponse): Unit = {
    // Only the environment and status reach this validation; keyManagerIp does not.
    sync(ar)
      .validate(encryptionModule.deleteKeyManagerValidation(we, statusValidator()))
      .run {
        // The block takes no argument, and the path IP goes straight to the flow.
        VsaFlowFactory.encryptionFlowByWe(we).deleteKeyManager(keyManagerIp)
    }.noContent()
  }
}

/**
 * Body for updateKeyManagerCaCertificate; its id is read at that method's validate step.
 */
@ApiModel("UpdateKeyManagerCaCertificateRequest")
case class UpdateKeyManagerCaCertificateRequest(keyManagerCaCertificateId: String)
