/*
 * Builds spray routes that run ZAPI operations against zapiService, using credentials taken from
 * request headers. Each HTTP-method builder can match a path first and then hands off to an invoke
 * helper. That helper sets up the Occm context and MDC, reads the credential headers, optionally
 * reads a JSON body, and passes a params bundle to the caller's function. The function's Future
 * becomes a string response, or a file response for zapiGetFile.
 */
package com.soltevo.oncloud.simplicator.server.zapi

import java.io.File

import com.soltevo.oncloud.common.utils.OccmRoutes
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.zapi.Messages.ZapiCredentials
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import shapeless.{::, HNil}

import scala.concurrent.Future
import spray.routing._

trait ZapiRoutes extends ServerRoutes {

  /**
   * Concrete routes must supply this; it goes into every params bundle.
   */
  def zapiService: ZapiProtocol

  case class ZapiRequestParams(service: ZapiProtocol, creds: ZapiCredentials)
  /**
   * queryValue is typed Some, so handlers need no None case; zapiGetWithQuery always wraps the
   * parameter it reads.
   */
  case class ZapiRequestParamsWithQuery(service: ZapiProtocol, creds: ZapiCredentials, queryValue: Some[String])
  case class ZapiRequestParamsWithEntity[E](service: ZapiProtocol, creds: ZapiCredentials, entity: E)

  /**
   * Each headerValueByName rejects the request when its header is absent, so zapi_ip,
   * zapi_username and zapi_password are all required. hmap folds the three-element HList into one
   * ZapiCredentials.
   */
  def withZapiCredentials: Directive[ZapiCredentials :: HNil] = {
    (headerValueByName("zapi_ip") &
      headerValueByName("zapi_username") &
      headerValueByName("zapi_password")).hmap {
      case ip :: username :: password :: HNil => ZapiCredentials(ip, username, password)
    }
  }

  def invokeSimplicator(f: (ZapiRequestParams) => Future[String]) = {
    withOccmContext { implicit oc =>
      // This runs before the credential headers are read, so it happens even when they are missing
      // and the route is rejected.
      OccmRoutes.setMDC(oc)
      withZapiCredentials { credentials =>
        onSuccessReturnString(f(ZapiRequestParams(zapiService, credentials)))
      }
    }
  }

  //使用spay解析jsonRequest请求到对象
  def invokeZapiSimplicator[R]()(f: (ZapiRequestParamsWithEntity[R]) => Future[String])(implicit m: Manifest[R]) = {
      withOccmContext { implicit oc =>
        OccmRoutes.setMDC(oc)
        withZapiCredentials { credentials =>
          // The body is unmarshalled to R through JsonSupport.to with the implicit Manifest, and f
          // runs only if that succeeds.
          entity(JsonSupport.to[R]) { request =>
            onSuccessReturnString(f(ZapiRequestParamsWithEntity(zapiService, credentials, request)))
          }
        }
      }
  }

  //以文件形式返回结果
  def invokeZapiSimplicatorFile(f: (ZapiRequestParams) => Future[File]) = {
    withOccmContext { implicit oc =>
      OccmRoutes.setMDC(oc)
      withZapiCredentials { credentials =>
        // This follows the same flow as invokeSimplicator, but the Future yields a File for
        // onSuccessGetFile.
        onSuccessGetFile(f(ZapiRequestParams(zapiService, credentials)))
      }
    }
  }

  def zapiGet()(f: (ZapiRequestParams) => Future[String]): Route = get { invokeSimplicator(f) }
  def zapiGetFile()(f: (ZapiRequestParams) => Future[File]): Route = get { invokeZapiSimplicatorFile(f) }

  /**
   * Unlike the other GET builders, this sets the context and MDC before the method check. spray's
   * parameter rejects the request when queryKey is absent.
   */
  def zapiGetWithQuery(queryKey: String)(f: (ZapiRequestParamsWithQuery) => Future[String]): Route = {
    withOccmContext { implicit oc =>
      OccmRoutes.setMDC(oc)
      get {
        withZapiCredentials { credentials =>
            parameter(queryKey) { queryValue =>
            onSuccessReturnString(f(ZapiRequestParamsWithQuery(zapiService, credentials, Some(queryValue))))
          }
        }
      }
    }
  }

  /**
   * For an Option argument the client sends queryKey with an empty value when it is None; an absent
   * or empty value reaches f as None.
   */
  def zapiGetWithOptionalQuery(queryKey: String)(f: (ZapiRequestParams, Option[String]) => Future[String]): Route =
    parameter(queryKey.?) { value =>
      zapiGet() { r => f(r, value.filter(_.nonEmpty)) }
    }

  /**
   * Path overloads wrap the no-argument form in path(pathStr), which must match the whole
   * remaining path, e.g. "volumes" but not "volumes/x".
   */
  def zapiGet(pathStr: String)(f: (ZapiRequestParams) => Future[String]): Route = {
    path(pathStr) {
      zapiGet()(f)
    }
  }

  def zapiPostNoEntity()(f: (ZapiRequestParams) => Future[String]): Route = post { invokeSimplicator(f) }

  def zapiPostNoEntity(pathStr: String)(f: (ZapiRequestParams) => Future[String]): Route = {
    path(pathStr) {
      zapiPostNoEntity()(f)
    }
  }

  //zapiPost必须有请求体
  def zapiPost[R]()(f: (ZapiRequestParamsWithEntity[R]) => Future[String])(implicit m: Manifest[R]): Route = post { invokeZapiSimplicator[R]()(f) }

  def zapiPost[R](pathStr: String)(f: (ZapiRequestParamsWithEntity[R]) => Future[String])(implicit m: Manifest[R]): Route = {
    path(pathStr) {
      zapiPost[R]()(f)
    }
  }

  /**
   * This DELETE takes no body, while zapiDeleteWithEntity demands a JSON body of type R.
   */
  def zapiDelete()(f: (ZapiRequestParams) => Future[String]): Route = delete { invokeSimplicator(f) }

  def zapiDeleteWithEntity[R]()(f: (ZapiRequestParamsWithEntity[R]) => Future[String])(implicit m: Manifest[R]): Route = delete { invokeZapiSimplicator[R]()(f) }

  /**
   * The PUT builders mirror POST: the NoArg form ignores the body, and zapiPut unmarshals it to R.
   */
  def zapiNoArgPut()(f: (ZapiRequestParams) => Future[String]): Route = put {invokeSimplicator(f) }

  def zapiNoArgPut(pathStr: String)(f: (ZapiRequestParams) => Future[String]): Route = {
    path(pathStr) {
      zapiNoArgPut()(f)
    }
  }

  def zapiPut[R]()(f: (ZapiRequestParamsWithEntity[R]) => Future[String])(implicit m: Manifest[R]): Route = put { invokeZapiSimplicator[R]()(f) }

  def zapiPut[R](pathStr: String)(f: (ZapiRequestParamsWithEntity[R]) => Future[String])(implicit m: Manifest[R]): Route = {
    path(pathStr) {
      zapiPut[R]()(f)
    }
  }

}
