/*
 * Serves four POST endpoints that each read a JSON body into its own request type and pass it,
 * together with the probe service, to a handler whose future string becomes the response.
 * probePost matches the path and method, then invokeProbeSimplicator unmarshals the body and wraps
 * the service and entity. The implementing class must supply probeServer.
 */
package com.soltevo.oncloud.simplicator.server.connectivity

import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.connectivity.ConnectivityProbeProtocol
import com.soltevo.oncloud.simplicator.client.connectivity.Messages.{TestOccmToProbeRequest, TestProbeToAwsRequest, TestProbeToOccmRequest, TestProbeToProbeRequest}
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import spray.routing.{Directives, Route}
import scala.concurrent.Future
import JsonSupport._
/**
  * Simplicator Connectivity Probe Server Routes.
  */
trait ConnectivityProbeServerRoutes extends Directives with ServerRoutes {

  /**
   * Abstract; every route hands this same instance to its handler.
   */
  val probeServer: ConnectivityProbeProtocol

  case class ProbeRequestParamsWithEntity[E](service: ConnectivityProbeProtocol, entity: E)

  def invokeProbeSimplicator[R]()(f: (ProbeRequestParamsWithEntity[R]) => Future[String])(implicit m: Manifest[R]): Route = {
    // A body that cannot be unmarshalled into R rejects the request before f runs.
    entity(to[R]) { request =>
      onSuccessReturnString {
        f(ProbeRequestParamsWithEntity(probeServer, request))
      }
    }
  }

  def probePost[R](pathStr: String)(f: (ProbeRequestParamsWithEntity[R]) => Future[String])(implicit m: Manifest[R]): Route =
    // Matches the whole remaining path, so "probe-to-aws" matches /probe-to-aws but not
    // /probe-to-aws/x.
    path(pathStr) {
      post {
        invokeProbeSimplicator()(f)
      }
    }

  val connectivityProbeRoutes: Route = {
    // The ~ operator tries each route in turn, and the typed lambda parameters fix R for each
    // path.
    probePost("occm-to-probe") {
      (r: ProbeRequestParamsWithEntity[TestOccmToProbeRequest]) => r.service.testOccmToProbe(r.entity)
    } ~
      probePost("probe-to-probe") {
        (r: ProbeRequestParamsWithEntity[TestProbeToProbeRequest]) => r.service.testProbeToProbe(r.entity)
      } ~
      probePost("probe-to-occm") {
        (r: ProbeRequestParamsWithEntity[TestProbeToOccmRequest]) => r.service.testProbeToOccm(r.entity)
      } ~
      probePost("probe-to-aws") {
        (r: ProbeRequestParamsWithEntity[TestProbeToAwsRequest]) => r.service.testProbeToAws(r.entity)
      }
  }
}
