/*
 * Exposes REST endpoints for the encryption setup: creating and reading certificate signing
 * requests, installing and reading the Cloud Manager certificate, and managing a list of key
 * manager CA certificates. CSR and certificate handlers delegate to a DelegateCaOperations
 * instance. CA certificate handlers work directly against KeyManagerCaCertificateDao. Each handler
 * runs its body through sync(ar).run and completes the suspended AsyncResponse with pipeContent or
 * noContent. Handlers that change state also write a success record to the audit group facade,
 * with the response serialized to JSON as its parameters.
 */
package com.soltevo.oncloud.rest.encryption

import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.{BadRequestException, Consumes, Path, Produces}

import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.common.audit.model.{AddAuditGroupRecordRequest, AuditActionStatus, status2String}
import com.soltevo.oncloud.modules.encryption.{EncryptionModule, EncryptionUtils}
import com.soltevo.oncloud.modules.encryption.dao.KeyManagerCaCertificateDao
import com.soltevo.oncloud.modules.encryption.model.KeyManagerCaCertificate
import com.soltevo.oncloud.modules.encryption.operations.DelegateCaOperations
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest.JacksonContextResolver
import com.soltevo.oncloud.security.dao.UserDao
import com.wordnik.swagger.annotations._
import javax.ws.rs._
import org.apache.shiro.authz.annotation.RequiresPermissions

@Path("/occm/encryption/certificate")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/occm:encryption:certificate")
class CertificateResource extends BaseResource {

  /**
   * Being a def, each access builds a new EncryptionModule rather than reusing one.
   */
  def encryptionModule: EncryptionModule = EncryptionModule()

  /**
   * A val, so every request served by this resource instance shares one operations object.
   */
  val certificationInfoOperations: DelegateCaOperations = new DelegateCaOperations()

  @GET
  @RequiresPermissions(Array("encryption:get_certificates"))
  @ApiOperation(value = "Retrieves the installed certificate, if one exists", response = classOf[CertificateResponse])
  def certificate(@Suspended ar: AsyncResponse): Option[CertificateResponse] = sync(ar).run {
    // Yields None when no certificate is active, giving an empty Option rather than an error.
    ctf(certificationInfoOperations.activeCertificate().map(CertificateResponse(_)))
  } pipeContent()

  @POST
  @RequiresPermissions(Array("encryption:save_certificates"))
  @ApiOperation(value = "Validates and installs the provided certificate. Successive calls will overwrite any previously installed certificate. " +
    "The certificate must match a previously generated CSR", response = classOf[CertificateResponse])
  def installCertificate(@Suspended ar: AsyncResponse,
                         @ApiParam(value = "The certificate generated for Cloud Manager", required = true) installCertificatesRequest: InstallCertificatesRequest): CertificateResponse = sync(ar).run {
    // Saves the submitted certificate string and returns the saved result as the response; per the
    // operation description, it replaces any earlier certificate.
    ctf(CertificateResponse(certificationInfoOperations.saveCertificate(installCertificatesRequest.occmCertificate)))
  } andThen {
    // The audit record is written through r.map, so it is tied to the produced CertificateResponse
    // and uses its JSON as the audit parameters.
    case r => r.map(r => {
      auditGroupFacade addRecord AddAuditGroupRecordRequest(requestContext.requestId, actionName = "Certificate Information",
        status = status2String(AuditActionStatus.Success), actionParameters = Option(r.toJson))
    })
  } pipeContent()
}

@Path("/occm/encryption/csr")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/occm:encryption:csr")
class CsrResource extends BaseResource {

  /**
   * Factory method, so each call gets its own UserDao.
   */
  def makeUserDao(): UserDao = new UserDao()

  def encryptionModule: EncryptionModule = EncryptionModule()

  val certificationInfoOperations: DelegateCaOperations = new DelegateCaOperations()

  @POST
  @ApiOperation(value = "Generates, stores and returns a certificate signing request (CSR). This CSR can be signed by a CA and " +
    "then installed in Cloud Manager using /install_certificate. Successive calls will not overwrite previously generated CSRs", response = classOf[CsrResponse])
  @RequiresPermissions(Array("encryption:generate_csr"))
  def generateCsr(@Suspended ar: AsyncResponse): CsrResponse = sync(ar).run {
    // The CSR is generated under the calling user's email. The result of generateAndPersistCsr is
    // mapped directly instead of being wrapped in ctf as the other handlers do.
    certificationInfoOperations.generateAndPersistCsr(requestContext.currentUser.email).map(certInfo => CsrResponse(certInfo.getCsr()))
  } andThen {
    // As with certificate installation, the audit entry records the CSR response JSON through
    // r.map.
    case r => r.map(r => {
      auditGroupFacade addRecord AddAuditGroupRecordRequest(requestContext.requestId, actionName = "Csr Information",
        status = status2String(AuditActionStatus.Success), actionParameters = Option(r.toJson))
    })
  } pipeContent()

  @GET
  @RequiresPermissions(Array("encryption:get_csr"))
  @ApiOperation(value = "Retrieves the most recently generated CSR, if any exists", response = classOf[CsrResponse])
  def csr(@Suspended ar: AsyncResponse): Option[CsrResponse] = sync(ar).run {
    // Passes the CsrResponse companion as the mapping function. An absent pending CSR yields None.
    ctf(certificationInfoOperations.lastPendingCsr().map(CsrResponse))
  } pipeContent()
}

@Path("/occm/encryption/key-managers-ca-certificates")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/occm:encryption:key-managers-ca-certificates", description = "Key manager CA certificates operations")
class KeyManagerCaCertificateResource extends BaseResource {
  import EncryptionUtils.decodeAndValidateCertificate

  /**
   * Every call creates a fresh DAO, so separate steps in one handler each use their own instance.
   */
  def makeKeyManagerCaCertificateDao(): KeyManagerCaCertificateDao = new KeyManagerCaCertificateDao()

  @GET
  @ApiOperation(value = "Retrieves all key managers CA certificates", response = classOf[CertificateResponse], responseContainer = "List")
  @RequiresPermissions(Array("encryption:get_certificates"))
  def keyManagersCaCertificates(@Suspended ar: AsyncResponse): Seq[CertificateResponse] = sync(ar).run {
    // Returns an empty sequence when no CA certificates are stored.
    ctf(makeKeyManagerCaCertificateDao().getAll().map(CertificateResponse(_)))
  } pipeContent()

  @GET
  @RequiresPermissions(Array("encryption:get_certificates"))
  @Path("/{keyManagerCaCertificateId}")
  @ApiOperation(value = "Retrieves a specific key manager CA certificate", response = classOf[CertificateResponse])
  def keyManagerCaCertificate(@Suspended ar: AsyncResponse,
      @ApiParam(value = "Public Id of the key manager ca certificate", required = true)  @PathParam("keyManagerCaCertificateId") publicId: String): CertificateResponse = sync(ar).run {
    // A missing id surfaces as the ResourceNotFoundException thrown by
    // keyManagerCaCertificateByPublicId.
    ctf(CertificateResponse(keyManagerCaCertificateByPublicId(publicId)))
  } pipeContent()

  @POST
  @RequiresPermissions(Array("encryption:add_key_manager_ca_certificate"))
  @ApiOperation(value = "Adds a new key manager CA certificate", response = classOf[CertificateResponse])
  def addKeyManagerCaCertificate(@Suspended ar: AsyncResponse,
                                 @ApiParam(value = "Saves a key manager ca certificate request parameters", required = true) request: KeyManagerCaCertificateRequest): CertificateResponse = sync(ar).run {
    // Validation runs first and its return value is discarded. A certificate that fails it never
    // reaches the duplicate check or the save.
    decodeAndValidateCertificate(request.certificate, "Key manager CA certificate addition")
    // Duplicates are found by exact string equality over all stored certificates. The same
    // certificate with different whitespace or line breaks is not treated as existing, and fold
    // turns a match into a BadRequestException.
    makeKeyManagerCaCertificateDao().getAll().find(_.certificate == request.certificate)
      .fold[Unit](())(_ => throw new BadRequestException("Key manager CA certificate already exists"))
    // Stores a new record built only from the certificate text and returns the saved entity.
    ctf(CertificateResponse(makeKeyManagerCaCertificateDao().save(KeyManagerCaCertificate(certificate = request.certificate))))
  } andThen {
    case r => r.map( r => {
      auditGroupFacade addRecord AddAuditGroupRecordRequest(requestContext.requestId, actionName = "Certificate Information",
        status = status2String(AuditActionStatus.Success), actionParameters = Option(r.toJson))
    })
  } pipeContent()

  @DELETE
  @RequiresPermissions(Array("encryption:delete_key_manager_ca_certificate"))
  @Path("/{keyManagerCaCertificateId}")
  @ApiOperation("Deletes an existing key manager CA certificate")
  @ApiResponses(Array(
    new ApiResponse(code = 404, message = "Key manager ca certificate with the given ID does not exist")
  ))
  def deleteKeyManagerCaCertificate(@Suspended ar: AsyncResponse,
      @ApiParam(value = "Public Id of the key manager ca certificate to be deleted", required = true) @PathParam("keyManagerCaCertificateId") publicId: String): Unit = sync(ar).run {
    // The lookup inside this audit call throws when the id is unknown, so a missing certificate
    // fails before any audit or delete. The audit record is written before removal, so it exists
    // even if the removal then fails.
    auditGroupFacade addRecord AddAuditGroupRecordRequest(requestContext.requestId, actionName = "Certificate Information",
      status = status2String(AuditActionStatus.Success), actionParameters = Option(CertificateResponse(keyManagerCaCertificateByPublicId(publicId)).toJson))
    // Removal happens only after the lookup above has confirmed the id exists.
    makeKeyManagerCaCertificateDao().removeByPublicId(publicId)
    // There is no body to return; noContent completes the response without content.
    ctf(())
  } noContent()

  /**
   * Shared by the get and delete handlers, this turns an absent DAO result into
   * ResourceNotFoundException carrying the requested id.
   */
  def keyManagerCaCertificateByPublicId(publicId: String): KeyManagerCaCertificate = {
    makeKeyManagerCaCertificateDao().getByPublicId(publicId)
      .getOrElse(throw new ResourceNotFoundException(s"Could not find key manager certificate with public id $publicId"))
  }
}

case class CsrResponse(csr: String) {
  /**
   * Builds a new JacksonContextResolver on every call to serialize this response for audit
   * parameters.
   */
  def toJson = new JacksonContextResolver().toJson(this)
}

/**
 * Request body for certificate installation; occmCertificate is passed as is to saveCertificate.
 */
case class InstallCertificatesRequest(occmCertificate: String)

case class InstallCertificatesAndPrivateKeyRequest(occmCertificate: String, privateKey: String)

/**
 * Request body for adding a CA certificate; the text is validated, compared with stored
 * certificates and saved unchanged.
 */
case class KeyManagerCaCertificateRequest(certificate: String)
