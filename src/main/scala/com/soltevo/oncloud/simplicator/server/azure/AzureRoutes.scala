/*
 * Exposes spray routing helpers that turn an HTTP request into a call on an Azure service. Each
 * verb helper narrows by method and optionally by path, then goes through invokeAzureSimplicator
 * or azureFilteredGet. These read the OCCM context into the logging MDC, collect credential and
 * proxy headers, and build an AzureProtocol through the abstract azureService. The handler's
 * Future[String] is then completed through onSuccessReturnString.
 */
package com.soltevo.oncloud.simplicator.server.azure

import spray.routing.Route
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.aws.Filter
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.AzureCredentials
import com.soltevo.oncloud.simplicator.client.azure.AzureProtocol
import com.soltevo.oncloud.simplicator.common.ProxySettings
import com.soltevo.oncloud.common.utils.OccmRoutes
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import shapeless.{::, HNil}
import scala.concurrent.Future

trait AzureRoutes extends ServerRoutes {

  /**
   * Handler input for requests without a body: a service built for this request's proxy, the
   * credentials and the resource group header.
   */
  case class AzureRequestParams(service: AzureProtocol, creds: AzureCredentials, resourceGroup: String)

  case class AzureRequestParamsWithEntity[E](service: AzureProtocol, creds: AzureCredentials, resourceGroup: String, entity: E)

  /**
   * Carries a query-string filter in place of the resource group.
   */
  case class AzureRequestParamsWithFilter(service: AzureProtocol, creds: AzureCredentials, filter: Filter)

  // Collects the Azure credential and provider proxy headers into (proxy settings, credentials, resource group)
  def withAzureCredentials = {
    // In spray, a missing required header rejects the route, while a missing provider_proxy header
    // only yields None.
    headerValueByName("azure_tenent_id") &
      headerValueByName("azure_client_key") &
      headerValueByName("azure_client_id") &
      headerValueByName("azure_subscription_id") &
      headerValueByName("azure_resource_group") &
      optionalHeaderValueByName("provider_proxy") &
      optionalHeaderValueByName("provider_proxy_username") &
      optionalHeaderValueByName("provider_proxy_password") &
      optionalHeaderValueByName("provider_proxy_domain") hmap {
      // The pattern follows the order of the & chain, so adding or moving a header means changing
      // both together.
      case tenanat :: client_key :: clientId :: subscription_id :: resource_group :: proxy :: proxy_username :: proxy_password :: proxy_domain :: HNil => {
        val settings = ProxySettings(toUri(proxy), proxy_username, proxy_password, proxy_domain)
        // AzureCredentials takes the subscription first and the tenant second, which is not the
        // header order.
        val credentials: AzureCredentials = AzureCredentials(subscription_id, tenanat, clientId, client_key)
        settings :: credentials :: resource_group :: HNil
      }
    }
  }

  /**
   * Implementations build the service from the current request's proxy settings, so each request
   * can reach Azure through a different proxy.
   */
  def azureService(proxy: ProxySettings): AzureProtocol

  /**
   * The MDC is set before the headers are read, so log lines from the handler carry the OCCM
   * context.
   */
  def invokeAzureSimplicator(f: AzureRequestParams => Future[String]): Route = {
    withOccmContext { oc =>
      OccmRoutes.setMDC(oc)
      withAzureCredentials { (proxy, credentials, group) =>
        onSuccessReturnString(f(AzureRequestParams(azureService(proxy), credentials, group)))
      }
    }
  }

  /**
   * The empty parameter list separates this overload from the one above. The Manifest lets
   * JsonSupport.to[R] deserialize the JSON body, and that body is read only after the credential
   * headers.
   */
  def invokeAzureSimplicator[R]()(f: AzureRequestParamsWithEntity[R] => Future[String])(implicit m: Manifest[R]): Route = {
    withOccmContext { oc =>
      OccmRoutes.setMDC(oc)
      withAzureCredentials { (proxy, credentials, group) =>
        entity(JsonSupport.to[R]) { request =>
          onSuccessReturnString(f(AzureRequestParamsWithEntity(azureService(proxy), credentials, group, request)))
        }
      }
    }
  }

  /**
   * Matches only GET and checks no path, so the enclosing route must already have matched one.
   */
  def azureGet()(f: AzureRequestParams => Future[String]): Route = {
    get {
      invokeAzureSimplicator(f)
    }
  }

  def azureGet(pathStr: String)(f: AzureRequestParams => Future[String]): Route = {
    path(pathStr) {
      azureGet()(f)
    }
  }

  /**
   * Unlike azureGet, this sets the MDC before checking the method.
   */
  def azureFilteredGet()(f: AzureRequestParamsWithFilter => Future[String]): Route = {
    withOccmContext { oc =>
      OccmRoutes.setMDC(oc)
      get {
        withAzureCredentials { (proxy, credentials, resourceGroup) =>
          // Both parameters are required: ?key=name&value=vm1 becomes new Filter("name", "vm1"),
          // and a missing one rejects the route.
          parameters('key, 'value) { (key, value) =>
            onSuccessReturnString(f(AzureRequestParamsWithFilter(azureService(proxy), credentials, new Filter(key, value))))
          }
        }
      }
    }
  }

  def azureFilteredGet(pathStr: String)(f: AzureRequestParamsWithFilter => Future[String]): Route = {
    path(pathStr) {
      azureFilteredGet()(f)
    }
  }

  def azurePost[R]()(f: AzureRequestParamsWithEntity[R] => Future[String])(implicit m: Manifest[R]): Route = {
    post {
      invokeAzureSimplicator()(f)
    }
  }

  def azurePost[R](pathStr: String)(f: AzureRequestParamsWithEntity[R] => Future[String])(implicit m: Manifest[R]): Route = {
    path(pathStr) {
      azurePost()(f)
    }
  }

  def azureDelete()(f: AzureRequestParams => Future[String]): Route = {
    delete {
      invokeAzureSimplicator(f)
    }
  }

  /**
   * A DELETE that also takes a JSON body of type R.
   */
  def azureDeleteWithEntity[R]()(f: AzureRequestParamsWithEntity[R] => Future[String])(implicit m: Manifest[R]): Route = {
    delete {
      invokeAzureSimplicator()(f)
    }
  }

  /**
   * A PUT with no request body.
   */
  def azureNoArgPut()(f: AzureRequestParams => Future[String]): Route = {
    put {
      invokeAzureSimplicator(f)
    }
  }


  def azureNoArgPut(pathStr: String)(f: AzureRequestParams => Future[String]): Route = {
    path(pathStr) {
      azureNoArgPut()(f)
    }
  }

  def azurePut[R]()(f: AzureRequestParamsWithEntity[R] => Future[String])(implicit m: Manifest[R]): Route = {
    put {
      invokeAzureSimplicator()(f)
    }
  }

  def azurePut[R](pathStr: String)(f: AzureRequestParamsWithEntity[R] => Future[String])(implicit m: Manifest[R]): Route = {
    path(pathStr) {
      azurePut()(f)
    }
  }
}
