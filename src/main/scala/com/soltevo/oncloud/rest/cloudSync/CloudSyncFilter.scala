/*
 * Blocks requests with a 403 when the target resource class carries the disableIC annotation and
 * the service runs in IC. It runs as a JAX-RS request filter at priority 2992. The injected
 * resourceInfo supplies the annotation, and supportServicesConfig answers the IC question.
 */
package com.soltevo.oncloud.rest.cloudSync

import java.util.concurrent.TimeUnit
import javax.annotation.Priority
import javax.ws.rs.container.{ContainerRequestContext, ContainerRequestFilter, ResourceInfo}
import javax.ws.rs.core.{Context, Response}
import javax.ws.rs.ext.Provider

import com.soltevo.oncloud.annotations.disableIC
import com.soltevo.oncloud.common.utils.SupportServicesConfig
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.setup.Message

import scala.concurrent.Await
import scala.concurrent.duration.Duration

/**
  * Filters used for cloud sync services
  *
  * Filter order (lower numbers filter first)
  */

@Provider
@Priority(2992)
class CloudSyncFilter extends ContainerRequestFilter with AwsClient {

  /**
   * Lazy, so the config is built only on first use.
   */
  lazy val supportServicesConfig = new SupportServicesConfig(awsClient)

  @Context
  var resourceInfo: ResourceInfo = _

  override def filter(ctx: ContainerRequestContext) {

    checkIcEnvironment(ctx)

  }

  def checkIcEnvironment(ctx: ContainerRequestContext) = {
    // Lazy so the IC lookup, which blocks up to 30 seconds, runs only when the annotation is
    // present; Await.result throws if the future fails or times out.
    lazy val runningInIc = Await.result(supportServicesConfig.runningInIcCloud, Duration(30,TimeUnit.SECONDS))
    var disableWhenIC: Boolean = Option(resourceInfo.getResourceClass.getAnnotation(classOf[disableIC])).isDefined
    if (disableWhenIC && runningInIc){
      ctx.abortWith(Response.status(403).entity(Message(s"Cloud Sync services are not available when running in IC")).build())
    }

  }

}
