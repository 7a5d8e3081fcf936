/*
 * Stops a request before its resource method runs unless the current Shiro subject holds every
 * permission in the first RequiresPermissions annotation found on the method, its class or the
 * class's superclass. The container injects resourceInfo, and filter finds the annotation through
 * getAnnotation and then checks all of its permissions in one call. A request whose method, class
 * and superclass carry no such annotation passes unchecked.
 */
package com.soltevo.oncloud.modules.security

import java.lang.annotation.Annotation
import java.lang.reflect.Method
import javax.annotation.Priority
import javax.ws.rs.container._
import javax.ws.rs.core.Context
import com.soltevo.oncloud.common.exception.OnCloudAuthorizationException
import com.soltevo.oncloud.logging.Loggable
import org.apache.shiro.SecurityUtils
import org.apache.shiro.authz.annotation.RequiresPermissions
import org.apache.shiro.authz.permission.WildcardPermission

/**
 * Pre-processing filter enforcing the @RequiresPermissions annotation
 * of the resource method, its class or the class's superclass.
 */
@Priority(RestFilterOrder.SECURED_FILTER)
class SecuredFilter extends ContainerRequestFilter with Loggable {

  @Context var resourceInfo: ResourceInfo = _

  override def filter(context: ContainerRequestContext): Unit = {

    val subject = SecurityUtils.getSubject()

    val clazz = resourceInfo.getResourceClass
    val method = resourceInfo.getResourceMethod
    logger.debug(s"Checking permissions on user ${subject.getPrincipal} for method ${resourceInfo.getResourceMethod.getName}")

    getAnnotation(clazz, method, classOf[RequiresPermissions]) match {
      case Some(permissions) =>
        val arr: Seq[WildcardPermission] = permissions.value().map(new WildcardPermission(_)).toSeq
        import scala.collection.JavaConversions._
        // All listed permissions must hold, not just one; the JavaConversions import turns the
        // Scala Seq into the Java collection that isPermittedAll takes.
        if (!subject.isPermittedAll(arr)) {
          logger.info(s"Subject $subject is not authorized to: ${permissions.value().head}")
          // Throwing ends the request here, so the resource method never runs.
          throw new OnCloudAuthorizationException(s"User ${requestContext.callerInfo.name} is not authorized to perform this operation")
        }
      case None =>
    }
  }

  def getAnnotation[A <: Annotation](c: Class[_], m: Method, a: Class[A]): Option[A] = {
    // The first non-null result wins, so a method annotation overrides the class one, which
    // overrides the superclass one; they are never merged.
    Seq(m.getAnnotation(a), c.getAnnotation(a), c.getSuperclass.getAnnotation(a)).find(x => x != null)
  }
}
