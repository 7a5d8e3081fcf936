/*
 * Exposes the key store over REST. Its endpoints generate a key pair with a CSR, install CA-signed
 * or external certificates (with private keys) from JSON bodies or multipart uploads, read the
 * signed and self certificates, and list, add and delete user trusted certificates. Each endpoint
 * suspends its AsyncResponse and hands it to sync. An optional validate step produces the value
 * that the run step receives, and the chain ends with pipeContent or noContent. Uploaded files are
 * first written to temporary files by FileUploader and removed in an andThen step. A certificate
 * import that succeeds registers a callback that restarts the HTTPS connector once the response is
 * complete.
 */
package com.soltevo.oncloud.rest.keystore

import java.io.InputStream
import java.security.PrivateKey
import java.security.cert.{Certificate, X509Certificate}
import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, CompletionCallback, Suspended}
import javax.ws.rs.core.MediaType

import com.soltevo.oncloud.modules.support.utils.FileUploader
import com.soltevo.oncloud.modules.keystore._
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest.encryption.{InstallCertificatesAndPrivateKeyRequest, InstallCertificatesRequest, CsrResponse}
import com.soltevo.oncloud.rest.keystore.model.{CertificateSigningRequest, CertificateResponse}
import com.soltevo.oncloud.rest.validation.Validatable._
import com.soltevo.oncloud.server.OccmMain
import com.wordnik.swagger.annotations._
import org.apache.shiro.authz.annotation.RequiresPermissions
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput

import scala.collection.JavaConversions
import scala.util.control.NonFatal

/**
 * All endpoints default to JSON in and out; the multipart upload methods override Consumes
 * individually.
 */
@Path("/occm/key-store")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/occm:key-store")
class KeyStoreResource extends BaseResource {

  /**
   * A def, so the module is looked up from KeyStoreModuleOperations on every access rather than
   * captured once per resource instance.
   */
  def keyStoreModule: KeyStoreModule = KeyStoreModuleOperations.keyStoreModule
  /**
   * Created once per resource instance and shared by the trusted-certificate endpoints below.
   */
  val trustedCertificateManager = new TrustedCertificateManager

  /**
   * Restarts the HTTPS connector once the request completed successfully after a certificate import
   */
  def completeCertificateInstallation(@Suspended ar: AsyncResponse) = ar.register(new CompletionCallback {
    // JAX-RS calls this after the request has finished, with a null throwable on success, so the
    // connector restart never interrupts the response being written for the import itself.
    override def onComplete(throwable: Throwable): Unit = Option(throwable) match {
      case None =>
        logger.info("Restarting service")
        OccmMain.webServer.restartHttpsConnector()

      // A non-fatal failure means the import response did not complete normally, so the running
      // connector is left untouched and only a warning is logged.
      case Some(NonFatal(_)) =>
        logger.warn("Failed to install certificate. Skip restart https connector")

      // Fatal errors such as VirtualMachineError are rethrown rather than logged.
      case Some(fatal) =>
        throw fatal
    }
  }, Seq.empty[AnyRef]: _*)

  @POST
  @ApiOperation(value = "Generate new key pair and self certificate at key store and return a certificate signing request (CSR). This CSR can be signed by a CA",
    response = classOf[CsrResponse])
  @RequiresPermissions(Array("key_store:generate"))
  def generateKeysAndCertificateRequest(@Suspended ar: AsyncResponse, request: CertificateSigningRequest): CsrResponse =
    // The common name from the request is passed to generateKeysAndCSR, and the result is mapped
    // through the CsrResponse constructor before being piped to the client.
    sync(ar).run(keyStoreModule generateKeysAndCSR request.commonName map CsrResponse).pipeContent

  @POST
  @Path("/signed-certificate")
  @RequiresPermissions(Array("key_store:import_certificate"))
  @ApiOperation(value = "Validates and installs the provided root CA chain. Successive calls will overwrite any previously installed root CA chain",
    response = classOf[CertificateResponse])
  /**
   * The certificate text is validated first; the run block only receives the parsed chain when
   * validation passes.
   */
  def installSignedCertificate(@Suspended ar: AsyncResponse,
                               @ApiParam(value = "The CA signed certificate", required = true)
                               installCertificatesRequest: InstallCertificatesRequest): CertificateResponse =
    (sync(ar) validate ctf(keyStoreModule validateCertificate installCertificatesRequest.occmCertificate) run {
      certificates: Seq[X509Certificate] =>
        // The callback is registered only after this import returns, so a throwing import never
        // triggers the HTTPS restart.
        val signedCertificate = keyStoreModule importSignedCertificateToKeyStore certificates
        completeCertificateInstallation(ar)
        ctf(CertificateResponse(signedCertificate))
    }).pipeContent

  @POST
  @Path("/signed-certificate-file")
  @RequiresPermissions(Array("key_store:import_certificate"))
  @Consumes(Array(MediaType.MULTIPART_FORM_DATA))
  @ApiImplicitParams(Array(new ApiImplicitParam(dataType = "file", name = "certificate", value = "The CA signed certificate", paramType = "body")))
  @ApiOperation(value = "Validates and installs the provided root CA chain. Successive calls will overwrite any previously installed root CA chain",
    response = classOf[CertificateResponse])
  /**
   * Reads every body part of the "certificate" field as a stream; a request without that field
   * fails with IllegalArgumentException before anything is written to disk.
   */
  def installSignedCertificateFile(@ApiParam(access = "internal") input: MultipartFormDataInput,
                                   @HeaderParam("filename") @ApiParam("Certificate file name") filename: String,
                                   @Suspended ar: AsyncResponse): CertificateResponse = {

    // Extract multi-part certificate
    val parts = JavaConversions.asScalaBuffer(
      Option(input.getFormDataMap.get("certificate")).getOrElse(throw new IllegalArgumentException("The multi part certificate is missing"))).toList.map(_.getBody(classOf[InputStream], null))

    // Upload certificate to temporary location on disk
    val uploadedFile = FileUploader.uploadedFile(parts, filename)

    (sync(ar) validate (keyStoreModule validateCertificateFile uploadedFile) run { certificates: Seq[X509Certificate] =>
      val signedCertificate = keyStoreModule importSignedCertificateToKeyStore certificates
      completeCertificateInstallation(ar)
      ctf(CertificateResponse(signedCertificate))
    } andThen {
      // The catch-all case runs for any result, so the temporary file is removed whether
      // validation or import succeeded or failed.
      case _ =>
        // Remove temporary file on disk
        uploadedFile.delete()
    }).pipeContent
  }

  /**
   * Unlike the signed-certificate endpoints, this takes a certificate chain together with its own
   * private key instead of using the key pair generated by the CSR endpoint.
   */
  @POST
  @Path("/external-certificate")
  @ApiOperation(value = "Generate new key pair and self certificate at key store and return a certificate signing request (CSR). This CSR can be signed by a CA",
    response = classOf[CertificateResponse])
  @RequiresPermissions(Array("key_store:generate"))
  def installExternalSignedCertificate(@Suspended ar: AsyncResponse,
                                       @ApiParam(value = "The CA signed certificate and an associated private key", required = true)
                                       installExternalCertificatesRequest: InstallCertificatesAndPrivateKeyRequest): CertificateResponse =
    (sync(ar) validate {
      // Both validations run eagerly, one after the other, and ctf wraps the pair only when
      // neither throws.
      val certificates = keyStoreModule validateExternalCertificate installExternalCertificatesRequest.occmCertificate
      val privateKey = keyStoreModule validatePrivateKey installExternalCertificatesRequest.privateKey
      ctf((certificates, privateKey))
    } run { certificatesAndKey: (Seq[X509Certificate], PrivateKey) =>
      val (certificates, privateKey) = certificatesAndKey
      val signedCertificate = keyStoreModule importExternalCertificate(certificates, privateKey)
      completeCertificateInstallation(ar)
      ctf(CertificateResponse(signedCertificate))
    }).pipeContent

  @POST
  @Path("/external-certificate-file")
  @ApiOperation(value = "Generate new key pair and self certificate at key store and return a certificate signing request (CSR). This CSR can be signed by a CA",
    response = classOf[CertificateResponse])
  @RequiresPermissions(Array("key_store:generate"))
  @Consumes(Array(MediaType.MULTIPART_FORM_DATA))
  @ApiImplicitParams(Array(
    new ApiImplicitParam(dataType = "file", name = "certificate", value = "The CA signed certificate", paramType = "body"),
    new ApiImplicitParam(dataType = "file", name = "privateKey", value = "The private key associated with the CA signed certificate", paramType = "body")))
  /**
   * The certificate and private key arrive as two separate multipart fields, and each has its own
   * filename header.
   */
  def installExternalSignedCertificateFile(@ApiParam(access = "internal") input: MultipartFormDataInput,
                                           @HeaderParam("certificateFilename") @ApiParam("Certificate file name") certificateFilename: String,
                                           @HeaderParam("privateKeyFilename") @ApiParam("Private key file name") privateKeyFilename: String,
                                           @Suspended ar: AsyncResponse): CertificateResponse = {

    // Extract multi-part certificate
    val certificateParts = JavaConversions.asScalaBuffer(
      Option(input.getFormDataMap.get("certificate")).getOrElse(throw new IllegalArgumentException("The multi part certificate is missing"))).toList.map(_.getBody(classOf[InputStream], null))
    // Upload certificate to temporary location on disk
    val uploadedCertificateFile = FileUploader.uploadedFile(certificateParts, certificateFilename)

    // Extract multi-part private key
    val privateKeyParts = JavaConversions.asScalaBuffer(
      Option(input.getFormDataMap.get("privateKey")).getOrElse(throw new IllegalArgumentException("The multi part private key is missing"))).toList.map(_.getBody(classOf[InputStream], null))
    // Upload private key to temporary location on disk
    val uploadedPrivateKeyFile = FileUploader.uploadedFile(privateKeyParts, privateKeyFilename)

    (sync(ar) validate {
      // Sequenced through the for-comprehension, so the private key file is validated only after
      // the certificate file yields a chain.
      for {
        certificates <- keyStoreModule validateExternalCertificateFile uploadedCertificateFile
        privateKey <- keyStoreModule validatePrivateKeyFile uploadedPrivateKeyFile
      } yield (certificates, privateKey)
    } run { certificatesAndKey: (Seq[X509Certificate], PrivateKey) =>
      val (certificates, privateKey) = certificatesAndKey
      val signedCertificate = keyStoreModule importExternalCertificate(certificates, privateKey)
      completeCertificateInstallation(ar)
      ctf(CertificateResponse(signedCertificate))
    } andThen {
      // Both temporary files are removed for any outcome of the chain above.
      case _ =>
        // Remove temporary certificate and key files on disk
        uploadedCertificateFile.delete()
        uploadedPrivateKeyFile.delete()
    }).pipeContent
  }

  @GET
  @Path("/signed-certificate")
  @RequiresPermissions(Array("key_store:get_certificate"))
  @ApiOperation(value = "Retrieve the CA signed certificate of Cloud Manager key store, if one exists", response = classOf[CertificateResponse])
  def signedCertificate(@Suspended ar: AsyncResponse): Option[CertificateResponse] =
    // Wraps the module's optional signed certificate; the endpoint returns an Option, so the
    // absence of a certificate is carried through as a value.
    sync(ar).run(ctf(keyStoreModule.signedCertificate)).pipeContent

  @GET
  @Path("/self-certificate")
  @RequiresPermissions(Array("key_store:get_self_certificates"))
  @ApiOperation(value = "Retrieve the self certificate of Cloud Manager key store, if one exists", response = classOf[CertificateResponse])
  def selfCertificate(@Suspended ar: AsyncResponse): Option[CertificateResponse] =
    // Same shape as signedCertificate, but reads the key store's self certificate.
    sync(ar).run(ctf(keyStoreModule.selfCertificate)).pipeContent

  @GET
  @Path("/user-trusted-certificates")
  @RequiresPermissions(Array("key_store:get_certificate"))
  @ApiOperation(value = "Return existing trusted certificates added by the user from trust store",
    response = classOf[TrustedCertificateResponse], responseContainer = "List")
  def userTrustedCertificates(@Suspended ar: AsyncResponse): Seq[TrustedCertificateResponse] =
    // The request context is passed on to the manager, which lists the certificates the user added
    // to the trust store.
    sync(ar).run(trustedCertificateManager.getUserTrustedCertificates(requestContext)).pipeContent

  @POST
  @Path("/trusted-certificate-file")
  @RequiresPermissions(Array("key_store:import_certificate"))
  @ApiOperation(value = "Validates and installs the provided certificate in trust store", response = classOf[TrustedCertificateResponse])
  @Consumes(Array(MediaType.MULTIPART_FORM_DATA))
  @ApiImplicitParams(Array(
    new ApiImplicitParam(dataType = "file", name = "certificate", value = "certificate", paramType = "body")
  ))
  /**
   * Follows the same upload, validate and clean-up sequence as installSignedCertificateFile.
   * Validation yields a single certificate instead of a chain, and no HTTPS restart is registered.
   */
  def installTrustedCertificateFile(@ApiParam(access = "internal")input: MultipartFormDataInput,
                                    @HeaderParam("filename") @ApiParam("Trusted certificate file name") filename: String,
                                    @Suspended ar: AsyncResponse): TrustedCertificateResponse = {

    // Extract multi-part certificate
    val parts = JavaConversions.asScalaBuffer(
      Option(input.getFormDataMap.get("certificate")).getOrElse(throw new IllegalArgumentException("The multi part certificate is missing"))
    ).toList.map(_.getBody(classOf[InputStream], null))

    // Upload certificate to temporary location on disk
    val uploadedFile = FileUploader.uploadedFile(parts, filename)

    (sync(ar) validate (trustedCertificateManager.validateTrustedCertificateFile(uploadedFile)) run { certificate: X509Certificate =>
      // The result of installTrustedCertificate becomes the TrustedCertificateResponse piped to
      // the client.
      trustedCertificateManager.installTrustedCertificate(requestContext, certificate)
    } andThen {
      case _ =>
        // Remove temporary file on disk
        uploadedFile.delete()
    }).pipeContent
  }

  @DELETE
  @Path("/trusted-certificate/{certificateId}")
  @RequiresPermissions(Array("key_store:delete_certificate"))
  @ApiOperation(value = "Delete existing trusted certificate from trust store")
  def deleteTrustedCertificate(@Suspended ar: AsyncResponse,
                               @PathParam("certificateId") @ApiParam("The trusted certificate's ID") certificateId: String): Unit =
    // validateDeleteTrustedCertificate is called for its side effect of throwing on a bad ID; the
    // unit wrapped by ctf only lets the chain continue to the delete, which ends with noContent.
    sync(ar) validate {
      trustedCertificateManager validateDeleteTrustedCertificate certificateId
      ctf(())
    } run trustedCertificateManager.deleteTrustedCertificate(requestContext, certificateId) noContent
}

/**
 * Status is kept as a plain string; the TrustedCertificateStatus-based apply below fills it with
 * one of the three allowed names.
 */
case class TrustedCertificateResponse(
  @ApiModelProperty("ID") id: String,
  @ApiModelProperty(value = "Status", allowableValues = "ACTIVE, PENDING_DELETED, PENDING_INSTALLED") status: String,
  @ApiModelProperty("Certificate Info") certificateInfo: CertificateResponse)

case class InstallTrustedCertificateRequest(trustedCertificate: String)

object TrustedCertificateResponse {
  /**
   * The key store alias becomes the ID, and the enumeration value's toString gives its declared
   * name, for example "PENDING_INSTALLED".
   */
  def apply(alias: String, status: TrustedCertificateStatus.TrustedCertificateStatus, certificate: Certificate): TrustedCertificateResponse =
    TrustedCertificateResponse(alias, status.toString, CertificateResponse(certificate))
}

/**
 * The declared names double as the status strings sent to clients, so renaming a value changes the
 * API output.
 */
object TrustedCertificateStatus extends Enumeration {
  type TrustedCertificateStatus = Value
  val ACTIVE, PENDING_DELETED, PENDING_INSTALLED = Value
}
