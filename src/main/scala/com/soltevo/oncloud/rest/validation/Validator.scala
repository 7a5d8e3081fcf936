/*
 * Validates REST request bodies by reflection before resource methods run. RESTEasy obtains a
 * Validator through ValidationInterceptor, and validateAllParameters picks out the body
 * parameters, hands each to validateProduct, and that method walks the parameter's declared
 * fields. Each field value is dispatched by type to checks for null, blank or disallowed strings,
 * regex patterns, URIs and capacities, recursing into sequences and nested products while building
 * a path such as "disks[0].size". All violations are collected and thrown together as one
 * ViolationException, and the other GeneralValidator hooks do nothing.
 */
package com.soltevo.oncloud.rest.validation

import java.lang.annotation.Annotation
import java.lang.reflect.Method
import javax.ws.rs.ext.{ContextResolver, Provider}

import com.soltevo.oncloud.rest.common.model._
import com.wordnik.swagger.annotations.ApiModelProperty
import org.apache.commons.lang.StringUtils
import org.jboss.resteasy.spi.HttpRequest
import org.jboss.resteasy.spi.validation.GeneralValidator

object Validator {

  /**
   * A parameter qualifies only if its class is a Product and none of its annotations mark it as a
   * query, path, header, cookie, suspended or context value.
   */
  def isValidatableParameter(clazz: Class[_], annotations: Seq[Class[_ <: Annotation]]): Boolean =
    classOf[Product].isAssignableFrom(clazz) && (annotations intersect notValidatableAnnotations).isEmpty

  val notValidatableAnnotations = Seq(
    classOf[javax.ws.rs.QueryParam],
    classOf[javax.ws.rs.PathParam],
    classOf[javax.ws.rs.HeaderParam],
    classOf[javax.ws.rs.CookieParam],
    classOf[javax.ws.rs.container.Suspended],
    classOf[javax.ws.rs.core.Context]
  )

}

class Validator extends GeneralValidator {

  /**
   * Nil is shared as the empty result, so every check returns a Seq[Violation].
   */
  private val noViolation = Nil

  override def checkViolations(request: HttpRequest): Unit = {
  }

  /**
   * Returning true hands every method to validateAllParameters, which does the real filtering.
   */
  override def isMethodValidatable(method: Method): Boolean = true

  override def isValidatable(clazz: Class[_]): Boolean = true

  override def validateReturnValue(request: HttpRequest, resource: scala.Any, method: Method, returnValue: scala.Any, groups: Class[_]*): Unit = {
  }

  private def validateCapacity(property: Capacity, path: String): Seq[Violation] = {
    // Zero is allowed here, so size 0 passes and -1 yields one violation.
    if(property.size < 0)
      Seq(Violation(path,"must be non-negative"))
    else
      noViolation
  }

  private def validatePositiveCapacity(property: PositiveCapacity, path: String): Seq[Violation] = {
    if(property.size <= 0)
      Seq(Violation(path,"must be positive"))
    else
      noViolation
  }

  private def validateUri(uri: Uri, path: String): Seq[Violation] = {
    try {
      uri.asUri
      noViolation
    }
    catch {
      // Only these two parsing exceptions become violations; any other exception from asUri
      // propagates.
      case e @ (_:java.net.MalformedURLException | _: java.net.URISyntaxException) => Seq(Violation(path,"must be a valid URI"))
    }
  }

  /**
   * Used for the contents of a Some, so null is not reported and a plain String may be blank; only
   * NonEmptyOptionalString enforces non-emptiness. Specific model cases must precede Product,
   * since case classes are Products too.
   */
  private def validateAnyOption(property: Any, path: String, allowableValuesO: Option[String]): Seq[Violation] = {
    property match {
      case seq: Seq[_] => validateSequence(seq, path)
      case validatesWith: ValidatesWith => validatePattern(validatesWith, path)
      case optString: NonEmptyOptionalString => validateRequiredString(optString, path, allowableValuesO)
      case string: String => validateAllowableValues(string, path, allowableValuesO)
      case uri: Uri => validateUri(uri, path)
      case capacity: PositiveCapacity => validatePositiveCapacity(capacity, path)
      case capacity: Capacity => validateCapacity(capacity, path)
      case product: Product => validateProduct(product, path)
      case _ => noViolation
    }
  }

  private def validateSequence(seq: Seq[Any], path: String): Seq[Violation] = {
    seq.zipWithIndex.flatMap {
      // Every element is treated as required, so a null third entry under "disks" gives "disks[2]
      // must not be null".
      item => validateAnyRequired(item._1, s"$path[${item._2}]")
    }
  }
  
  private def validateAnyRequired(property: Any, path: String, allowableValuesO:Option[String] = None): Seq[Violation] = {
    property match {
      case null => Seq(Violation(path,"must not be null"))
      case string: String => validateRequiredString(string, path, allowableValuesO)
      case seq: Seq[_] => validateSequence(seq, path)
      case validatesWith: ValidatesWith => validatePattern(validatesWith, path)
      case uri: Uri => validateUri(uri, path)
      // PositiveCapacity is matched before Capacity, and Product comes last, so the narrower
      // checks win.
      case capacity: PositiveCapacity => validatePositiveCapacity(capacity, path)
      case capacity: Capacity => validateCapacity(capacity, path)
      case product: Product => validateProduct(product, path)
      case _ => noViolation
    }
  }

  private def validatePattern(property: ValidatesWith, path: String): Seq[Violation] = {
    // findFirstIn passes on a match anywhere in the value unless the regex itself is anchored; no
    // match yields the pattern's own message.
    property.validatesWith.regex.findFirstIn(property._1).fold(Seq(Violation(path, property.validatesWith.message)))(_ => noViolation)
  }

  private def validateAllowableValues(property: String, path: String, allowableValuesO: Option[String]): Seq[Violation] = {
    val trimmed = property.trim()
    allowableValuesO match {
      // The allowed list is comma-separated and both sides are trimmed, so " b " matches "a, b";
      // an empty annotation string disables the check.
      case Some(allowableValues) => if (StringUtils.isNotEmpty(allowableValues) && !allowableValues.split(",").exists(_.trim equals trimmed)) {
        Seq(Violation(path, s"must be one of [$allowableValues]. Actual: $trimmed"))
      } else {
        noViolation
      }
      case None => noViolation
    }
  }

  private def validateRequiredString(property: String, path: String, allowableValuesO: Option[String]): Seq[Violation] = {
    // A whitespace-only string such as "  " counts as empty.
    if (property.trim.isEmpty) {
      Seq(Violation(path, "must not be empty"))
    } else {
      validateAllowableValues(property, path, allowableValuesO)
    }
  }

  private def validateProduct(parameter: Product, path: String): Seq[Violation] = {
    val clazz = parameter.getClass
    clazz.getDeclaredFields.flatMap { field =>
      val apiPropertyAnnotationO = Option(field.getAnnotation(classOf[ApiModelProperty]))
      if (apiPropertyAnnotationO.exists(_.hidden())) { // does not require validation of hidden fields
        noViolation
      } else {
        // Each field is read through its same-named public accessor, which case class fields
        // provide.
        val property = clazz.getMethod(field.getName).invoke(parameter)
        // Field "name" becomes "name" at top level and "vol.name" under path "vol".
        val newPath = if (path.isEmpty) field.getName else s"$path.${field.getName}"
        val allowableValuesO = Option(field.getAnnotation(classOf[ApiModelProperty])).map(_.allowableValues())
        property match {
          // None is accepted without checks; a Some is unwrapped and checked with the option
          // rules.
          case o: Option[_] => o.fold[Seq[Violation]](noViolation)(validateAnyOption(_, newPath, allowableValuesO))
          case _ => validateAnyRequired(property, newPath, allowableValuesO)
        }
      }
    }
  }

  private def validateParameter(value: Any, `type`: String): Seq[Violation] = {
    if(value == null) {
      Seq(Violation(`type`,"must not be null"))
    } else {
      // The cast holds because isValidatableParameter admitted only Product classes; the top-level
      // path starts empty.
      validateProduct(value.asInstanceOf[Product], "")
    }
  }

  override def validateAllParameters(request: HttpRequest, resource: scala.Any, method: Method, parameterValues: Array[AnyRef], groups: Class[_]*): Unit = {
    if(isValidatableUrl(request, parameterValues)) {
      Option(parameterValues).foreach(values => {
        // Parameter types, annotations and values are paired by position into (value, class,
        // annotations) triples.
        val parameterInfos = method.getParameterTypes zip method.getParameterAnnotations zip values map {
          case ((clazz, annotations), value) => (value, clazz, annotations)
        }
        val violations = parameterInfos.filter {
          infos => Validator.isValidatableParameter(infos._2, infos._3.map(_.annotationType))
        }.flatMap{
          case (value, _, _) => validateParameter(value, "request body")
        }
        if(violations.nonEmpty) {
          // Violations from all body parameters are reported together, and the throw stops the
          // resource call.
          throw new ViolationException(violations)
        }
      })
    }
  }

  // login requests are only validated when a parameter is missing
  protected def isValidatableUrl(request: HttpRequest, parameterValues: Array[AnyRef]): Boolean = {
    // Every other path is validated; "/auth/login" only when some parameter value is null.
    request.getUri.getPath != "/auth/login" || parameterValues.contains(null)
  }
  
  override def validate(request: HttpRequest, resource: scala.Any, groups: Class[_]*): Unit = {
  }
}

@Provider
class ValidationInterceptor extends ContextResolver[GeneralValidator] {
  override def getContext(`type`: Class[_]): GeneralValidator = {
    // A new Validator per lookup is harmless since it holds no mutable state.
    new Validator
  }
}

case class Violation(path: String, message: String) {
  override def toString = {
    // For example, Violation("size", "must be positive") prints "size must be positive".
    s"$path $message" 
  }
}

object ViolationException extends Serializable {
  val violationString = "Request contains invalid parameters."
}

/**
 * The message is the fixed prefix followed by the violations joined with commas.
 */
class ViolationException(val violations: Seq[Violation]) extends Exception(s"${ViolationException.violationString} ${violations.mkString(",")}")

case class ViolationResponse(message: String, violations: Seq[Violation])
