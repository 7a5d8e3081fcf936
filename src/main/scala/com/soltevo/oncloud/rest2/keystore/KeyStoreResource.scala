/*
 * Exposes REST endpoints for the key store: generating a key pair with a signing request,
 * installing a CA-signed certificate, and reading back the signed and self certificates. Each
 * handler obtains a KeyStoreModule through keyStoreModule and runs its work inside sync(ar), which
 * serves the suspended AsyncResponse. Installing happens in two stages. The validate block turns
 * the request's occmCertificate into an X509 chain, and only that chain reaches the run block,
 * which imports it, closes audit groups and restarts the HTTPS connector.
 */
package com.soltevo.oncloud.rest2.keystore

import java.security.cert.{Certificate, X509Certificate}
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs._

import com.soltevo.oncloud.modules.keystore.KeyStoreModule
import com.soltevo.oncloud.rest2.BaseResource
import com.soltevo.oncloud.rest2.encryption.{CsrResponse, InstallCertificatesRequest}
import com.soltevo.oncloud.rest2.keystore.model.{CertificateResponse, CertificateSigningRequest}
import com.soltevo.oncloud.server.OccmMain
import com.wordnik.swagger.annotations.{Api, ApiOperation, ApiParam}
import org.apache.shiro.authz.annotation.RequiresPermissions

@Path("/occm/key-store")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/occm:key-store")
class KeyStoreResource extends BaseResource {

  /**
   * Declared as a def, so KeyStoreModule() is evaluated again on every access and the resource
   * keeps no module in a field.
   */
  def keyStoreModule = KeyStoreModule()

  @POST
  @ApiOperation(value="Generate new key pair and self certificate at key store and return a certificate signing request (CSR). This CSR can be signed by a CA",
    response = classOf[CsrResponse])
  @RequiresPermissions(Array("key_store:generate"))
  def generateKeysAndCertificateRequest(@Suspended ar: AsyncResponse,
                                        request: CertificateSigningRequest) = sync(ar) run {
    // The common name from the request goes straight to the module, and the CSR it returns is
    // wrapped in a CsrResponse for the client to have signed by a CA.
    ctf(CsrResponse(keyStoreModule.generateKeysAndCSR(request.commonName)))
  } pipeContent

  @POST
  @Path("/signed-certificate")
  @RequiresPermissions(Array("key_store:import_certificate"))
  @ApiOperation(value = "Validates and installs the provided root CA chain. Successive calls will overwrite any previously installed root CA chain.",
    response = classOf[CertificateResponse])
  def installSignedCertificate(@Suspended ar: AsyncResponse,
                              @ApiParam(value = "The CA signed certificate", required = true)
                              installCertificatesRequest: InstallCertificatesRequest) = sync(ar) validate {
    ctf(keyStoreModule validateCertificate installCertificatesRequest.occmCertificate)
  } run { certificates: Seq[X509Certificate] =>
    val signedCertificate: Certificate = keyStoreModule importSignedCertificateToKeyStore certificates
    // Audit groups are ended and closed before the connector restart below, so no group is left in
    // progress while the restart happens.
    auditGroupFacade.endAuditGroup(requestContext)
    auditGroupFacade.closeAllInProgressAuditGroup()
    logger.info("Restarting service")
    // The HTTPS connector must be restarted to pick up the new certificate
    OccmMain.webServer.restartHttpsConnector
    // The response carries the certificate returned by the import, not the raw text that was
    // submitted.
    ctf(CertificateResponse(signedCertificate))
  } pipeContent

  @GET
  @Path("/signed-certificate")
  @RequiresPermissions(Array("key_store:get_certificate"))
  @ApiOperation(value = "Retrieve the CA signed certificate of OCCM key store, if one exists",
    response = classOf[CertificateResponse])
  def signedCertificate(@Suspended ar: AsyncResponse) = sync(ar) run {
    ctf(keyStoreModule.signedCertificate)
  } pipeContent

  @GET
  @Path("/self-certificate")
  @RequiresPermissions(Array("key_store:get_self_certificates"))
  @ApiOperation(value = "Retrieve the self certificate of OCCM key store, if one exists",
    response = classOf[CertificateResponse])
  def selfCertificate(@Suspended ar: AsyncResponse) = sync(ar) run {
    ctf(keyStoreModule.selfCertificate)
  } pipeContent

}
