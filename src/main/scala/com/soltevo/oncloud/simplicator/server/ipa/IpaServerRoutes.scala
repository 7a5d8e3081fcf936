/*
 * Exposes HTTP routes that register, deregister and query the registration status of a serial
 * number with an IPA service. Each request passes through the same pipeline: the OCCM context is
 * taken and passed to setMDC, IPA credentials and optional proxy settings are read from headers,
 * an IpaProtocol is built for that proxy, and the handler's Future[String] becomes the response
 * body. POST routes also decode a JSON body into the request type, and ipaRoutes combines the
 * three endpoints in a fixed order.
 */
package com.soltevo.oncloud.simplicator.server.ipa

import com.soltevo.oncloud.common.utils.OccmRoutes
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import _root_.spray.routing._
import com.soltevo.oncloud.simplicator.client.ipa.Messages.{DeRegistrationRequest, IpaCredentials, RegistrationRequest}
import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol
import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol._
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import com.soltevo.oncloud.simplicator.common.ProxySettings
import shapeless.{::, HNil}

import scala.concurrent.Future

trait IpaServerRoutes extends Directives with ServerRoutes {

  def ipaServer(proxy: ProxySettings): IpaProtocol

  /**
   * The IPA URL, username and password headers are required, so a request missing any of them is
   * rejected, while the four proxy headers are optional and reach ProxySettings as Options.
   */
  def withIpaCredentials: Directive[ProxySettings :: IpaCredentials :: HNil] = {
    headerValueByName(IPA_URL) & headerValueByName(IPA_USERNAME) & headerValueByName(IPA_PASSWORD) &
      optionalHeaderValueByName("provider_proxy") & optionalHeaderValueByName("provider_proxy_username") &
      optionalHeaderValueByName("provider_proxy_password") & optionalHeaderValueByName("provider_proxy_domain") hmap {
      case url :: username :: password :: proxy :: proxyUsername :: proxyPassword :: proxyDomain :: HNil =>
        ProxySettings(toUri(proxy), proxyUsername, proxyPassword, proxyDomain) :: IpaCredentials(url, username, password) :: HNil
    }
  }

  case class IpaRequestParams(service: IpaProtocol, creds: IpaCredentials)

  case class IpaRequestParamsWithEntity[E](service: IpaProtocol, creds: IpaCredentials, entity: E)

  def invokeIpaSimplicator(f: IpaRequestParams => Future[String]): Route = {
    withOccmContext { oc =>
      OccmRoutes.setMDC(oc)
      // setMDC runs before the headers are read, so anything that happens during the IPA call runs
      // after it.
      withIpaCredentials { (proxy, credentials) =>
        onSuccessReturnString {
          // A new IpaProtocol is built on every request from that request's proxy settings, so two
          // calls with different proxy headers never share one.
          f(IpaRequestParams(ipaServer(proxy), credentials))
        }
      }
    }
  }

  /**
   * This overload takes an implicit Manifest, which is how the body is read as R before the
   * handler sees it.
   */
  def invokeIpaSimplicator[R](f: IpaRequestParamsWithEntity[R] => Future[String])(implicit m: Manifest[R]): Route = {
    withOccmContext { oc =>
      OccmRoutes.setMDC(oc)
      withIpaCredentials { (proxy, credentials) =>
        entity(JsonSupport.to) { request: R =>
          onSuccessReturnString {
            f(IpaRequestParamsWithEntity(ipaServer(proxy), credentials, request))
          }
        }
      }
    }
  }

  def ipaGet(f: IpaRequestParams => Future[String]): Route = {
    get {
      invokeIpaSimplicator(f)
    }
  }

  def ipaPost[R](f: IpaRequestParamsWithEntity[R] => Future[String])(implicit m: Manifest[R]): Route = {
    post {
      invokeIpaSimplicator(f)
    }
  }

  def ipaPost[R](pathStr: String)(f: IpaRequestParamsWithEntity[R] => Future[String])(implicit m: Manifest[R]): Route = {
    path(pathStr) {
      post {
        invokeIpaSimplicator(f)
      }
    }
  }

  /**
   * The alternatives are tried in order: POST /register and POST /deregister match whole paths
   * first, and otherwise a GET whose first segment is, for example, ABC123 passes "ABC123" to
   * registrationStatus.
   */
  val ipaRoutes: Route =
    ipaPost[RegistrationRequest]("register") { r =>
      r.service.register(r.creds, r.entity)
    } ~
      ipaPost[DeRegistrationRequest]("deregister") { r =>
        r.service.deRegister(r.creds, r.entity)
      } ~
      pathPrefix(Segment) { serialNumber =>
        ipaGet { r =>
          r.service.registrationStatus(r.creds, serialNumber).map(JsonSupport.toJson(_))
        }
      }

}
