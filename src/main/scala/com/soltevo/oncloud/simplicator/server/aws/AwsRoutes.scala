/*
 * Builds spray routes that turn HTTP requests into calls on an AWS service client. Each route runs
 * inside withOccmContext and setMDC, reads region, credentials and proxy settings from request
 * headers, builds an AwsProtocol through awsService, and passes a parameter case class to the
 * caller's function. The Future that function returns becomes the response, either a string or a
 * file. Overloads taking pathStr only add a path match around the parameterless variants, and
 * those only add an HTTP method match around the shared invoke helpers.
 */
package com.soltevo.oncloud.simplicator.server.aws

import java.io.File

import com.soltevo.oncloud.common.utils.OccmRoutes._
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import com.soltevo.oncloud.simplicator.client.aws.AwsProtocol
import com.soltevo.oncloud.simplicator.client.aws.Filter
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.soltevo.oncloud.simplicator.common.ProxySettings
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import shapeless._
import spray.routing._

import scala.concurrent.Future
import scala.language.existentials

trait AwsRoutes extends ServerRoutes {
  /**
   * Implementors supply the client for the given proxy settings; each route calls it once per
   * request, after the headers have been read.
   */
  def awsService(proxy: ProxySettings): AwsProtocol

  case class AwsRequestParams(service: AwsProtocol, creds: AwsCredentials, region: String) {
  }

  /**
   * The filter is built from the key and value query parameters in awsFilteredGet.
   */
  case class AwsRequestParamsWithFilter(service: AwsProtocol, creds: AwsCredentials,
                                        region: String, filter: Filter) {
  }

  /**
   * E is the type the JSON request body is decoded into by invokeSimplicator.
   */
  case class AwsRequestParamsWithEntity[E](service: AwsProtocol, creds: AwsCredentials,
                                           region: String, entity: E) {
  }
  def withAwsCredentials = {
    // Region, access key and secret key are required, so the request is rejected if any of them is
    // missing; the session id and proxy headers are optional and arrive as Option values.
    headerValueByName("aws_region") &
      headerValueByName("aws_access_key") &
      headerValueByName("aws_secret_key") &
      optionalHeaderValueByName("aws_session_id") &
      optionalHeaderValueByName("provider_proxy") &
      optionalHeaderValueByName("provider_proxy_username") &
      optionalHeaderValueByName("provider_proxy_password") &
      optionalHeaderValueByName("provider_proxy_domain") hmap {
      // The pattern's order must match the order of the header chain above, or values bind to the
      // wrong names. The result is reduced to proxy, credentials and region, the order in which
      // the inner functions receive them.
      case region :: access_key :: secret_key :: session_id :: proxy :: proxy_username :: proxy_password :: proxy_domain :: HNil =>
        val proxySettings = ProxySettings(toUri(proxy), proxy_username, proxy_password, proxy_domain)
        val credentials = AwsCredentials(access_key, secret_key, session_id)
        proxySettings :: credentials :: region :: HNil
    }
  }

  /**
   * Reads the same proxy headers as withAwsCredentials but needs no credentials, for calls made
   * without an AWS identity.
   */
  def withProxy = {
    optionalHeaderValueByName("provider_proxy") &
      optionalHeaderValueByName("provider_proxy_username") &
      optionalHeaderValueByName("provider_proxy_password") &
      optionalHeaderValueByName("provider_proxy_domain") hmap {
      case (proxy :: proxy_username :: proxy_password :: proxy_domain :: HNil)         =>
        val proxySettings = ProxySettings(toUri(proxy), proxy_username, proxy_password, proxy_domain)
        proxySettings :: HNil
    }
  }

  /**
   * The shared path for GET, DELETE and bodyless PUT: context and MDC first, then headers, then
   * the handler, whose Future string becomes the response.
   */
  def invokeAwsSimplicator(f: AwsRequestParams => Future[String]):Route = {
    withOccmContext { oc=>
      setMDC(oc)
      withAwsCredentials {
        (proxy, credentials, region) => onSuccessReturnString(f(AwsRequestParams(awsService(proxy), credentials, region)))
      }
    }
  }

  def invokeAwsSimplicatorFile(f: AwsRequestParams => Future[File]):Route = {
    withOccmContext { oc=>
      setMDC(oc)
      withAwsCredentials {
        (proxy, credentials, region) => onSuccessGetFile(f(AwsRequestParams(awsService(proxy), credentials, region)))
      }
    }
  }

  /**
   * Headers are matched before the body, so a request missing credentials is rejected before any
   * JSON is decoded. The Manifest gives JsonSupport.to the runtime type R.
   */
  def invokeSimplicator[R]()(f: AwsRequestParamsWithEntity[R] => Future[String])(implicit m: Manifest[R]) = withOccmContext { oc=>
    setMDC(oc)
    withAwsCredentials {
      (proxy, credentials, region) =>
        entity(JsonSupport.to[R]) { request =>
          onSuccessReturnString(f(AwsRequestParamsWithEntity(awsService(proxy), credentials, region, request)))
        }
    }
  }

  ////////////////////////////////////////////////////////////
  // gets
  ////////////////////////////////////////////////////////////

  def awsGet()(f: AwsRequestParams => Future[String]): Route = {
    get {
      invokeAwsSimplicator(f)
    }
  }

  /**
   * Only the proxy headers are read here; region and credentials are neither required nor passed
   * to f.
   */
  def awsGetNoCredentials()(f: (AwsProtocol) => Future[String]): Route = withOccmContext { oc =>
    setMDC(oc)
    get {
      withProxy {
        proxySettings => onSuccessReturnString(f(awsService(proxySettings)))
      }
    }
  }

  def awsGetFileNoCredentials()(f: (AwsProtocol) => Future[File]) = withOccmContext { oc =>
    setMDC(oc)
    get {
      withProxy {
        proxySettings => onSuccessGetFile(f(awsService(proxySettings)))
      }
    }
  }
  def awsGetNoCredentials(pathStr: String)(f: (AwsProtocol) => Future[String]): Route = {
    path(pathStr) {
      awsGetNoCredentials()(f)
    }
  }

  def awsGet(pathStr: String)(f: AwsRequestParams => Future[String]): Route = {
    path(pathStr) {
      awsGet()(f)
    }
  }

  def awsGetFile()(f: AwsRequestParams => Future[File]) = {
    get {
      invokeAwsSimplicatorFile(f)
    }
  }

  /**
   * Both the key and value query parameters are required. A request with only one of them does not
   * reach f.
   */
  def awsFilteredGet()(f: AwsRequestParamsWithFilter => Future[String]): Route = withOccmContext { oc =>
    setMDC(oc)
    get {
      withAwsCredentials {
        (proxy, credentials, region) =>
          parameters('key, 'value) { (key, value) =>
            onSuccessReturnString(f(AwsRequestParamsWithFilter(awsService(proxy), credentials, region, Filter(key, value))))
          }
      }
    }
  }

  def awsFilteredGet(pathStr: String)(f: AwsRequestParamsWithFilter => Future[String]): Route = {
    path(pathStr) {
      awsFilteredGet()(f)
    }
  }

  ////////////////////////////////////////////////////////////
  // posts
  ////////////////////////////////////////////////////////////

  def awsPost[R]()(f: AwsRequestParamsWithEntity[R] => Future[String])(implicit m: Manifest[R]): Route = {
    // The body is decoded as R, so a body that does not fit R never reaches f.
    post {
      invokeSimplicator()(f)
    }
  }

  def awsPost[R](pathStr: String)(f: AwsRequestParamsWithEntity[R] => Future[String])(implicit m: Manifest[R]): Route = {
    path(pathStr) {
      awsPost()(f)
    }
  }

  ////////////////////////////////////////////////////////////
  // deletes
  ////////////////////////////////////////////////////////////

  def awsDelete()(f: AwsRequestParams => Future[String]) = {
    delete {
      invokeAwsSimplicator(f)
    }
  }

  ////////////////////////////////////////////////////////////
  // puts
  ////////////////////////////////////////////////////////////

  def awsNoArgPut()(f: AwsRequestParams => Future[String]): Route = {
    // Unlike awsPut, this reads no request body.
    put {
      invokeAwsSimplicator(f)
    }
  }

  def awsNoArgPut(pathStr: String)(f: AwsRequestParams => Future[String]): Route = {
    path(pathStr) {
      awsNoArgPut()(f)
    }
  }

  /**
   * The PUT counterpart of awsPost, with the same header and body handling.
   */
  def awsPut[R]()(f: AwsRequestParamsWithEntity[R] => Future[String])(implicit m: Manifest[R]): Route = {
    put {
      invokeSimplicator()(f)
    }
  }

  def awsPut[R](pathStr: String)(f: AwsRequestParamsWithEntity[R] => Future[String])(implicit m: Manifest[R]): Route = {
    path(pathStr) {
      awsPut()(f)
    }
  }
}
