/*
 * Serves spray HTTP routes that forward mediator operations to a MediatorProtocol service, taking
 * the target mediator's address from the "mediator_ip" request header. Each route helper adds HTTP
 * method and path matching on top of a shared invoke step. That step sets the logging context from
 * the OCCM context, builds the connection info, and optionally unmarshals a request body. It then
 * passes these to a handler that returns a Future, whose String result goes back through
 * onSuccessReturnString and whose File result goes back through onSuccessGetFile.
 */
package com.soltevo.oncloud.simplicator.server.mediator

import java.io.File

import shapeless.{::, HNil}
import spray.routing.{Directive, Directives, Route}

import scala.concurrent.Future

import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import com.soltevo.oncloud.simplicator.client.mediator._
import com.soltevo.oncloud.simplicator.server.ServerRoutes

trait MediatorServerRoutes extends Directives with ServerRoutes {
  /**
   * Abstract service supplied by the implementing object, and every request's params carry this
   * same instance.
   */
  val mediatorServer: MediatorProtocol

  import Messages._

  case class MediatorRequestParams(service: MediatorProtocol, info: MediatorConnectionInfo)

  case class MediatorRequestParamsWithEntity[E](service: MediatorProtocol, info: MediatorConnectionInfo, entity: E)

  // Builds the connection info from the "mediator_ip" request header
  def withMediatorInfo: Directive[MediatorConnectionInfo :: HNil] =
    // headerValueByName rejects requests lacking the header, so no handler runs without a mediator
    // address.
    headerValueByName("mediator_ip").hmap {
      case ip :: HNil =>
        val info = MediatorConnectionInfo(ip)
        info :: HNil
    }

  def invokeMediatorSimplicator(f: MediatorRequestParams => Future[String]): Route ={
    withOccmContext { oc =>
      import com.soltevo.oncloud.common.utils.OccmRoutes.setMDC
      // Set before the header is read, so the handler's logging carries the OCCM context.
      setMDC(oc)
      withMediatorInfo { info =>
        onSuccessReturnString(f(MediatorRequestParams(mediatorServer, info)))
      }
    }
  }

  /**
   * The empty first parameter list separates the type argument from the handler, so callers can
   * write mediatorPut[T]() { ... }.
   */
  def invokeMediatorSimplicator[R]()(f: MediatorRequestParamsWithEntity[R] => Future[String])(implicit m: Manifest[R]): Route =
    withOccmContext { oc =>
      import com.soltevo.oncloud.common.utils.OccmRoutes.setMDC
      setMDC(oc)
      withMediatorInfo { info =>
        // A body that cannot be read as R rejects the request before f is called.
        entity(to[R]) { request =>
          onSuccessReturnString(f(MediatorRequestParamsWithEntity(mediatorServer, info, request)))
        }
      }
    }

  def invokeMediatorSimplicatorFile(f: MediatorRequestParams => Future[File]): Route =
    withOccmContext { oc =>
      import com.soltevo.oncloud.common.utils.OccmRoutes.setMDC
      setMDC(oc)
      withMediatorInfo { info =>
        onSuccessGetFile(f(MediatorRequestParams(mediatorServer, info)))
      }
    }
  def mediatorPut[R]()(f: MediatorRequestParamsWithEntity[R] => Future[String])(implicit m: Manifest[R]): Route = put {
    invokeMediatorSimplicator[R]()(f)
  }

  /**
   * path must match the whole remaining path, so "create-iscsi-target/x" is not matched here.
   */
  def mediatorPut[R](pathStr: String)(f: MediatorRequestParamsWithEntity[R] => Future[String])(implicit m: Manifest[R]): Route = path(pathStr) {
    mediatorPut[R]()(f)
  }

  def mediatorPost[R]()(f: MediatorRequestParamsWithEntity[R] => Future[String])(implicit m: Manifest[R]): Route = (post) {
    invokeMediatorSimplicator[R]()(f)
  }

  def mediatorPost[R](pathStr: String)(f: MediatorRequestParamsWithEntity[R] => Future[String])(implicit m: Manifest[R]): Route = path(pathStr) {
    mediatorPost[R]()(f)
  }

  def mediatorGet()(f: MediatorRequestParams => Future[String]): Route = get {
    invokeMediatorSimplicator(f)
  }

  def mediatorGet(pathStr: String)(f: MediatorRequestParams => Future[String]): Route = path(pathStr) {
    mediatorGet()(f)
  }

  def mediatorGetFile()(f: MediatorRequestParams => Future[File]): Route = get {
    invokeMediatorSimplicatorFile(f)
  }

  def mediatorGetFile(pathStr: String)(f: MediatorRequestParams => Future[File]): Route = path(pathStr) {
    mediatorGetFile()(f)
  }

  /**
   * Alternatives are tried in order with ~, and a request rejected by one route falls through to
   * the next.
   */
  val mediatorRoutes: Route =
    mediatorPut[CreateIscsiTargetRequest]("create-iscsi-target") { r =>
      r.service.createIscsiTarget(r.info, r.entity).map(toJson(_))
    } ~
      mediatorGet("version-info") { r =>
        r.service.describeMediatorVersion(r.info).map(toJson(_))
      } ~
      mediatorGetFile("logs") { r =>
        r.service.describeMediatorLogs(r.info)
      } ~
      mediatorGet("status") { r =>
        r.service.describeMediatorStatus(r.info).map(toJson(_))
      } ~
      mediatorPost[UpdateMediatorVersionRequest]("update") { r =>
        r.service.updateMediatorVersion(r.info, r.entity).map(toJson(_))
      } ~
      mediatorPost[UpdateMediatorVersionRequest]("upgrade") { r =>
        // Takes the same request type as "update" but calls a different service method.
        r.service.upgradeMediatorVersion(r.info, r.entity).map(toJson(_))
      } ~
      mediatorGet("backup") { r =>
        // This result is already a String, so it is returned without toJson.
        r.service.describeMediatorConfiguration(r.info)
      }
}
