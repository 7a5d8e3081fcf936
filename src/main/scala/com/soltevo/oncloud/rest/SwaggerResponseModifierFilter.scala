/*
 * Rewrites Swagger ApiListing responses using facts gathered by reflection over the application's
 * JAX-RS resource classes. On first use, the companion scans every public method carrying
 * ApiOperation and builds one shared cache. The method side of the cache holds, per HTTP verb and
 * path, the required statuses and permission. The model side holds, per model class simple name,
 * which fields are Option and which wrap a Validatable. The filter then trims the base path, marks
 * model properties required or optional, retypes Validatable fields and Expands parameters as
 * string, and appends status notes to operation summaries.
 */
package com.soltevo.oncloud.rest

import java.lang.reflect.{Field, ParameterizedType, Method}
import javax.ws.rs.container.{ContainerRequestContext, ContainerResponseContext, ContainerResponseFilter}
import javax.ws.rs.core.{Application, Context}
import javax.ws.rs.ext.Provider
import javax.ws.rs.{DELETE, GET, POST, PUT}

import com.soltevo.oncloud.rest.expands.Expands
import com.soltevo.oncloud.rest.validation.{Validatable, Validator}
import com.wordnik.swagger.annotations.ApiOperation
import com.wordnik.swagger.model._
import sun.reflect.generics.reflectiveObjects.ParameterizedTypeImpl

import scala.collection.JavaConversions._
import com.soltevo.oncloud.rs.{RequiresPermission, RequiresStatus}

case class MethodPath(method: String, path: String)
case class Permission(resource: String, action: String)
case class DetailsModification(requiredStatuses: Option[Seq[String]], requiredPermission: Option[Permission] = None)
case class ModelModification(optionalFields: Seq[String], validationWrappedFields: Seq[String])

/**
 * Method keys pair a verb annotation's simple name with the joined path; model keys are simple
 * class names, so when two classes share a simple name the entry folded in later replaces the
 * earlier one.
 */
case class ModifierCache(methodModificationMap: Map[MethodPath, DetailsModification], modelModificationMap: Map[String, ModelModification])

object SwaggerResponseModifierFilter {
  /**
   * Stays null until the first call to map, and is only read or written inside its synchronized
   * block.
   */
  private var _modifierCache: ModifierCache = _
  /**
   * Builds the cache only once; later calls return that same cache whatever Application they pass.
   */
  def map(application: Application): ModifierCache = {
    synchronized {
      if (_modifierCache == null)
        _modifierCache = processResources(application.getClasses.toSet)
      _modifierCache
    }
  }

  /**
   * find walks this order, so a method carrying several verb annotations is keyed by the first one
   * listed here.
   */
  val possiblePathAnnotations: Seq[Class[_ <: java.lang.annotation.Annotation]] = Seq(classOf[GET], classOf[POST], classOf[PUT], classOf[DELETE])

  /**
   * getMethods yields public methods, inherited ones included, and the Set drops duplicates across
   * resources.
   */
  private def validMethods(resources: Set[Class[_]]) : Set[Method] = {
    resources.flatMap(resource => {
      resource.getMethods.toSeq
    }).filter(method => method.getAnnotation(classOf[ApiOperation]) != null)
  }

  /**
   * The model roots are the parameter types Validator accepts (Expands excluded) plus each
   * method's return class, unwrapped from Seq or Option.
   */
  private def modelModificationProcess(methods: Set[Method]) : Map[String, ModelModification] = {
    val modelClasses: Set[Class[_]] =
      methods flatMap {method =>
        (method.getParameterTypes.zip(method.getParameterAnnotations) filter {case (ptype, anns) =>
          ptype != (classOf[Expands]) &&
          Validator.isValidatableParameter(ptype, anns.map(ann => ann.annotationType))} map (_._1)) :+ extractClassOfReturnTypeOfMethod(method)
      }
    modelModification(modelClasses.toSeq)
  }

  private def modelModification(modelClasses: Seq[Class[_]]) : Map[String, ModelModification] =
    // Merging with ++ means a key produced later overwrites an earlier one.
    modelClasses.foldLeft(Map[String, ModelModification]()) {(map, modelClass) => map ++ modelModification(modelClass)}

  private def extractClassOfReturnTypeOfMethod(method: Method) : Class[_] =
    extractClass(method.getReturnType, method.getGenericReturnType)

  private def extractClassOfField(field: Field) : Class[_] =
    extractClass(field.getType, field.getGenericType)

  /**
   * Peels Seq and Option layers off a type; for example, Option[Seq[Foo]] recurses with raw Seq
   * and generic Seq[Foo] and yields Foo, while a plain class is returned as is.
   */
  private def extractClass(getClass : => Class[_], getGenericType: => java.lang.reflect.Type) : Class[_] = {
    val clazz = getClass
    if (clazz != classOf[Seq[_]] && clazz != classOf[Option[_]]) // These generics do not nest. So if I'm not a Seq or an Option, I can be trusted as the actual type.
      clazz
    else {
      if (getGenericType.isInstanceOf[ParameterizedType] &&
        getGenericType.asInstanceOf[ParameterizedType].getActualTypeArguments.length == 1 &&
        getGenericType.asInstanceOf[ParameterizedType].getActualTypeArguments()(0).isInstanceOf[Class[_]])
        getGenericType.asInstanceOf[ParameterizedType].getActualTypeArguments()(0).asInstanceOf[Class[_]]
      else
        // This branch keeps the raw Seq or Option class when there is no type information, not
        // exactly one type argument, or an argument that is not a parameterized type.
        if (!getGenericType.isInstanceOf[ParameterizedType] ||
          getGenericType.asInstanceOf[ParameterizedType].getActualTypeArguments.length != 1 ||
          !getGenericType.asInstanceOf[ParameterizedType].getActualTypeArguments()(0).isInstanceOf[ParameterizedTypeImpl])
          clazz // Likely raw type. The underlying generic cannot be identified, so the raw type is used.
        else
          extractClass(
            getGenericType.asInstanceOf[ParameterizedType].getActualTypeArguments()(0).asInstanceOf[ParameterizedTypeImpl].getRawType,
            getGenericType.asInstanceOf[ParameterizedType].getActualTypeArguments()(0))
    }
  }

  /**
   * Optional fields are those whose declared raw type is Option; nested case-class fields
   * (Product) are processed first, so this class's own entry is added last.
   */
  private def modelModification(modelClass: Class[_]) : Map[String, ModelModification] = {
    val optionalFields =
      modelClass.getDeclaredFields filter(field => field.getType == classOf[Option[_]]) map (field => field.getName)
    val validationWrappedFields =
      modelClass.getDeclaredFields filter(field => classOf[Validatable[_]].isAssignableFrom(extractClassOfField(field))) map (field => field.getName)
    val nestedFieldClasses = modelClass.getDeclaredFields map extractClassOfField filter (clazz => classOf[Product].isAssignableFrom(clazz) && clazz != modelClass)
    modelModification(nestedFieldClasses) ++
      Map(modelClass.getSimpleName ->
        ModelModification(
          optionalFields,
          validationWrappedFields))
  }
  
  private def methodModiciationProcess(methods: Set[Method]) : Map[MethodPath, DetailsModification] = {
    methods.foldLeft(Map[MethodPath, DetailsModification]()) {(map, method) => {
      val resource = method.getDeclaringClass
      val path =
        Option(resource.getAnnotation(classOf[javax.ws.rs.Path])).fold("")(ann => ann.value) +
        Option(method.getAnnotation(classOf[javax.ws.rs.Path])).fold("")(ann => ann.value)
      val methodAnnotation = possiblePathAnnotations.find(ann => method.getAnnotation(ann) != null)
      methodAnnotation.fold(map) {methodAnnotation: Class[_ <: java.lang.annotation.Annotation] => {
        val methodPath = MethodPath(methodAnnotation.getSimpleName, path)
        val requiredPermission: Option[Permission] = {
          val rp = Option(method.getAnnotation(classOf[RequiresPermission]))
          rp.map(rp => Permission(rp.resource, rp.action))
        }
        val requiredStatuses: Option[Seq[String]] = {
          Option(method.getAnnotation(classOf[RequiresStatus])) match {
            // When ignoreSwagger is true the statuses are dropped, so the summary gets no status
            // note.
            case Some(rs) => rs.ignoreSwagger match {
              case false => Some(rs.values().toSeq)
              case _ => None
            }
            case None => None
          }
        }
        map.updated(methodPath, DetailsModification(requiredStatuses, requiredPermission))
      }}
    }}
  }

  /**
   * Runs the scan without touching the cache; map calls this once and stores the result.
   */
  def processResources(resources: Set[Class[_]]) : ModifierCache = {
    val methods = validMethods(resources)
    ModifierCache(methodModiciationProcess(methods), modelModificationProcess(methods))
  }
}

@Provider
class SwaggerResponseModifierFilter extends ContainerResponseFilter {

  /**
   * Injected by the JAX-RS runtime and handed to map on each lookup.
   */
  @Context
  var application: Application = _

  /**
   * Only ApiListing entities are rewritten; any other entity (also none, null) is set back unchanged.
   */
  override def filter(requestContext: ContainerRequestContext, responseContext: ContainerResponseContext): Unit = {

    val entity = responseContext.getEntity
    val newEntity =
      entity match {
        case apiListing: ApiListing =>
          handleApiListing(apiListing, requestContext.getUriInfo.getBaseUri.toString)
        case default => default
      }
    responseContext.setEntity(newEntity)
  }

  def handleApiListing(apiListing: ApiListing, basePath: String): ApiListing =
    apiListing.copy(
      basePath = basePath.substring(0, basePath.length -1),
      apis = apiListing.apis.map(handleApiDescription),
      models = apiListing.models.map(handleApiModels))

  def handleApiModels(apiModels: Map[String, Model]) =
    // Replaces each property value through its map entry, then gathers the same Model objects into
    // a new map.
    apiModels.foldLeft(Map[String, Model]()) {case (map, (modelName,model)) =>
      model.properties.entrySet.foreach(entry =>
        entry.setValue(handleApiModelProperties(modelName, entry.getKey, entry.getValue)))
      map.updated(modelName, model)
    }

  def handleApiModelProperties(modelName: String, propertyName: String, modelProperty: ModelProperty) : ModelProperty =
    // Models with no cache entry are left as they are; otherwise every property is required unless
    // it is listed as an Option field.
    SwaggerResponseModifierFilter.map(application).modelModificationMap.get(modelName).fold(modelProperty) {modification =>
      modelProperty.copy(
        `type` =
          if (modification.validationWrappedFields.contains(propertyName))
            "string"
          else
            modelProperty.`type`,
        required = !modification.optionalFields.contains(propertyName))
    }

  def handleApiDescription(apiDescription: ApiDescription) : ApiDescription =
    apiDescription.copy(operations = apiDescription.operations.map(handleApiOperations(_, apiDescription.path)))

  /**
   * Expands parameters become string on every operation, since the final copy applies these params
   * whether or not a cache entry matched.
   */
  def handleApiOperations(apiOperation: Operation, path: String) : Operation = {
    val params = apiOperation.parameters.map(param => {
      if (param.dataType == "Expands")
        param.copy(dataType = "string")
      else
        param
    })
    // Matches only when the operation's method string and the description path equal the verb
    // simple name and joined @Path values.
    SwaggerResponseModifierFilter.map(application).methodModificationMap.get(MethodPath(apiOperation.method, path)).fold(apiOperation) {detailsModification =>
      apiOperation.copy(summary = generateSummary(apiOperation.summary, detailsModification))
    }.copy(parameters = params)
  }

  /**
   * For summary "Stop" and statuses ON, OFF this yields "<b>Stop</b>.<br/>Operation may only be
   * performed on working environments whose status is: ON, OFF."; with None or an empty list it
   * yields "<b>Stop</b>.".
   */
  def generateSummary(description: String, detailsModification: DetailsModification) : String = {
    val requiredStatusMessage =
      detailsModification.requiredStatuses.fold("")(requiredStatuses => {
        if (requiredStatuses.isEmpty)
          ""
        else
          s"<br/>Operation may only be performed on working environments whose status is: ${requiredStatuses.mkString(", ")}."
      })
    s"<b>$description</b>.$requiredStatusMessage"
  }
}
