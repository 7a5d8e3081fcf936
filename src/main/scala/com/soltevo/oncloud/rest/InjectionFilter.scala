/*
 * Runs before every JAX-RS resource method to resolve IDs from the request and push the matching
 * objects into the RESTEasy context, so resource methods can take them as parameters. The
 * extractor traits find a user ID, a working environment ID, a volume identifier or a managed
 * volume ID, each from the path, the query or the JSON body. InjectionFilter loads the entities
 * through the DAOs and builds a ResourceKey for non-GET calls. When the method asks for one, it
 * also pushes a status-checking CaptainValidator built by VsaCaptainValidatorFactory or
 * OnpremCaptainValidator. Failures are parked on the request under DELAYED_EXCEPTION instead of
 * being thrown, so a RequestContext is always set for the request.
 */
package com.soltevo.oncloud.rest

import javax.annotation.Priority
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.Priorities
import javax.ws.rs.container._
import javax.ws.rs.core.{Context, MediaType, MultivaluedMap}
import javax.ws.rs.ext.Provider

import com.soltevo.oncloud.annotations.{ExcludeCache, IncludeCache, WeProviderType}
import com.soltevo.oncloud.audit.AuditBinding
import com.soltevo.oncloud.common.model.BaseEntity
import com.soltevo.oncloud.common.utils.IoUtils
import com.soltevo.oncloud.common.{AsyncInfo, CallerInfo, RequestContext, SuperCool, WorkingEnvironment, ZapiAccess}
import com.soltevo.oncloud.common.dao.BaseEntityDao
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.logging.MDCUtils
import com.soltevo.oncloud.onpremise.dao.OnPremWorkingEnvironmentDao
import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment
import com.soltevo.oncloud.operations.managedvolumes.{ManagedVolumeId, ManagedVolumeUtilities}
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations
import com.soltevo.oncloud.operations.workingenvironments.OnPremWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.async.PendingAsyncResponseQueue
import com.soltevo.oncloud.rest.volume.model.VolumeIdentifier
import com.soltevo.oncloud.rs._
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.workingenvironment.dao.VsaWorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, VsaWorkingEnvironmentType, WorkingEnvironmentStatus}
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.WorkingEnvironmentStatus
import com.soltevo.oncloud.simplicator.client.zapi.{Messages => ZapiMessages}
import com.soltevo.oncloud.workingenvironment.model.status.{AwsHaWorkingEnvironmentStatusOperations, AwsVsaWorkingEnvironmentStatusOperations, AzureVsaWorkingEnvironmentStatusOperations, WorkingEnvironmentStatusExtended}
import com.soltevo.oncloud.zapi.ZapiClient
import org.apache.shiro.SecurityUtils
import org.jboss.resteasy.spi.ResteasyProviderFactory

import scala.collection.JavaConversions._
import scala.concurrent.Future
import scala.util.control.NonFatal
import scala.util.{Success, Try}

/**
 * Validator for a single-node AWS VSA; its status comes from the full calculateStatus of
 * AwsVsaWorkingEnvironmentStatusOperations.
 */
class AwsVsaCaptainValidator(val validStatuses: Seq[String], val vsaWorkingEnvironment: VsaWorkingEnvironment, val volumeIdentifier: Option[VolumeIdentifier] = None) extends CaptainValidator {
  override def zapiAccess(): ZapiAccess = vsaWorkingEnvironment
  override def statusExtended(): Future[WorkingEnvironmentStatusExtended] = {
    new AwsVsaWorkingEnvironmentStatusOperations().calculateStatus(vsaWorkingEnvironment)
  }
  override def status(): Future[WorkingEnvironmentStatus] = statusExtended map {_.status}
}

/**
 * Same as the AWS validator, but status is computed by AwsHaWorkingEnvironmentStatusOperations for
 * HA pairs.
 */
class AwsHaVsaCaptainValidator(val validStatuses: Seq[String], val vsaWorkingEnvironment: VsaWorkingEnvironment, val volumeIdentifier: Option[VolumeIdentifier] = None) extends CaptainValidator {
  override def zapiAccess(): ZapiAccess = vsaWorkingEnvironment
  override def statusExtended(): Future[WorkingEnvironmentStatusExtended] = {
    new AwsHaWorkingEnvironmentStatusOperations().calculateStatus(vsaWorkingEnvironment)
  }
  override def status(): Future[WorkingEnvironmentStatus] = statusExtended map {_.status}
}

/**
 * Unlike the captain validators, status comes from calculateCloudProviderStatus rather than
 * calculateStatus, and no volume identifier is passed by the factory.
 */
class AwsVsaLieutenantValidator(val validStatuses: Seq[String], val vsaWorkingEnvironment: VsaWorkingEnvironment, val volumeIdentifier: Option[VolumeIdentifier] = None) extends CaptainValidator {
  override def zapiAccess(): ZapiAccess = vsaWorkingEnvironment
  override def statusExtended(): Future[WorkingEnvironmentStatusExtended] = {
    new AwsVsaWorkingEnvironmentStatusOperations().calculateCloudProviderStatus(vsaWorkingEnvironment)
  }
  override def status(): Future[WorkingEnvironmentStatus] = statusExtended map {_.status}
}

/**
 * Azure counterpart of the AWS captain validator, using
 * AzureVsaWorkingEnvironmentStatusOperations.calculateStatus.
 */
class AzureVsaCaptainValidator(val validStatuses: Seq[String], val vsaWorkingEnvironment: VsaWorkingEnvironment, val volumeIdentifier: Option[VolumeIdentifier] = None) extends CaptainValidator {
  override def zapiAccess(): ZapiAccess = vsaWorkingEnvironment
  override def statusExtended(): Future[WorkingEnvironmentStatusExtended] = {
    new AzureVsaWorkingEnvironmentStatusOperations().calculateStatus(vsaWorkingEnvironment)
  }
  override def status(): Future[WorkingEnvironmentStatus] = statusExtended map {_.status}
}

/**
 * Azure validator that uses calculateCloudProviderStatus; the factory's lieutenant method returns
 * AzureVsaCaptainValidator for Azure instead.
 */
class AzureVsaLieutenantValidator(val validStatuses: Seq[String], val vsaWorkingEnvironment: VsaWorkingEnvironment, val volumeIdentifier: Option[VolumeIdentifier] = None) extends CaptainValidator {
  override def zapiAccess(): ZapiAccess = vsaWorkingEnvironment
  override def statusExtended(): Future[WorkingEnvironmentStatusExtended] = {
    new AzureVsaWorkingEnvironmentStatusOperations().calculateCloudProviderStatus(vsaWorkingEnvironment)
  }
  override def status(): Future[WorkingEnvironmentStatus] = statusExtended map {_.status}
}

object VsaCaptainValidatorFactory {
  /**
   * Picks the validator class from the VSA's vsaType string; Enumeration.withName throws
   * NoSuchElementException for a name that is not a defined value.
   */
  def create(statuses: Seq[String], vsa: VsaWorkingEnvironment, volumeIdentifier: Option[VolumeIdentifier] = None): CaptainValidator = {
    VsaWorkingEnvironmentType.withName(vsa.vsaType) match {
      case VsaWorkingEnvironmentType.AWSHA => new AwsHaVsaCaptainValidator(statuses, vsa, volumeIdentifier)
      case VsaWorkingEnvironmentType.AZURE => new AzureVsaCaptainValidator(statuses, vsa, volumeIdentifier)
      case VsaWorkingEnvironmentType.AWS => new AwsVsaCaptainValidator(statuses, vsa, volumeIdentifier)
    }
  }
  /**
   * Builds validators that carry no volume identifier, so apply never looks up a volume; AWS and
   * AWSHA both map to AwsVsaLieutenantValidator.
   */
  def createLieutenantValidator(statuses: Seq[String], vsa: VsaWorkingEnvironment): CaptainValidator = {
    VsaWorkingEnvironmentType.withName(vsa.vsaType) match {
      case VsaWorkingEnvironmentType.AWSHA => new AwsVsaLieutenantValidator(statuses, vsa)
      case VsaWorkingEnvironmentType.AZURE => new AzureVsaCaptainValidator(statuses, vsa)
      case VsaWorkingEnvironmentType.AWS => new AwsVsaLieutenantValidator(statuses, vsa)
    }
  }
}

/**
 * On-prem validator; status is read through the environment's ZAPI credentials instead of a
 * cloud-provider status calculation.
 */
class OnpremCaptainValidator(val validStatuses: Seq[String], val onPremWorkingEnvironment: OnPremWorkingEnvironment, val volumeIdentifier: Option[VolumeIdentifier] = None) extends CaptainValidator {
  override def zapiAccess(): ZapiAccess = onPremWorkingEnvironment
  override def statusExtended(): Future[WorkingEnvironmentStatusExtended] = {
    new OnPremWorkingEnvironmentOperations().status(onPremWorkingEnvironment.zapiCredentials)
  }
  override def status(): Future[WorkingEnvironmentStatus] = statusExtended map {_.status}
}

object CaptainValidator {
  object ValidationResult {
    /**
     * Shortcut for a result that carries no volume.
     */
    def apply(status: WorkingEnvironmentStatus) = new ValidationResult(status, None)
  }
  /**
   * volume is Some only when the validator was given a volume identifier and the volume was found.
   */
  case class ValidationResult(status: WorkingEnvironmentStatus, volume: Option[ZapiMessages.Volume])
}

/**
 * Subclasses supply the status source and the ZAPI access; apply ties them to the status list and
 * optional volume check.
 */
abstract class CaptainValidator extends ZapiClient {
  /**
   * Status names, compared with status.toString; an empty list allows every status.
   */
  val validStatuses: Seq[String]
  val volumeIdentifier: Option[VolumeIdentifier]

  def zapiAccess(): ZapiAccess
  def statusExtended(): Future[WorkingEnvironmentStatusExtended]
  def status(): Future[WorkingEnvironmentStatus]

  /**
   * Fetches the status first, then the volume through ZAPI only if a volume identifier exists and
   * the status is ON or DEGRADED; any other status leaves the volume as None. The result is then
   * checked by validate, whose exceptions fail the returned Future.
   */
  def apply(): Future[CaptainValidator.ValidationResult] = {
    for {
      sts <- status
      optionalVolume <- SuperCool.FutureOpt(volumeIdentifier).flatMap2 {volumeId =>
        if (sts == WorkingEnvironmentStatus.ON || sts == WorkingEnvironmentStatus.DEGRADED) {
          new GeneralVolumeOperations().volume(zapiAccess.zapiCredentials, volumeId.svmName, volumeId.name)
        } else {
          Future.successful(None)
        }
      }.future
    } yield validate(sts, volumeIdentifier, optionalVolume)
  }

  /**
   * Status check runs before the volume check. Example: validStatuses Seq("ON","DEGRADED") with
   * status OFF throws BadRequestException naming "ON, DEGRADED" and "OFF".
   */
  protected def validate(status: WorkingEnvironmentStatus, volumeIdentifier: Option[VolumeIdentifier], volume: Option[ZapiMessages.Volume]): CaptainValidator.ValidationResult = {
    if (!validStatuses.isEmpty && !validStatuses.contains(status.toString)) {
      throw new BadRequestException(s"Operation may only be performed on working environments whose status is: ${validStatuses.mkString(", ")}. " +
        s"Current status is ${status.toString}")
    }
    val sts = status
    // With no identifier the result volume is None; with an identifier but no volume found,
    // ResourceNotFoundException names the volume and SVM.
    val vol = volumeIdentifier.map(volId => volume.getOrElse(throw new ResourceNotFoundException(s"Volume ${volId.name} was not found in SVM ${volId.svmName}")))
    CaptainValidator.ValidationResult(sts, vol)
  }

  /** Override me if you want to get extended status (ie. log it or return it somehow in ValidationResult)
    * */
  protected def validate(status: WorkingEnvironmentStatusExtended): WorkingEnvironmentStatus = {
    status.status
  }
}

object InjectionFilter {
  /**
   * Request property key under which the filter stores an exception instead of throwing it.
   */
  val DELAYED_EXCEPTION = "injectionFilterDelayedException"
  /**
   * Its value is combined with the session ID to form the async client ID.
   */
  val ASYNC_REQUEST_HEADER = "X-Occm-Use-Async"
  val REQUEST_ID_RESPONSE_HEADER = "X-Occm-Async-Request-Id"
  /**
   * Presence alone disables caching for the request; the header value is never read.
   */
  val FORCE_NO_CACHE_HEADER = "X-Occm-Bypass-Cache"
}

/**
 * Lower priority values run earlier, so this filter runs ahead of filters at HEADER_DECORATOR
 * priority (RestFilterOrder.INJECTION_FILTER): the audit writer and the permission filters read
 * what it stores.
 */
@Provider
@Priority(Priorities.HEADER_DECORATOR - 20)
class InjectionFilter extends ContainerRequestFilter with WorkingEnvironmentExtractor with ManagedVolumeExtractor with UserExtractor with MDCUtils {
  /**
   * Filled in per request by the JAX-RS container; every inject method depends on the resource
   * method it describes.
   */
  @Context var resourceInfo: ResourceInfo = _
  @Context var request: HttpServletRequest = _

  val userDao = new UserDao
  val onPremWorkingEnvironmentDao = new OnPremWorkingEnvironmentDao
  val vsaWorkingEnvironmentDao = new VsaWorkingEnvironmentDao

  /**
   * Turns the resource method name into words. Example: "createVolume" becomes "CreateVolume",
   * then " Create Volume", then "Create Volume" after trim.
   */
  def actionName = resourceInfo.getResourceMethod.getName.capitalize.map(c => if(c.isUpper) s" $c" else c).mkString.trim

  /**
   * User injection runs first and its failure only sets DELAYED_EXCEPTION; working environment
   * injection then follows one of two paths, and both end in doInjection.
   */
  override def filter(ctx: ContainerRequestContext): Unit = {
    val userIdOpt: Option[LocationId] = extractUserId(ctx)
    try {
      injectUserId(userIdOpt)
    } catch {
      case NonFatal(t) =>
        ctx.setProperty(InjectionFilter.DELAYED_EXCEPTION, t)
        None
    }
    // Managed volume URLs take the environment ID and volume from the decoded managed volume ID,
    // falling back to the usual extraction for the environment ID only.
    if (ctx.getUriInfo.getRequestUri.getPath.contains("managed/aws/vsa/volumes")) {
      val (workingEnvironmentIdOption: Option[LocationId], volumeIdentifierOption: Option[VolumeIdentifier], managedVolumeId) = extractManagedVolumeInformation(ctx)
      val weIdOpt: Option[LocationId] = workingEnvironmentIdOption.orElse(extractWorkingEnvironmentId(ctx))
      // Any failure here, including the BadRequestException for a missing ID, is discarded and
      // does not stop the request.
      Try {
        injectManagedVolumeId(managedVolumeId)
      }
      doInjection(weIdOpt, volumeIdentifierOption, ctx)
    } else {
      val workingEnvironmentIdOption = extractWorkingEnvironmentId(ctx)
      val volumeIdentifierOption = extractVolumeIdentifier(ctx)

      doInjection(workingEnvironmentIdOption, volumeIdentifierOption, ctx)
    }
  }

  /**
   * Loads an entity by public ID; on a miss the DAO type picks the noun in the message and the
   * ID's location picks the exception: path gives ResourceNotFoundException, query and entity give
   * BadRequestException.
   */
  private def throwIfNotFound[A <: BaseEntity](dao: BaseEntityDao[A], locationId: LocationId): A = {
    val a = dao.getByPublicId(locationId.id).getOrElse {
      val resource = dao match {
        case we: VsaWorkingEnvironmentDao => "working environment"
        case onPrem: OnPremWorkingEnvironmentDao => "OnPrem working environment"
        case user: UserDao => "user"
        case _ => "resource"
      }
      val msg = s"The requested $resource could not be found"
      throw locationId.location match {
        case "query" => new BadRequestException(msg)
        case "path" =>  new ResourceNotFoundException(msg)
        case "entity" => new BadRequestException(msg)
      }
    }

    a
  }

  /**
   * VSA variant that also enforces the resource class's WeProviderType. Example: vsaType "AZURE"
   * requested under weType "AWS" throws BadRequestException.
   */
  private def throwIfNotFound(dao: BaseEntityDao[VsaWorkingEnvironment], locationId: LocationId, vsaWeProviderType: Option[String]): VsaWorkingEnvironment = {
    val we = dao.getByPublicId(locationId.id).getOrElse {
      val msg = s"The requested working environment could not be found"
      throw locationId.location match {
        case "query" => new BadRequestException(msg)
        case "path" =>  new ResourceNotFoundException(msg)
        case "entity" => new BadRequestException(msg)
      }
    }
    vsaWeProviderType match {
      case None => we
      case Some(weType) =>
        if (we.vsaType != weType) {
          throw new BadRequestException(s"The requested working environment's type (${we.vsaType}) is invalid for the requested cloud provider type ($weType)")
        } else we
    }
  }

  /**
   * Does nothing and returns None unless the resource method declares a ManagedVolumeId parameter;
   * if it does and no ID was decoded, throws BadRequestException.
   */
  def injectManagedVolumeId(managedVolumeIdO: Option[ManagedVolumeId]): Option[ManagedVolumeId] = {
    //Inject managed volume id
    val expectedManagedVolumeClass = resourceInfo.getResourceMethod.getParameterTypes.find {
      case parameter if parameter == classOf[ManagedVolumeId] => true
      case _ => false
    }

    expectedManagedVolumeClass map { _ =>
      val managedVolumeId = managedVolumeIdO.getOrElse {
        throw new BadRequestException("Managed Volume ID was not been able to be deduced from the input parameters.")
      }

      ResteasyProviderFactory.pushContext(classOf[ManagedVolumeId], managedVolumeId)
      managedVolumeId
    }
  }

  /**
   * Only the first parameter of VSA or on-prem type counts. The entity is pushed so the resource
   * method can receive it, and the matching validator constructor is handed to injectValidator
   * with the environment and volume identifier already bound.
   */
  def injectWorkingEnvironmentAndValidator(workingEnvironmentId: Option[LocationId], volumeIdentifier: Option[VolumeIdentifier]): Option[WorkingEnvironment] = {
    //Inject working environment
    val expectedWeClass = resourceInfo.getResourceMethod.getParameterTypes.find {
      case parameter if parameter == classOf[VsaWorkingEnvironment] => true
      case parameter if parameter == classOf[OnPremWorkingEnvironment] => true
      case _ => false
    }

    // Null when the resource class lacks WeProviderType, which disables the provider type check.
    val expectedWeType = Option(resourceInfo.getResourceClass.getAnnotation(classOf[WeProviderType])) map {_.weType()}

    expectedWeClass map { clazz =>
      // An ID is required only when the method actually takes a working environment.
      val workingEnvironmentLocationId = workingEnvironmentId.getOrElse {
        throw new BadRequestException("Working environment ID was not been able to be deduced from the input parameters.")
      }

      if (clazz.equals(classOf[VsaWorkingEnvironment])) {
        val workingEnvironment = throwIfNotFound(vsaWorkingEnvironmentDao, workingEnvironmentLocationId, expectedWeType)
        ResteasyProviderFactory.pushContext(classOf[VsaWorkingEnvironment], workingEnvironment)
        injectValidator(VsaCaptainValidatorFactory.create(_, workingEnvironment, volumeIdentifier))
        workingEnvironment
      } else if (clazz.equals(classOf[OnPremWorkingEnvironment])) {
        val workingEnvironment = throwIfNotFound(onPremWorkingEnvironmentDao, workingEnvironmentLocationId)
        ResteasyProviderFactory.pushContext(classOf[OnPremWorkingEnvironment], workingEnvironment)
        injectValidator(new OnpremCaptainValidator(_, workingEnvironment, volumeIdentifier))
        workingEnvironment
      } else {
        null
      }
    }
  }

  /**
   * Like the other inject methods: returns None without a lookup unless the method takes a User,
   * and throws BadRequestException if it does but no user ID was found.
   */
  def injectUserId(userId: Option[LocationId]): Option[User] = {
    val expectedUserClass = resourceInfo.getResourceMethod.getParameterTypes.find {
      case parameter if parameter == classOf[User] => true
      case _ => false
    }

    expectedUserClass map { clazz =>
      val userLocationId = userId.getOrElse {
        throw new BadRequestException("User ID was not been able to be deduced from the input parameters.")
      }

      if (clazz.equals(classOf[User])) {
        val user = throwIfNotFound(userDao, userLocationId)
        ResteasyProviderFactory.pushContext(classOf[User], user)
        user
      } else {
        null
      }
    }
  }

  /**
   * Pushes a validator only when the method has both RequiresStatus and a CaptainValidator
   * parameter; the annotation's values become validStatuses. The validator is only constructed
   * here, and its checks run when apply is called.
   */
  def injectValidator(validatorConstructor: (Seq[String]) => CaptainValidator): Unit = {
    val method = resourceInfo.getResourceMethod
    Option(method.getAnnotation(classOf[RequiresStatus])) foreach {requiresStatusAnnotation =>
      method.getParameterTypes.find(_ == classOf[CaptainValidator]) foreach {_ =>
        ResteasyProviderFactory.pushContext(classOf[CaptainValidator], validatorConstructor(requiresStatusAnnotation.values()))
      }
    }
  }

  /**
   * With the bypass header the result is false. Otherwise IncludeCache forces true; without it,
   * caching needs a non-audited request and no ExcludeCache. Example: an audited method with no
   * annotations gives false.
   */
  def requestCaches(ctx: ContainerRequestContext) = {
    val forceNoCache = ctx.getHeaders.containsKey(InjectionFilter.FORCE_NO_CACHE_HEADER)

    if (forceNoCache) {
      false
    } else {
      val notAuditRequestNotExcludeCache = !requestAudits && !resourceInfo.getResourceMethod.isAnnotationPresent(classOf[ExcludeCache])
      val includeCache = resourceInfo.getResourceMethod.isAnnotationPresent(classOf[IncludeCache])
      includeCache || notAuditRequestNotExcludeCache
    }
  }

  def requestAudits(): Boolean =
    AuditBinding.isAuditedRequest(resourceInfo)

  /**
   * Builds the per-request context, stores it with RequestContext.set and copies it into the
   * logging MDC.
   */
  def injectRequestContext(workingEnvironmentOption: Option[WorkingEnvironment], ctx: ContainerRequestContext): RequestContext = {
    val principal = Option(SecurityUtils.getSubject.getPrincipal)
    // Anonymous when there is no principal or no user has the principal's string as public ID.
    val callerInfo = principal.flatMap(p => userDao.getByPublicId(p.toString)).fold(CallerInfo.Anonymous) { user => CallerInfo(user)}
    val referrer = Option(ctx.getHeaders.get("Referer")).flatMap(_.headOption)

    // getSession(false) never creates a session, so async handling needs one that already exists.
    val session = request.getSession(false)
    // Async mode requires an authenticated principal, the async header and a session together;
    // otherwise AsyncInfo takes its defaults.
    val asyncInfo = if (principal.isDefined && ctx.getHeaders.containsKey(InjectionFilter.ASYNC_REQUEST_HEADER) && session != null) {
      AsyncInfo(PendingAsyncResponseQueue.clientUniqueId(session.getId, ctx.getHeaderString(InjectionFilter.ASYNC_REQUEST_HEADER)))
    } else {
      AsyncInfo()
    }

    // withName throws NoSuchElementException if DefinesStatus names an unknown status.
    val definesStatus = Option(resourceInfo.getResourceMethod.getAnnotation(classOf[DefinesStatus])).map(a => WorkingEnvironmentStatus.withName(a.status()))

    val requestContext = RequestContext(actionName, workingEnvironmentOption, callerInfo, requestCaches(ctx), requestAudits(), referrer, asyncInfo, definesStatus)
    RequestContext.set(requestContext)

    setMDC(requestContext)

    requestContext
  }

  /**
   * Everything before injectRequestContext runs inside one try, so an exception while building the
   * resource key also skips working environment injection. The error is stored for later, the
   * environment becomes None, and the request context is still injected.
   */
  private def doInjection(weLocIdOption: Option[LocationId], volIdOption: Option[VolumeIdentifier], ctx: ContainerRequestContext): RequestContext = {
    val weOption = try {
      if (ctx.getMethod != "GET") {
        // Inject ResourceKey for non-GET requests.

        // In case of @SystemWideTask use a system resource key instead of the working environment one
        val isSystemWideTask = Option(resourceInfo.getResourceMethod.getAnnotation(classOf[SystemWideTask]))

        // SingleTask adds the spoken action name to the key.
        val singleActionTask = Option(resourceInfo.getResourceMethod.getAnnotation(classOf[SingleTask])).isDefined
        val singleActionTaskO = if (singleActionTask) {
          Some(SingleActionTask(actionName))
        } else {
          None
        }

        val syncTaskOptOut = Option(resourceInfo.getResourceMethod.getAnnotation(classOf[SyncTaskOptOut])).isDefined

        // SystemWideTask replaces the per-environment key with a SystemResourceKey; otherwise the
        // key combines the action, request, environment ID, volume and single-task marker.
        val resourceKey: ResourceKey = isSystemWideTask.fold[ResourceKey](
          ResourceKey(actionName, ctx, weLocIdOption.map(_.id), volIdOption, singleActionTaskO))(
          _ => SystemResourceKey())

        // No key is pushed when it is empty or when the method carries SyncTaskOptOut.
        if (!resourceKey.isEmpty && !syncTaskOptOut) {
          ResteasyProviderFactory.pushContext(classOf[ResourceKey], resourceKey)
        }
      }

      injectWorkingEnvironmentAndValidator(weLocIdOption, volIdOption)
    } catch {
      case NonFatal(t) =>
        ctx.setProperty(InjectionFilter.DELAYED_EXCEPTION, t)
        None
    }
    injectRequestContext(weOption, ctx)
  }
}

/**
 * location is "path", "query" or "entity" as set by the extractors; throwIfNotFound uses it to
 * choose the exception.
 */
case class LocationId(location: String, id: String)

trait Extractor {
  /**
   * Compares only type and subtype, so parameters such as charset are ignored; a null media type
   * is not JSON.
   */
  def isJsonEntity(mediaType: MediaType) = mediaType != null &&
    mediaType.getType == MediaType.APPLICATION_JSON_TYPE.getType &&
    mediaType.getSubtype == MediaType.APPLICATION_JSON_TYPE.getSubtype

  def extractFromMultivaluedMap(multivaluedMap: MultivaluedMap[String, String], key: String): Option[String] = {
    extractFromMultivaluedMap(multivaluedMap, Seq(key))
  }

  /**
   * Tries keys in order and returns the first with a non-null first value. Example: with both keys
   * present, workingEnvironmentId wins over destinationWorkingEnvironmentId.
   */
  def extractFromMultivaluedMap(multivaluedMap: MultivaluedMap[String, String], keys: Seq[String]): Option[String] = {
    keys.flatMap(key => Option(multivaluedMap.getFirst(key))).headOption
  }

  /**
   * A blank body gives None without parsing; otherwise findValue returns the first field with that
   * name at any depth in the JSON tree.
   */
  def extractFromEntity(entity: String, s: String): Option[String] = {
    if (entity.trim.isEmpty) None
    else {
      val jsonNode = JsonSupport.mapper.readTree(entity)
      Option(jsonNode.findValue(s)).map(_.asText())
    }
  }

  /**
   * Non-JSON bodies become "", which extractFromEntity turns into None.
   */
  def entityFromCtx(ctx: ContainerRequestContext) = {
    if(isJsonEntity(ctx.getMediaType)) IoUtils.extractRequestEntity(ctx)
    else ""
  }
}
trait ManagedVolumeExtractor extends Extractor {

  /**
   * Searched in the path parameters first, then in the query parameters.
   */
  val MANAGED_VOLUME_ID = "managedVolumeId"
  val MANAGED_VOLUME_PARAMETERS = Seq(MANAGED_VOLUME_ID)

  /**
   * Decodes the managed volume ID into the environment ID, SVM name and volume name. If it is
   * missing or destructId fails, all three results are None.
   */
  def extractManagedVolumeInformation(ctx: ContainerRequestContext): (Option[LocationId], Option[VolumeIdentifier], Option[ManagedVolumeId]) = {
    def tupleWithLocation(location: String, id: String): LocationId = LocationId(location, id)

    val locationO = extractFromMultivaluedMap(ctx.getUriInfo.getPathParameters, MANAGED_VOLUME_PARAMETERS).map(tupleWithLocation("path", _))
      .orElse(extractFromMultivaluedMap(ctx.getUriInfo.getQueryParameters, MANAGED_VOLUME_PARAMETERS).map(tupleWithLocation("query", _)))

    locationO match {
      case Some(location) =>
        Try(ManagedVolumeUtilities.destructId(location.id)) match {
          case Success(managedVolumeId) =>
            (Some(LocationId(location.location, managedVolumeId.weId)), Some(new VolumeIdentifier {
              val svmName = managedVolumeId.svmName
              val name = managedVolumeId.volName
            }), Some(managedVolumeId))
          case _ => (None, None, None)
        }
      case _ => (None, None, None)
    }
  }
}

trait WorkingEnvironmentExtractor extends Extractor {

  val DESTINATION_WORKING_ENVIRONMENT = "destinationWorkingEnvironmentId"
  val WORKING_ENVIRONMENT_ID = "workingEnvironmentId"
  val WORKING_ENVIRONMENT_PARAMETERS = Seq(WORKING_ENVIRONMENT_ID, DESTINATION_WORKING_ENVIRONMENT)

  /**
   * Both volumeName and svmName must be path parameters; if either is missing the result is None.
   */
  def extractVolumeIdentifier(ctx: ContainerRequestContext): Option[VolumeIdentifier] = {
    for {
      volume <- extractFromMultivaluedMap(ctx.getUriInfo.getPathParameters, "volumeName")
      theSvmName <- extractFromMultivaluedMap(ctx.getUriInfo.getPathParameters, "svmName")
    } yield new VolumeIdentifier {
      val svmName = theSvmName
      val name = volume
    }
  }

  /** Extract working environment id from supported locations of the HTTP request
    *
    * @param ctx HTTP request context
    *
    * @return Optional location-id tuple
    */
  def extractWorkingEnvironmentId(ctx: ContainerRequestContext): Option[LocationId] = {
    // Search order: path parameters, query parameters, then workingEnvironmentId and
    // destinationWorkingEnvironmentId in the JSON body.
    def tupleWithLocation(location: String, id: String): LocationId = LocationId(location, id)

    val entity = entityFromCtx(ctx)

    extractFromMultivaluedMap(ctx.getUriInfo.getPathParameters, WORKING_ENVIRONMENT_PARAMETERS).map(tupleWithLocation("path", _))
      .orElse(extractFromMultivaluedMap(ctx.getUriInfo.getQueryParameters, WORKING_ENVIRONMENT_PARAMETERS).map(tupleWithLocation("query", _)))
      .orElse(extractFromEntity(entity, WORKING_ENVIRONMENT_ID).map(tupleWithLocation("entity", _)))
      .orElse(extractFromEntity(entity, DESTINATION_WORKING_ENVIRONMENT).map(tupleWithLocation("entity", _)))

  }
}

/**
 * Finds the user ID that injectUserId uses when a resource method takes a User.
 */
trait UserExtractor extends Extractor {

  val USER_ID = "userId"
  val USER_PARAMETERS = Seq(USER_ID)

  /** Extract user id from supported locations of the HTTP request
    *
    * @param ctx HTTP request context
    *
    * @return Optional location-id tuple
    */
  def extractUserId(ctx: ContainerRequestContext): Option[LocationId] = {
    // Search order: userId in path parameters, then query parameters, then anywhere in the JSON
    // body.
    def tupleWithLocation(location: String, id: String): LocationId = LocationId(location, id)

    val entity = entityFromCtx(ctx)

    extractFromMultivaluedMap(ctx.getUriInfo.getPathParameters, USER_PARAMETERS).map(tupleWithLocation("path", _))
      .orElse(extractFromMultivaluedMap(ctx.getUriInfo.getQueryParameters, USER_PARAMETERS).map(tupleWithLocation("query", _)))
      .orElse(extractFromEntity(entity, USER_ID).map(tupleWithLocation("entity", _)))

  }
}
