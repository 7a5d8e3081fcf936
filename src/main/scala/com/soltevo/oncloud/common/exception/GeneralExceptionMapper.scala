/*
 * Maps every exception a REST call ends with to its HTTP answer: the status comes from the
 * exception's kind (bad request or a certificate the user gave that fails its checks 400, not logged in 401, not permitted 403, not found 404, not
 * acceptable 406, not allowed or still busy 409, anything else 500), and the body is an
 * ErrorResponse (message and root cause), or the response object the exception carries (setup and
 * validation failures). A JAX-RS WebApplicationException keeps its own status. The shared mapper
 * below (for answers queued for polling) returns each response object unchanged.
 */
package com.soltevo.oncloud.common.exception

import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.{MediaType, Response}
import javax.ws.rs.ext.{ExceptionMapper, Provider}

import com.soltevo.oncloud.audit.AuditRestWriter
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.encryption.{InvalidCertificate, InvalidCertificateDate}
import com.soltevo.oncloud.rest.JacksonContextResolver
import com.soltevo.oncloud.rest.setup.SetupResource.BadSetupRequestException
import com.soltevo.oncloud.rest.validation.{ViolationException, ViolationResponse}
import com.soltevo.oncloud.rs.common.exception.{BadRequestException, ErrorResponse, NotAcceptableException, OnGoingAsyncOperationException}
import com.soltevo.oncloud.simplicator.client.common.SimplicatorBadRequestException
import org.apache.shiro.authc.AuthenticationException
import org.apache.shiro.authz.{AuthorizationException, UnauthenticatedException}

@Provider
class GeneralExceptionMapper extends ExceptionMapper[Throwable] with Loggable {

  override def toResponse(exception: Throwable): Response = {
    val status = GeneralExceptionMapper.status(exception)
    if (status == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode) logger.error(s"Request failed: ${exception.getMessage}", exception)
    else logger.info(s"Request refused with $status: ${exception.getMessage}")
    AuditRestWriter.closeRefused(exception)
    Response.status(status).`type`(MediaType.APPLICATION_JSON_TYPE).entity(toResponseEntity(GeneralExceptionMapper.body(exception))).build()
  }

  /**
   * The body as JSON text, written with the REST layer's own mapper.
   */
  def toResponseEntity[T](response: T): Any = GeneralExceptionMapper.jsonMapper.writeValueAsString(response)
}

object GeneralExceptionMapper {

  lazy val jsonMapper = new JacksonContextResolver().objectMapper

  def status(exception: Throwable): Int = exception match {
    case e: WebApplicationException => e.getResponse.getStatus
    case _: BadRequestException | _: javax.ws.rs.BadRequestException | _: ViolationException | _: BadSetupRequestException |
         _: SimplicatorBadRequestException | _: IllegalArgumentException | _: InvalidCertificate | _: InvalidCertificateDate => 400
    case _: AuthenticationException | _: UnauthenticatedException => 401
    case _: OnCloudAuthorizationException | _: AuthorizationException => 403
    case _: ResourceNotFoundException => 404
    case _: NotAcceptableException => 406
    case _: DeleteResourceNotAllowedException | _: OnGoingAsyncOperationException => 409
    case _ => 500
  }

  def body(exception: Throwable): AnyRef = exception match {
    case e: BadSetupRequestException => e.response
    case e: ViolationException => ViolationResponse(e.getMessage, e.violations)
    case e => new ErrorResponse(Option(e.getMessage).getOrElse(e.getClass.getSimpleName), e)
  }
}

object AsyncGeneralExceptionMapper extends GeneralExceptionMapper {
  override def toResponseEntity[T](response: T): Any = response
}
