/*
 * Runs a custom request validator for RESTEasy in place of bean validation: only
 * validateAllParameters does work, and the other hooks are no-ops. It picks the request-body
 * parameters, meaning Product-typed parameters without JAX-RS injection annotations, and walks
 * each one by reflection. Each field goes to validateAnyRequired, or to validateAnyOption when
 * wrapped in Some. Both recurse into sequences and nested products and build paths such as
 * "disks[1].size". All Violations are gathered and thrown together as one ViolationException, and
 * the login path is exempt.
 */
package com.soltevo.oncloud.rest2.validation

import java.lang.annotation.Annotation
import java.lang.reflect.Method
import java.net.{MalformedURLException, URISyntaxException}
import javax.ws.rs._
import javax.ws.rs.container.Suspended
import javax.ws.rs.core.Context
import javax.ws.rs.ext.{ContextResolver, Provider}

import com.soltevo.oncloud.rest.common.model.{Capacity, PositiveCapacity}
import com.wordnik.swagger.annotations.ApiModelProperty
import org.jboss.resteasy.spi.HttpRequest
import org.jboss.resteasy.spi.validation.GeneralValidator

class Validator extends GeneralValidator {
  /**
   * Shared empty result returned by every check that passes.
   */
  private val noViolation = Nil

  override def validate(request: HttpRequest, resource: scala.Any, groups: Class[_]*): Unit = {}

  override def checkViolations(request: HttpRequest): Unit = {}

  /**
   * Every method and class is reported as validatable, so the parameter check below is not
   * filtered out here.
   */
  override def isMethodValidatable(method: Method): Boolean = true

  override def validateReturnValue(request: HttpRequest,
                                   resource: scala.Any,
                                   method: Method,
                                   returnValue: scala.Any,
                                   groups: Class[_]*): Unit = {}

  override def isValidatable(clazz: Class[_]): Boolean = true

  private def validateCapacity(property: Capacity, path: String): Seq[Violation] = {
    // Zero passes; -1 yields "must be non-negative".
    if (property.size < 0) {
      Seq(Violation(path, "must be non-negative"))
    } else noViolation
  }

  private def validatePositiveCapacity(property: PositiveCapacity, path: String): Seq[Violation] = {
    // Unlike validateCapacity, a size of 0 fails here.
    if (property.size < 1) {
      Seq(Violation(path, "must be positive"))
    } else noViolation
  }

  private def validateUri(uri: Uri, path: String): Seq[Violation] = {
    try {
      uri.asUri
      noViolation
    } catch {
      // Only these two parse failures become a violation; any other exception from asUri
      // propagates.
      case e@(_: MalformedURLException | _: URISyntaxException) =>
        Seq(Violation(path, "must be a valid URI"))
    }
  }

  /**
   * Handles the contents of a Some, so there is no null check and plain Strings are not checked. A
   * NonEmptyOptionalString is converted and then held to the same non-blank rule as a required
   * String.
   */
  private def validateAnyOption(property: Any, path: String): Seq[Violation] = {
    property match {
      case s: Seq[_] =>
        validateSequence(s, path)
      case vo: ValidatesWith =>
        validatePattern(vo, path)
      case v: NonEmptyOptionalString =>
        validateRequiredString(Validatable.pimpMyValidatable(v), path)
      case uri: Uri =>
        validateUri(uri, path)
      case pc: PositiveCapacity =>
        validatePositiveCapacity(pc, path)
      case c: Capacity =>
        validateCapacity(c, path)
      case p: Product =>
        validateProduct(p, path)
      case _ => noViolation
    }
  }

  private def validateSequence(seq: Seq[Any], path: String): Seq[Violation] =
    // Each element is required, so a null third element of "disks" reports "disks[2] must not be
    // null".
    seq.zipWithIndex.flatMap({ case (p, i) =>
      validateAnyRequired(p, path + s"[$i]")
    })

  private def validateAnyRequired(property: Any, path: String): Seq[Violation] =
    if (property == null) {
      Seq(Violation(path, "must not be null"))
    } else
      property match {
        case s: String => validateRequiredString(s, path)
        case s: Seq[_] => validateSequence(s, path)
        case vr: ValidatesWith => validatePattern(vr, path)
        case uri: Uri => validateUri(uri, path)
        // Matched before Capacity, so a value that is both gets the stricter "must be positive"
        // rule.
        case pc: PositiveCapacity => validatePositiveCapacity(pc, path)
        case c: Capacity => validateCapacity(c, path)
        case p: Product => validateProduct(p, path)
        case _ => noViolation
      }

  private def validatePattern(property: ValidatesWith, path: String): Seq[Violation] =
    // Passes if the regex matches anywhere in _1, not necessarily the whole value. No match
    // reports the message configured in validatesWith.
    property.validatesWith.regex.findFirstIn(property._1)
      .fold[Seq[Violation]]
      {Seq(Violation(path, property.validatesWith.message))}
      {_ => noViolation}

  private def validateRequiredString(property: String, path: String): Seq[Violation] = {
    // Whitespace-only input such as "  " fails as empty.
    if (property.trim.isEmpty) {
      Seq(Violation(path, "must not be empty"))
    } else noViolation
  }

  private def validateProduct(parameter: Product, path: String): Seq[Violation] = {
    val clazz = parameter.getClass
    clazz.getDeclaredFields.flatMap { field =>
      // Fields hidden from the API model are not validated
      if (!Option(field.getAnnotation[ApiModelProperty](classOf[ApiModelProperty])).exists(_.hidden())) {
        // Reads each field through the same-named zero-argument accessor, as case classes provide.
        // Paths nest as "name" at the root and "volume.name" below it.
        val property = clazz.getMethod(field.getName).invoke(parameter)
        val newPath = if (path.isEmpty) field.getName else s"$path.${field.getName}"
        property match {
          case o: Option[Any] =>
            // None is always accepted; only a present value is checked.
            o.fold[Seq[Violation]](noViolation) {validateAnyOption(_, newPath)}
          case p: Any =>
            validateAnyRequired(p, newPath)
        }
      } else {
        noViolation
      }
    }
  }

  private def validateParameter(value: Any, `type`: String): Seq[Violation] = {
    if (value != null) {
      // The cast relies on the caller having kept only Product-typed parameters.
      validateProduct(value.asInstanceOf[Product], "")
    } else {
      Seq(Violation(`type`, "must not be null"))
    }
  }

  override def validateAllParameters(request: HttpRequest,
                                     resource: scala.Any,
                                     method: Method,
                                     parameterValues: Array[AnyRef],
                                     groups: Class[_]*): Unit = if (isValidatableUrl(request)) {
    Option(parameterValues).foreach { values =>
      // Pairs each declared parameter type and its annotations with the runtime value, by
      // position.
      val parameterInfos = method.getParameterTypes zip
        method.getParameterAnnotations zip
        values map {
        case ((clazz, annotations), value) => (value, clazz, annotations)
      }
      val bodyParameterViolations = parameterInfos
        .filter { case (_, clazz, annotations) =>
          Validator.isValidatableParameter(
            clazz,
            annotations.map(_.annotationType())
          )
        } flatMap { case (value, _, _) =>
        validateParameter(value, "request body")
      }

      // Nothing is thrown until every body parameter has been checked, so the client sees all
      // violations at once.
      if (bodyParameterViolations.nonEmpty) {
        throw new ViolationException(bodyParameterViolations)
      }
    }
  }

  protected def isValidatableUrl(request: HttpRequest): Boolean =
    // Exact path comparison, so only this literal path skips validation.
    request.getUri.getPath != "/auth/login"
}

object Validator {
  def isValidatableParameter(clazz: Class[_], annotations: Seq[Class[_ <: Annotation]]): Boolean =
    // A parameter qualifies only if its type is a Product and it carries none of the injection
    // annotations listed below.
    classOf[Product].isAssignableFrom(clazz) &&
      annotations.intersect(notValidatableAnnotations).isEmpty

  val notValidatableAnnotations = Seq(
    classOf[QueryParam],
    classOf[PathParam],
    classOf[HeaderParam],
    classOf[CookieParam],
    classOf[Suspended],
    classOf[Context]
  )
}

@Provider
class ValidationInterceptor extends ContextResolver[GeneralValidator] {
  /**
   * Hands out a new Validator on every lookup.
   */
  override def getContext(`type`: Class[_]): GeneralValidator = new Validator
}

case class Violation(path: String, message: String) {
  /**
   * Renders as "name must not be empty" inside the exception message.
   */
  override def toString = s"$path $message"
}

object ViolationException extends Serializable {
  val violationString: String = "Request contains invalid parameters."
}

/**
 * The message joins violations with commas, for example "Request contains invalid parameters. size
 * must be positive,name must not be empty".
 */
class ViolationException(val violations: Seq[Violation])
  extends Exception(s"${ViolationException.violationString} ${violations.mkString(",")}")

case class ViolationResponse(message: String, violations: Seq[Violation])
