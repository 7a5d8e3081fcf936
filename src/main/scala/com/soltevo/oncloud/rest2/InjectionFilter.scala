/*
 * Before a resource method runs, this filter finds a working environment ID in the request path,
 * query or JSON body, loads the matching VSA or on-prem entity and pushes it into the RESTEasy
 * context so the method can take it as a parameter. When the method also takes a CaptainValidator
 * and carries RequiresStatus, a validator built around that entity is pushed too; calling it later
 * checks the environment's live status, and optionally fetches a named volume, against the
 * annotation's allowed statuses. Lookup failures are not thrown from the filter but stored on the
 * request under DELAYED_EXCEPTION. A RequestContext with action name, caller, caching and audit
 * flags and referrer is then set and copied into the logging MDC.
 */
package com.soltevo.oncloud.rest2

import javax.annotation.Priority
import javax.ws.rs.container.{ContainerRequestContext, ContainerRequestFilter, ResourceInfo}
import javax.ws.rs.core.{Context, MediaType, MultivaluedMap}
import javax.ws.rs.ext.Provider

import com.soltevo.oncloud.annotations.{ExcludeCache, IncludeCache}
import com.soltevo.oncloud.audit.AuditBinding
import com.soltevo.oncloud.common.dao.{BaseEntityDao, BaseEntityDaoImpl}
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.common.model.BaseEntity
import com.soltevo.oncloud.common.utils.IoUtils
import com.soltevo.oncloud.common.{CallerInfo, RequestContext, SuperCool, WorkingEnvironment, ZapiAccess}
import com.soltevo.oncloud.fasworkingenvironment.model.FasWorkingEnvironment
import com.soltevo.oncloud.logging.MDCUtils
import com.soltevo.oncloud.onpremise.dao.OnPremWorkingEnvironmentDao
import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations
import com.soltevo.oncloud.operations.workingenvironments.OnPremWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.volume.model.VolumeIdentifier
import com.soltevo.oncloud.rs.RequiresStatus
import com.soltevo.oncloud.simplicator.client.zapi.Messages
import com.soltevo.oncloud.workingenvironment.model.status.{VsaWorkingEnvironmentStatusOperations, WorkingEnvironmentStatusExtended}
import com.soltevo.oncloud.workingenvironment.dao.VsaWorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.WorkingEnvironmentStatus
import com.soltevo.oncloud.zapi.ZapiClient
import org.apache.shiro.SecurityUtils
import org.jboss.resteasy.spi.ResteasyProviderFactory
import com.soltevo.oncloud.simplicator.auto.JsonSupport.mapper

import scala.collection.JavaConversions._
import scala.concurrent.Future
import scala.concurrent.Future.successful
import SuperCool._

/**
 * VSA validator: status comes from the instance-stack ONTAP status calculation, and the
 * environment itself serves as ZAPI access for the volume lookup.
 */
class VsaCaptainValidator(val validStatuses: Seq[String], val vsaWorkingEnvironment: VsaWorkingEnvironment, val volumeIdentifier: Option[VolumeIdentifier] = None) extends CaptainValidator {
  override def zapiAccess(): ZapiAccess = vsaWorkingEnvironment

  override def status(): Future[WorkingEnvironmentStatus] =
    new VsaWorkingEnvironmentStatusOperations().calculateInstanceStackOntapStatus(vsaWorkingEnvironment).map[com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.WorkingEnvironmentStatus](_.status)
}

/**
 * On-prem validator: status is asked of the cluster using the environment's ZAPI credentials.
 */
class OnpremCaptainValidator(val validStatuses: Seq[String], val onPremWorkingEnvironment: OnPremWorkingEnvironment, val volumeIdentifier: Option[VolumeIdentifier] = None) extends CaptainValidator {
  override def status(): Future[WorkingEnvironmentStatus] =
    new OnPremWorkingEnvironmentOperations().status(onPremWorkingEnvironment.zapiCredentials)
      .map[WorkingEnvironmentStatus](_.status)

  override def zapiAccess(): ZapiAccess = onPremWorkingEnvironment
}

object CaptainValidator {
  object ValidationResult {
    def apply(status: WorkingEnvironmentStatus): ValidationResult = ValidationResult(status, None)
  }

  /**
   * volume is Some only when a volume identifier was given and the volume was found; the companion
   * apply builds the status-only form.
   */
  case class ValidationResult(status: WorkingEnvironmentStatus, volume: Option[Messages.Volume])
}

/**
 * Implementations supply the allowed status names, the status source and ZAPI access; apply
 * combines them into one check.
 */
trait CaptainValidator extends ZapiClient {
  import CaptainValidator._
  val validStatuses: Seq[String]
  def zapiAccess(): ZapiAccess
  val volumeIdentifier: Option[VolumeIdentifier]

  def status(): Future[WorkingEnvironmentStatus]

  /**
   * Status is fetched first, and the volume is looked up only if a volume identifier exists and
   * the status is ON. Otherwise volume stays None, so a volume request on an environment that is
   * not ON fails in validate, on status if it is not allowed or else as volume not found.
   */
  def apply(): Future[ValidationResult] = for {
    status <- status()
    volume <- FutureOpt(volumeIdentifier).flatMap2(v =>
      if (status == WorkingEnvironmentStatus.ON)
        new GeneralVolumeOperations().volume(zapiAccess.zapiCredentials, v.svmName, v.name)
      else
        successful(None)
      ).future
  } yield validate(status, volumeIdentifier, volume)

  protected def validate(status: WorkingEnvironmentStatus, volumeIdentifier: Option[VolumeIdentifier], volume: Option[Messages.Volume]): ValidationResult = {
    // An empty list accepts any status; otherwise status.toString must equal an entry exactly,
    // e.g. validStatuses Seq("ON") with status OFF gives a bad request naming "ON".
    if (validStatuses.nonEmpty && !validStatuses.contains(status.toString)) {
      throw new BadRequestException(s"Operation may only be performed on working environments whose status is: ${validStatuses.mkString(", ")}")
    }

    // A given volume identifier with no volume returned throws not found; with no identifier the
    // volume is None and no lookup happened.
    ValidationResult(
      status = status,
      volume = volumeIdentifier.map(v => volume.getOrElse(throw new ResourceNotFoundException(s"Volume ${v.name} was not found in SVM ${v.svmName}")))
    )
  }

  protected def validate(status: WorkingEnvironmentStatusExtended): WorkingEnvironmentStatus = status.status
}

object InjectionFilter {
  /**
   * Request property key under which the filter keeps a lookup failure instead of throwing it.
   */
  val DELAYED_EXCEPTION = "injectionFilterDelayedException"
}

/**
 * The Priority value orders this filter among other JAX-RS request filters, lower values running
 * earlier.
 */
@Provider
@Priority(2980)
class InjectionFilter extends ContainerRequestFilter with WorkingEnvironmentExtractor with MDCUtils {
  /**
   * Injected by JAX-RS; the matched resource method's parameter types and annotations decide what
   * gets loaded and pushed.
   */
  @Context var resourceInfo: ResourceInfo = _
  /**
   * These DAOs are created once per filter instance and used by every request it handles.
   */
  val userDao = new UserDao
  val onPremWorkingEnvironmentDao = new OnPremWorkingEnvironmentDao
  val vsaWorkingEnvironmentDao = new VsaWorkingEnvironmentDao
  val fasWorkingEnvironmentDao = new BaseEntityDaoImpl[FasWorkingEnvironment]

  override def filter(ctx: ContainerRequestContext): Unit = {

    // Both run outside the try, so an error while reading the body or parsing its JSON leaves the
    // filter directly instead of being delayed.
    val workingEnvironmentIdOption = extractWorkingEnvironmentId(ctx)
    val volumeIdentifierOption = extractVolumeIdentifier(ctx)

    // Every failure, including a missing ID or an unknown environment, is kept on the request and
    // the context is still built with no working environment, so caller info and MDC are set for
    // failed requests too.
    val weOption =
      try {
        injectWorkingEnvironmentAndValidator(workingEnvironmentIdOption, volumeIdentifierOption)
      } catch {
        case e: Throwable =>
          // Keep the exception on the request so it can be thrown later.
          ctx.setProperty(InjectionFilter.DELAYED_EXCEPTION, e)
          None
      }

    injectRequestContext(weOption, ctx)
  }

  /**
   * Where the ID came from picks the error: an unknown ID in the path is not found, while one in
   * the query or body is a bad request, e.g. LocationId("path", "x") with no entity throws
   * ResourceNotFoundException.
   */
  private def throwIfNotFound[A <: BaseEntity](dao: BaseEntityDao[A], locationId: LocationId): A = {
    dao.getByPublicId(locationId.id).getOrElse {
      val msg = "The requested working environment could not be found"
      val e = locationId.location match {
        case "query" => new BadRequestException(msg)
        case "path" => new ResourceNotFoundException(msg)
        case "entity" => new BadRequestException(msg)
      }
      throw e
    }
  }

  def injectWorkingEnvironmentAndValidator(workingEnvironmentId: Option[LocationId], volumeIdentifier: Option[VolumeIdentifier]): Option[WorkingEnvironment] = {
    // The first parameter type matching VSA, on-prem or FAS decides what is loaded. A method
    // declaring none of them gets None even when an ID is present, and the ID is then not
    // required.
    val expectedWeClass = resourceInfo.getResourceMethod.getParameterTypes.find(c => c == classOf[VsaWorkingEnvironment] || c == classOf[OnPremWorkingEnvironment] || c == classOf[FasWorkingEnvironment])
    expectedWeClass.flatMap(clazz => Option {
      val workingEnvironmentLocationId: LocationId = workingEnvironmentId.getOrElse(throw new BadRequestException("Working environment ID was not specified as a parameter."))
      if (clazz == classOf[VsaWorkingEnvironment]) {
        val workingEnvironment: VsaWorkingEnvironment = throwIfNotFound(vsaWorkingEnvironmentDao, workingEnvironmentLocationId)
        // Pushing the entity lets the resource method receive it as a context parameter of that
        // type; the validator built next wraps the same entity.
        ResteasyProviderFactory.pushContext(classOf[VsaWorkingEnvironment], workingEnvironment)
        injectValidator(x => new VsaCaptainValidator(x, workingEnvironment, volumeIdentifier))
        workingEnvironment
      }
      else if (clazz == classOf[OnPremWorkingEnvironment]) {
        val workingEnvironment: OnPremWorkingEnvironment = throwIfNotFound(onPremWorkingEnvironmentDao, workingEnvironmentLocationId)
        ResteasyProviderFactory.pushContext(classOf[OnPremWorkingEnvironment], workingEnvironment)
        injectValidator(x => new OnpremCaptainValidator(x, workingEnvironment, volumeIdentifier))
        workingEnvironment
      }
      else {
        // A FAS working environment is pushed for the method alone; it is no WorkingEnvironment, so
        // the request context gets none.
        val workingEnvironment: FasWorkingEnvironment = throwIfNotFound(fasWorkingEnvironmentDao, workingEnvironmentLocationId)
        ResteasyProviderFactory.pushContext(classOf[FasWorkingEnvironment], workingEnvironment)
        null
      }
    })
  }

  /**
   * Taking a constructor keeps this method independent of the environment type. A validator is
   * pushed only when the method has RequiresStatus and declares a CaptainValidator parameter, with
   * the annotation's values as allowed statuses.
   */
  def injectValidator(validatorConstructor: Seq[String] => CaptainValidator) {
    val method = resourceInfo.getResourceMethod
    Option(method.getAnnotation(classOf[RequiresStatus])).foreach { requiresStatusAnnotation =>
      method.getParameterTypes.find(_ == classOf[CaptainValidator]).foreach { clazz =>
        ResteasyProviderFactory.pushContext(classOf[CaptainValidator], validatorConstructor(requiresStatusAnnotation.values()))
      }
    }
  }

  /**
   * Caching is on when IncludeCache is present, or when the request is not audited and
   * ExcludeCache is absent; an audited request without IncludeCache gives false.
   */
  def requestCaches(): Boolean = {
    val notAuditRequestNotExcludeCache = !requestAudits && !resourceInfo.getResourceMethod.isAnnotationPresent(classOf[ExcludeCache])
    val includeCache = resourceInfo.getResourceMethod.isAnnotationPresent(classOf[IncludeCache])
    includeCache || notAuditRequestNotExcludeCache // IncludeCache enables caching even on audited requests.
  }

  def requestAudits(): Boolean = AuditBinding.isAuditedRequest(resourceInfo)

  def injectRequestContext(workingEnvironmentOption: Option[WorkingEnvironment], ctx: ContainerRequestContext): RequestContext = {
    // Capitalizes the method name and puts a space before each capital, e.g. "getVolumes" becomes
    // " Get Volumes", and trim drops the leading space to give "Get Volumes".
    val actionName = resourceInfo.getResourceMethod.getName.capitalize.map((c: Char) => if (c.isUpper) s" $c" else c).mkString.trim
    // With no Shiro principal, or no user for its ID, the caller is Anonymous.
    val callerInfo = Option(SecurityUtils.getSubject.getPrincipal)
      .flatMap(principal => userDao.getByPublicId(principal.toString))
      .fold(CallerInfo.Anonymous)(user => CallerInfo(user))
    // Only the first Referer value is used; a missing header gives None.
    val referrer = Option(ctx.getHeaders.get("Referer")).flatMap(_.headOption)

    val requestContext = RequestContext(actionName, workingEnvironmentOption, callerInfo, requestCaches, requestAudits, referrer)
    RequestContext.set(requestContext)
    setMDC(requestContext)
    requestContext
  }
}

/**
 * location is "path", "query" or "entity" as set by extractWorkingEnvironmentId, and decides which
 * error throwIfNotFound raises.
 */
case class LocationId(location: String, id: String)

trait WorkingEnvironmentExtractor {
  val DESTINATION_WORKING_ENVIRONMENT = "destinationWorkingEnvironmentId"
  val WORKING_ENVIRONMENT_ID = "workingEnvironmentId"
  /**
   * workingEnvironmentId is tried before destinationWorkingEnvironmentId in both path and query.
   */
  val WORKING_ENVIRONMENT_PARAMETERS = Seq(WORKING_ENVIRONMENT_ID, DESTINATION_WORKING_ENVIRONMENT)

  /**
   * Only type and subtype are compared, so parameters such as charset still count as JSON; a null
   * media type does not.
   */
  def isJsonEntity(mediaType: MediaType): Boolean = {
    mediaType != null &&
      mediaType.getType == MediaType.APPLICATION_JSON_TYPE.getType &&
      mediaType.getSubtype == MediaType.APPLICATION_JSON_TYPE.getSubtype
  }

  /**
   * A VolumeIdentifier is built only when both volumeName and svmName path parameters exist.
   */
  def extractVolumeIdentifier(ctx: ContainerRequestContext): Option[VolumeIdentifier] = {
    extractFromMultivaluedMap(ctx.getUriInfo.getPathParameters, "volumeName") flatMap { volume =>
      extractFromMultivaluedMap(ctx.getUriInfo.getPathParameters, "svmName") map { theSvmName =>
        new VolumeIdentifier {
          override val svmName: String = theSvmName
          override val name: String = volume
        }
      }
    }
  }

  def extractWorkingEnvironmentId(ctx: ContainerRequestContext): Option[LocationId] = {
    // The body is read only for JSON media types; other types give an empty string, so body
    // lookups return None. Path beats query beats body, e.g. a query ID plus a body ID yields the
    // query one tagged "query".
    val entity = if (isJsonEntity(ctx.getMediaType)) IoUtils.extractRequestEntity(ctx) else ""

    // Working environment ID may either be in the path, query, or entity. Check each of these in turn.
    extractFromMultivaluedMap(ctx.getUriInfo.getPathParameters, WORKING_ENVIRONMENT_PARAMETERS).map(LocationId("path", _))
      .orElse(extractFromMultivaluedMap(ctx.getUriInfo.getQueryParameters, WORKING_ENVIRONMENT_PARAMETERS).map(LocationId("query", _)))
      .orElse(extractFromEntity(entity, WORKING_ENVIRONMENT_ID).map(LocationId("entity", _)))
      .orElse(extractFromEntity(entity, DESTINATION_WORKING_ENVIRONMENT).map(LocationId("entity", _)))
  }

  def extractFromMultivaluedMap(multivaluedMap: MultivaluedMap[String, String], key: String): Option[String] = extractFromMultivaluedMap(multivaluedMap, Seq(key))

  /**
   * Returns the first value of the first key present; getFirst gives null for a missing key, which
   * Option turns into None.
   */
  def extractFromMultivaluedMap(multivaluedMap: MultivaluedMap[String, String], keys: Seq[String]): Option[String] = keys.flatMap(key => Option(multivaluedMap.getFirst(key))).headOption

  /**
   * A blank body gives None. findValue also searches nested objects and returns the first match,
   * and asText gives the field's text form.
   */
  def extractFromEntity(entity: String, s: String): Option[String] = {
    if (entity.trim.isEmpty)
      None
    else {
      val jsonNode = mapper.readTree(entity)
      Option(jsonNode.findValue(s)).map(_.asText())
    }
  }
}
