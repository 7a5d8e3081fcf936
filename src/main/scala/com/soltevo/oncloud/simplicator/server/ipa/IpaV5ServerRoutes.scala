/*
 * Serves IPA v5 requests over spray routing. Each request's headers supply an IPA URL, NSS
 * credentials and optional provider proxy settings. A service built for that proxy is handed to a
 * handler, whose future string becomes the response. POST "authenticate" authenticates the
 * credentials. A GET on any first path segment reads status for that segment as a serial number.
 */
package com.soltevo.oncloud.simplicator.server.ipa

import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import com.soltevo.oncloud.simplicator.client.ipa.Messages.NssCredentialsWithUrl
import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol
import com.soltevo.oncloud.simplicator.common.ProxySettings
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import shapeless.{::, HNil}
import spray.routing.{Directive, Directives}

import scala.concurrent.Future

trait IpaV5ServerRoutes extends Directives with ServerRoutes {

  def ipaV5Server(proxy: ProxySettings): IpaProtocol // service implementation

  /**
   * Requests missing any of the three IPA headers are rejected, while absent proxy headers simply
   * become None.
   */
  def withNssCredentials: Directive[ProxySettings :: NssCredentialsWithUrl :: HNil] =
    (headerValueByName(IpaProtocol.IPA_URL) &
      headerValueByName(IpaProtocol.NSS_USERNAME) &
      headerValueByName(IpaProtocol.NSS_PASSWORD) &
      optionalHeaderValueByName("provider_proxy") &
      optionalHeaderValueByName("provider_proxy_username") &
      optionalHeaderValueByName("provider_proxy_password") &
      optionalHeaderValueByName("provider_proxy_domain")).hmap {
      case url :: username :: password :: proxy :: proxy_username :: proxy_password :: proxy_domain :: HNil =>
        // Only the proxy address goes through toUri; the proxy username, password and domain pass
        // through as the raw optional header values.
        val settings: ProxySettings = ProxySettings(toUri(proxy), proxy_username, proxy_password, proxy_domain)
        val credentials: NssCredentialsWithUrl = NssCredentialsWithUrl(url, username, password)
        settings :: credentials :: HNil
    }

  case class IpaV5RequestParams(service : IpaProtocol,
                                creds   : NssCredentialsWithUrl)

  case class IpaV5RequestParamsWithEntity[E](service : IpaProtocol,
                                             creds   : NssCredentialsWithUrl,
                                             entity  : E)

  def invokeIpaV5Simplicator(f: IpaV5RequestParams => Future[String]) =
    withNssCredentials { (proxy, credentials) =>
      // A new service is obtained from ipaV5Server for every request, so each call uses that
      // request's own proxy.
      onSuccessReturnString(f(IpaV5RequestParams(ipaV5Server(proxy), credentials)))
    }

  def ipaV5Get(f: IpaV5RequestParams => Future[String]) =
    get { invokeIpaV5Simplicator(f) }

  def ipaV5Post(f: IpaV5RequestParams => Future[String]) =
    post { invokeIpaV5Simplicator(f) }

  val ipaV5Routes =
    // This is tried first, but a GET to "authenticate" fails the post check and falls through to
    // the status route below with "authenticate" as the serial number.
    path("authenticate") {
      ipaV5Post { r =>
        r.service.ipaAuthenticateV5(r.creds).map(toJson)
      }
    } ~
    pathPrefix(Segment) { serialNumber =>
      ipaV5Get { r =>
        r.service.ipaStatusV5(r.creds, serialNumber).map(toJson)
      }
    }
}
