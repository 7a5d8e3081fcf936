/*
 * Exposes JSON REST endpoints for encryption settings: managing key manager CA certificates,
 * generating and reading a certificate signing request, and reading or installing the active
 * certificate. Each handler runs its body inside sync(ar).run and passes the outcome to the
 * suspended AsyncResponse via pipeContent, or noContent for the delete. Results are wrapped in ctf
 * before being returned. Operations that change state also add an AuditGroupRecord keyed by
 * requestContext.requestId. Every endpoint is guarded by a Shiro permission string. DAOs and the
 * encryption module are obtained through small factory defs, so each call gets whatever those defs
 * produce at that moment.
 */
package com.soltevo.oncloud.rest2.encryption

import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.MediaType
import javax.ws.rs.{Consumes, DELETE, GET, POST, Path, PathParam, Produces}

import com.soltevo.oncloud.audit.{AuditActionStatus, AuditGroupDao, AuditGroupRecord, status2String}
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.modules.encryption.{EncryptionModule, EncryptionUtils}
import com.soltevo.oncloud.modules.encryption.dao.KeyManagerCaCertificateDao
import com.soltevo.oncloud.modules.encryption.model.KeyManagerCaCertificate
import com.soltevo.oncloud.rest.encryption.CertificateResponse
import com.soltevo.oncloud.rest2.{BaseResource, JacksonContextResolver}
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.security.dao.UserDao
import com.wordnik.swagger.annotations._
import org.apache.shiro.authz.annotation.RequiresPermissions

@Path("/occm/encryption/key-managers-ca-certificates")
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
@Api(value = "/occm:encryption:key-managers-ca-certificates", description = "Key manager CA certificates operations")
class KeyManagerCaCertificateResource extends BaseResource {
  /**
   * Builds a new DAO on every call, so one handler can use several separate instances: the add
   * endpoint uses one for the duplicate scan and another for the save.
   */
  def makeKeyManagerCaCertificateDao() = new KeyManagerCaCertificateDao

  def makeAuditGroupDao() = new AuditGroupDao

  @GET
  @ApiOperation(value = "Retrieves all key managers CA certificates", response = classOf[CertificateResponse],
    responseContainer = "List")
  @RequiresPermissions(Array("encryption:get_certificates"))
  def keyManagersCaCertificates(@Suspended ar: AsyncResponse): Seq[CertificateResponse] = sync(ar).run {
    // Turns every stored certificate into a CertificateResponse. An empty store gives an empty
    // list, not an error.
    ctf(makeKeyManagerCaCertificateDao.getAll.map(CertificateResponse(_)))
  }.pipeContent

  @GET
  @Path("/{keyManagerCaCertificateId}")
  @RequiresPermissions(Array("encryption:get_certificates"))
  @ApiOperation(value = "Retrieves a specific key manager CA certificate", response = classOf[CertificateResponse])
  def keyManagerCaCertificate(@Suspended ar: AsyncResponse,
                              @ApiParam(value = "publicId of the key manager ca certificate", required = true)
                              @PathParam("keyManagerCaCertificateId") publicId: String): CertificateResponse = sync(ar).run {
    // For an unknown publicId, the helper below throws ResourceNotFoundException before any
    // response is built.
    ctf(CertificateResponse(keyManagerCaCertificateByPublicId(publicId)))
  }.pipeContent

  @POST
  @RequiresPermissions(Array("encryption:add_key_manager_ca_certificate"))
  @ApiOperation(value = "Adds a new key manager CA certificate", response = classOf[CertificateResponse])
  def addKeyManagerCaCertificate(@Suspended ar: AsyncResponse,
                                 @ApiParam(value = "Saves a key manager ca certificate request parameters",
                                   required = true)
                                 request: KeyManagerCaCertificateRequest): CertificateResponse = sync(ar).run {
    // Validation runs first, so a malformed certificate is rejected before any read or write. The
    // second argument is the operation label given to the validator.
    EncryptionUtils.decodeAndValidateCertificate(request.certificate,
      "Key manager CA certificate addition")

    // The duplicate test compares the stored certificate text with the request text exactly. The
    // same certificate with different whitespace or line endings is therefore not treated as a
    // duplicate.
    if (makeKeyManagerCaCertificateDao.getAll
      .exists(_.certificate == request.certificate)) {
      throw new BadRequestException("Key manager CA certificate already exists")
    }

    // The response comes from the value that save returns. That value, not the raw request, is
    // what the audit step serialises.
    ctf(CertificateResponse(makeKeyManagerCaCertificateDao.save(new KeyManagerCaCertificate(request.certificate))))

  }.andThen {
    // Runs after the body completes. The audit entry is derived by mapping over the completed
    // result, so it records the saved certificate's JSON.
    case r =>
      r.map(response => makeAuditGroupDao.addRecord(requestContext.requestId, AuditGroupRecord("Certificate Information",
        AuditActionStatus.Success, response.toJson)))
  }.pipeContent

  @DELETE
  @Path("/{keyManagerCaCertificateId}")
  @RequiresPermissions(Array("encryption:delete_key_manager_ca_certificate"))
  @ApiResponses(Array(
    new ApiResponse(
      code = 404,
      message = "Key manager ca certificate with the given ID does not exist")
  ))
  @ApiOperation(value = "Deletes an existing key manager CA certificate")
  def deleteKeyManagerCaCertificate(@Suspended ar: AsyncResponse,
                                    @ApiParam(value = "Public ID of the key manager ca certificate to be deleted",
                  required = true)
                                    @PathParam("keyManagerCaCertificateId") publicId: String): Unit = sync(ar).run {
    // The audit record is written before removal. Its lookup throws ResourceNotFoundException for
    // an unknown id, so a missing certificate produces neither an audit entry nor a removal, which
    // matches the documented 404.
    makeAuditGroupDao.addRecord(requestContext.requestId,
      AuditGroupRecord("Certificate Information", AuditActionStatus.Success, CertificateResponse(
        keyManagerCaCertificateByPublicId(publicId)).toJson))

    // Whatever removeByPublicId returns is discarded by noContent, so a successful call sends an
    // empty response.
    ctf(makeKeyManagerCaCertificateDao.removeByPublicId(publicId))
  } noContent()

  /**
   * Shared lookup for the get and delete endpoints. getByPublicId yields an Option; None becomes
   * ResourceNotFoundException with the id in the message.
   */
  def keyManagerCaCertificateByPublicId(publicId: String): KeyManagerCaCertificate = {
    makeKeyManagerCaCertificateDao.getByPublicId(publicId)
      .getOrElse(throw new ResourceNotFoundException(s"Could not find key manager certificate with public id " +
              s"$publicId"))
  }
}

@Path("/occm/encryption/csr")
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
@Api("/occm:encryption:csr")
class CsrResource extends BaseResource {
  def makeUserDao() = new UserDao

  def makeAuditGroupDao() = new AuditGroupDao

  /**
   * Because this is a def, EncryptionModule() is evaluated on every access rather than held in a
   * field.
   */
  def encryptionModule: EncryptionModule = EncryptionModule()

  @POST
  @ApiOperation(value = "Generates, stores and returns a certificate signing request (CSR). This CSR can be " +
    "signed by a CA and then installed in OCCM using /install_certificate. Successive calls will not overwrite " +
    "previously generated CSRs", response = classOf[CsrResponse])
  @RequiresPermissions(Array("encryption:generate_csr"))
  def generateCsr(@Suspended ar: AsyncResponse): CsrResponse = sync(ar).run {
    // The CSR is generated and persisted for the current user's email, and only its text is kept
    // for the response and the audit payload.
    val r = CsrResponse(encryptionModule.generateAndPersistCsr(makeUserDao.currentUser.email).getCsr)
    makeAuditGroupDao.addRecord(requestContext.requestId, AuditGroupRecord("Csr Information", AuditActionStatus
      .Success, r.toJson))
    // The audit record is added before the response is returned, so a failure in generation skips
    // auditing entirely.
    ctf(r)
  }.pipeContent

  @GET
  @RequiresPermissions(Array("encryption:get_csr"))
  @ApiOperation(value = "Retrieves the most recently generated CSR, if any exists", response = classOf[CsrResponse])
  def csr(@Suspended ar: AsyncResponse): Option[CsrResponse] = sync(ar).run {
    // Passes the Option through unchanged. With no pending CSR the endpoint returns an empty
    // Option rather than raising an error.
    ctf(encryptionModule.lastPendingCsr().map(CsrResponse(_)))
  }.pipeContent
}

case class CsrResponse(csr: String) {
  /**
   * Serialises with a fresh JacksonContextResolver on each call. Handlers use this as the audit
   * payload.
   */
  def toJson: String = new JacksonContextResolver().toJson(this)
}

@Path("/occm/encryption/certificate")
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
@Api("/occm:encryption:certificate")
class CertificateResource extends BaseResource {
  def makeAuditGroupDao() = new AuditGroupDao

  def encryptionModule: EncryptionModule = EncryptionModule()

  @GET
  @RequiresPermissions(Array("encryption:get_certificates"))
  @ApiOperation(value = "Retrieves the installed certificate, if one exists", response = classOf[CertificateResponse])
  def certificate(@Suspended ar: AsyncResponse): Option[CertificateResponse] = sync(ar).run {
    // This for-comprehension over an Option acts as a map: no active certificate gives None,
    // otherwise one CertificateResponse.
    ctf(for {
      cert <- encryptionModule.activeCertificate()
    } yield {
      CertificateResponse(cert)
    })
  }.pipeContent

  @POST
  @RequiresPermissions(Array("encryption:save_certificates"))
  @ApiOperation(value = "Validates and installs the provided certificate. Successive calls will overwrite any previously installed " +
    "certificate. The certificate must match a previously generated CSR", response = classOf[CertificateResponse])
  def installCertificate(@Suspended ar: AsyncResponse,
                         @ApiParam(value = "The certificate generated for Cloud Manager",
                           required = true) installCertificatesRequest: InstallCertificatesRequest): CertificateResponse = sync(ar).run {
    // The audit line below runs only if saveCertificate returns normally. If it throws, nothing is
    // audited.
    val r = CertificateResponse(encryptionModule.saveCertificate(installCertificatesRequest.occmCertificate))
    makeAuditGroupDao.addRecord(requestContext.requestId, AuditGroupRecord("Certificate Information", AuditActionStatus.Success, r.toJson))
    ctf(r)
  }.pipeContent
}

/**
  * Certificate
  *
  * @param occmCertificate The signed X509 certificate
  */
case class InstallCertificatesRequest(occmCertificate: String)

/**
 * Request body for adding a key manager CA certificate. The certificate text is validated by
 * EncryptionUtils and compared verbatim against stored certificates.
 */
case class KeyManagerCaCertificateRequest(certificate: String)
