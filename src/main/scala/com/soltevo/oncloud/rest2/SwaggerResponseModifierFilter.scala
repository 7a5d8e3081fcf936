/*
 * Rewrites Swagger API listings as they leave a JAX-RS response, using a cache built by reflection
 * over the application's resource classes. The filter swaps each ApiListing entity for a copy.
 * Operations found in the cache get required-status notes in their summaries. Model properties
 * become required unless their field is an Option. Validatable-wrapped fields and Expands
 * parameters are shown as strings. The cache is built once, on the first call to map, and is
 * shared by every filter instance.
 */
package com.soltevo.oncloud.rest2

import java.lang.annotation.Annotation
import java.lang.reflect.{Field, Method, ParameterizedType}
import javax.ws.rs._
import javax.ws.rs.container.{ContainerRequestContext, ContainerResponseContext, ContainerResponseFilter}
import javax.ws.rs.core.{Application, Context}
import javax.ws.rs.ext.Provider

import com.soltevo.oncloud.rest2.expands.Expands
import com.soltevo.oncloud.rest2.validation.{Validatable, Validator}
import com.soltevo.oncloud.rs.{RequiresPermission, RequiresStatus}
import com.wordnik.swagger.annotations.ApiOperation
import com.wordnik.swagger.model._
import sun.reflect.generics.reflectiveObjects.ParameterizedTypeImpl

import scala.collection.JavaConversions._

case class MethodPath(method: String, path: String)
case class Permission(resource: String, action: String)
case class DetailsModification(requiredStatuses: Option[Seq[String]], requiredPermission: Option[Permission] = None)
case class ModelModification(optionalFields: Seq[String], validationWrappedFields: Seq[String])
case class ModifierCache(methodModificationMap: Map[MethodPath, DetailsModification], modelModificationMap: Map[String, ModelModification])

object SwaggerResponseModifierFilter {

  /**
   * Stays null until the first map call, and is read and written only inside that method's lock.
   */
  private var _modifierCache: ModifierCache = _
  val possiblePathAnnotations: Seq[Class[_ <: Annotation]] = Seq(classOf[GET], classOf[POST], classOf[PUT], classOf[DELETE])

  /**
   * Only the first call's application is used; once the cache exists, later calls return it and
   * ignore their argument.
   */
  def map(application: Application) = this.synchronized {
    if (_modifierCache == null) {
      _modifierCache = processResources(application.getClasses.toSet)
    }
    _modifierCache
  }

  private def validMethods(resources: Set[Class[_]]) =
    // getMethods also yields inherited public methods, but only those carrying ApiOperation count.
    resources.flatMap(_.getMethods).filter(_.getAnnotation(classOf[ApiOperation]) != null)

  private def modelModificationProcess(methods: Set[Method]) = {
    val modelClasses = methods.flatMap {
      method =>
        // Each method contributes the parameter types that Validator accepts, except Expands, plus
        // the element class of its return type.
        method.getParameterTypes.zip(method.getParameterAnnotations).filter { case (ptype, anns) =>
          ptype != classOf[Expands] && Validator.isValidatableParameter(ptype, anns.map(_.annotationType)) }.map(_._1)
          .:+(extractClassOfReturnTypeOfMethod(method))
    }
    modelModification(modelClasses.toSeq)
  }

  private def modelModification(modelClasses: Seq[Class[_]]): Map[String, ModelModification] = {
    // Merges in order, so a later class with the same simple name replaces an earlier entry.
    modelClasses.foldLeft(Map.empty[String, ModelModification]) {
      (result, modelClass) =>
        result ++ modelModification(modelClass)
    }
  }

  private def extractClassOfReturnTypeOfMethod(method: Method) = {
    extractClass(method.getReturnType, method.getGenericReturnType)
  }

  private def extractClassOfField(field: Field) = {
    extractClass(field.getType, field.getGenericType)
  }

  // Unwraps Seq and Option (also nested ones) down to their element class
  private def extractClass(getClass: => Class[_], getGenericType: => java.lang.reflect.Type): Class[_] = {
    val clazz = getClass
    // Only exactly Seq or Option counts as a wrapper. For Option[Seq[Foo]], the first case fails
    // because the argument is itself parameterized, the second recurses with raw Seq and Seq[Foo],
    // and that call returns Foo.
    val wrapper: Boolean = clazz == classOf[Seq[_]] || clazz == classOf[Option[_]]
    getGenericType match {
      case p: ParameterizedType if wrapper && p.getActualTypeArguments.length == 1 && p.getActualTypeArguments()(0).isInstanceOf[Class[_]] =>
        p.getActualTypeArguments()(0).asInstanceOf[Class[_]]
      case pseq: ParameterizedType if wrapper && pseq.getActualTypeArguments.length == 1 && pseq.getActualTypeArguments()(0).isInstanceOf[ParameterizedTypeImpl] =>
        extractClass(pseq.getActualTypeArguments()(0).asInstanceOf[ParameterizedTypeImpl].getRawType, pseq.getActualTypeArguments()(0))
      case _ => clazz
    }
  }

  private def modelModification(modelClass: Class[_]): Map[String, ModelModification] =
    modelModification(modelClass, Set.empty[Class[_]])

  private def modelModification(modelClass: Class[_], visited: Set[Class[_]]): Map[String, ModelModification] = {
    // Matches on the declared erased type, so any Option field is listed by name whatever its
    // element type.
    val optionals = modelClass.getDeclaredFields.filter(_.getType == classOf[Option[_]]).map(_.getName)
    val validationWrapped = modelClass.getDeclaredFields
      .filter(field => classOf[Validatable[_]].isAssignableFrom(extractClassOfField(field))).map(_.getName)
    // Fields whose element class is a Product, such as a case class, are walked too, so nested
    // models get their own entries.
    val seen = visited + modelClass
    val nested = modelClass.getDeclaredFields.map(extractClassOfField)
      .filter(classOf[Product].isAssignableFrom).filterNot(seen.contains)

    // The class's own entry is appended after its nested ones, so it wins if a nested model shares
    // its simple name.
    nested.foldLeft(Map.empty[String, ModelModification]) {
      (result, nestedClass) => result ++ modelModification(nestedClass, seen)
    } ++ Map(modelClass.getSimpleName -> ModelModification(optionals, validationWrapped))
  }

  private def methodModiciationProcess(methods: Set[Method]) = methods.foldLeft(Map.empty[MethodPath, DetailsModification]) {
    (result, method) =>
      val resource = method.getDeclaringClass
      // Class and method Path values are joined as written; for "/vsa" and "/{id}" the key path is
      // "/vsa/{id}", and a missing annotation adds "".
      val path = Option(resource.getAnnotation(classOf[Path])).fold("")(_.value()) + Option(method.getAnnotation(classOf[Path])).fold("")(_.value())

      // Methods with none of the four verb annotations are skipped; the key's method is the
      // annotation's simple name, such as "GET".
      possiblePathAnnotations.find(a => method.getAnnotation(a) != null).fold(result) {
        methodAnnotation =>
          val methodPath = MethodPath(methodAnnotation.getSimpleName, path)
          val requiredPermission = Option(method.getAnnotation(classOf[RequiresPermission])).map(rp => Permission(rp.resource(), rp.action()))
          val requiredStatuses = Option(method.getAnnotation(classOf[RequiresStatus])).map(_.values().toSeq)
          // A second method with the same verb and path overwrites the first.
          result updated(methodPath, DetailsModification(requiredStatuses, requiredPermission))
      }
  }

  def processResources(resources: Set[Class[_]]) = {
    val methods = validMethods(resources)
    ModifierCache(methodModiciationProcess(methods), modelModificationProcess(methods))
  }
}

@Provider
class SwaggerResponseModifierFilter extends ContainerResponseFilter {

  import SwaggerResponseModifierFilter._

  /**
   * Injected by JAX-RS and passed to map to build the cache.
   */
  @Context var application: Application = _

  override def filter(requestContext: ContainerRequestContext, responseContext: ContainerResponseContext): Unit = {
    // Any entity other than an ApiListing is set back unchanged.
    responseContext.setEntity(responseContext.getEntity match {
      case apiListing: ApiListing => handleApiListing(apiListing, requestContext.getUriInfo.getBaseUri.toString)
      case entity => entity
    })
  }

  def handleApiListing(apiListing: ApiListing, basePath: String): ApiListing = {
    apiListing.copy(
      // drop the trailing slash of the base URI
      basePath = basePath.substring(0, basePath.length - 1),
      apis = apiListing.apis.map(handleApiDescription),
      models = apiListing.models.map(handleApiModels)
    )
  }

  def handleApiModels(apiModels: Map[String, Model]): Map[String, Model] = {
    apiModels.foldLeft(Map.empty[String, Model]) {
      (result, entry) =>
        val (modelName, model) = entry
        // Property values are replaced in place through setValue, so the incoming Model objects
        // are changed before being put in the result.
        model.properties.entrySet.foreach {
          property =>
            property.setValue(handleApiModelProperties(modelName, property.getKey, property.getValue))
        }
        result.updated(modelName, model)
    }
  }

  def handleApiModelProperties(modelName: String, propertyName: String, modelProperty: ModelProperty): ModelProperty = {
    // Models are looked up by simple name; for an entry whose optionalFields holds "tag", property
    // "tag" gets required = false and every other property true.
    map(application).modelModificationMap.get(modelName).fold(modelProperty) {
      modelModification =>
        modelProperty.copy(
          `type` = if (modelModification.validationWrappedFields.contains(propertyName)) "string" else modelProperty.`type`,
          required = !modelModification.optionalFields.contains(propertyName)
        )
    }
  }

  /**
   * The description's path is handed to each operation as half of its cache key.
   */
  def handleApiDescription(apiDescription: ApiDescription): ApiDescription = {
    apiDescription.copy(
      operations = apiDescription.operations.map(handleApiOperations(_, apiDescription.path))
    )
  }

  def handleApiOperations(apiOperation: Operation, path: String): Operation = {
    val params = apiOperation.parameters.map {
      param =>
        // The Expands rewrite is applied whether or not a cache entry matches, because parameters
        // are copied after the fold.
        if (param.dataType == "Expands") {
          param.copy(dataType = "string")
        } else {
          param
        }
    }
    // A match needs Swagger's path string to equal the joined Path annotation values exactly.
    map(application).methodModificationMap.get(MethodPath(apiOperation.method, path)).fold(apiOperation) {
      detailsModification =>
        apiOperation.copy(summary = generateSummary(apiOperation.summary, detailsModification))
    }.copy(parameters = params)
  }

  def generateSummary(description: String, detailsModification: DetailsModification): String = {
    val requiredStatusMessage = detailsModification.requiredStatuses.fold("") {
      // None and an empty list both add nothing; summary "Create" with statuses ON and OFF gives
      // "<b>Create</b>.<br/>Operation may only be performed on working environments whose status
      // is: ON, OFF."
      requiredStatuses => if (requiredStatuses.isEmpty) "" else "<br/>Operation may only be performed on working environments whose status is: " + requiredStatuses.mkString(", ") + "."
    }
    s"<b>$description</b>.$requiredStatusMessage"
  }
}
