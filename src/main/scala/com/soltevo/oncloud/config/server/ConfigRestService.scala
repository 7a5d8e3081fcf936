/*
 * Serves configuration queries as a gzip-compressed HTTP API on the loopback address, then
 * registers that address in the service registry. Each route reads the request context and any
 * query parameters, builds a fresh config object for that context, and passes the resulting Future
 * to processWithRequestInfo. That helper turns a success into a JSON body and a failure into a 500
 * response. startService must run before anything else, because it sets the materializer and
 * execution context that binding and the Future chaining depend on.
 */
package com.soltevo.oncloud.config.server

import akka.stream.ActorMaterializer
import de.heikoseeberger.akkahttpargonaut.ArgonautSupport._

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}
import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import argonaut.EncodeJson
import com.soltevo.oncloud.common.serviceregistry.{Registry, RegistryDao}
import com.soltevo.oncloud.common.utils.{CommonLoggable, OccmContext, OccmRoutes, PortConstants}

trait ConfigRestService extends CommonLoggable {

  /**
   * Supplied by the implementing class; startService takes both the materializer and the
   * dispatcher from this system.
   */
  implicit def actorSystem: ActorSystem

  // Both are assigned when the service is started
  implicit var materializer: ActorMaterializer = _
  implicit var ec: ExecutionContext = _

  /**
   * A new ConcreteConfig is built for every call, so nothing per request is shared between
   * requests through this method.
   */
  def config(implicit requestInfo: OccmContext) = {
    new ConcreteConfig
  }

  import argonaut.Argonaut._
  import OccmRoutes._
  import akka.http.scaladsl.coding.Gzip
  import akka.http.scaladsl.model.StatusCodes.InternalServerError
  import akka.http.scaladsl.server.Directives._
  import argonaut.ArgonautShapeless._
  import argonaut.SeqCodecJsons._

  /**
   * The EncodeJson context bound is what lets results.asJson compile, and contextRoute hands in
   * the OccmContext of the current request.
   */
  def processWithRequestInfo[T: EncodeJson](f: OccmContext => Future[T]) = contextRoute { requestInfo =>
    onComplete(f(requestInfo)) {
      case Failure(ex)      =>
        logger.error("An error occurred in Config service", ex)
        // The exception message is placed in the response body; if getMessage is null, string
        // interpolation renders it as the text "null".
        complete((InternalServerError, s"An error occurred in Config service: ${ex.getMessage}"))
      case Success(results) =>
        complete(results.asJson)
    }
  }

  /**
   * Alternatives joined by ~ are tried in order and the first match wins. For example, GET
   * /aws/regions?govcloud=true&ic=false calls awsRegions(true, false), while a missing or
   * non-boolean parameter rejects that branch.
   */
  val route =
    encodeResponseWith(Gzip) {
      path("update_cache") {
        get {
          processWithRequestInfo(rInfo => config(rInfo).updateCache())
        }
      } ~
      path("licenses") {
        get {
          processWithRequestInfo(rInfo => config(rInfo).licenses())
        }
      } ~
      path("cot_versions") {
        get {
          processWithRequestInfo(rInfo => config(rInfo).envToOccmVersionToCotVersions())
        }
      } ~
      path("cot_upgrade_versions") {
        get {
          processWithRequestInfo(rInfo => config(rInfo).cotUpgradeVersions())
        }
      } ~
      pathPrefix("aws") {
        path("regions") {
          get {
            parameters(('govcloud.as[Boolean], 'ic.as[Boolean])) { (govCloud, ic) =>
              processWithRequestInfo(rInfo => config(rInfo).awsRegions(govCloud, ic))
            }
          }
        } ~
        path("permutations") {
          // parameterMultiMap passes every query parameter, including all itself, as a map from
          // name to a list of values, so repeated keys keep every value.
          get {
            (parameters('all.as[Boolean]) & parameterMultiMap) { (all, params) =>
              processWithRequestInfo(rInfo => config(rInfo).awsPermutations(all, params))
            }
          }
        } ~
        path("template") {
          get {
            parameters(('ontap_version.as[String], 'template_type.as[String])) { (ontapVersion, templateType) =>
              processWithRequestInfo(rInfo => config(rInfo).awsTemplate(ontapVersion, templateType))
            }
          }
        } ~
        path("connectivity_probes_template") {
          get {
            parameters('isHa.as[Boolean]) { (isHa) =>
              processWithRequestInfo(rInfo => config(rInfo).awsConnectivityProbesTemplate(isHa))
            }
          }
        }
      } ~
      pathPrefix("ha") {
        path("permutations") {
          get {
            (parameters('all.as[Boolean]) & parameterMultiMap) { (all, params) =>
              processWithRequestInfo(rInfo => config(rInfo).awsHaPermutations(all, params))
            }
          }
        } ~
        path("download_update_mediator_file") {
          get {
            parameters(('file_name.as[String], 'get_content.as[Boolean])) { (fileName, getContent) =>
              processWithRequestInfo(rInfo => config(rInfo).updateMediatorFileDownloader(fileName, getContent))
            }
          }
        } ~
        path("mediator_versions") {
          get {
            processWithRequestInfo(rInfo => config(rInfo).mediatorVersions())
          }
        }
      } ~
      pathPrefix("azure") {
        path("regions") {
          get {
            processWithRequestInfo(rInfo => config(rInfo).azureRegions())
          }
        } ~
        path("permutations") {
          get {
            (parameters('all.as[Boolean]) & parameterMultiMap) { (all, params) =>
              processWithRequestInfo(rInfo => config(rInfo).azurePermutations(all, params))
            }
          }
        } ~
        path("template") {
          get {
            parameters(('ontap_version.as[String], 'template_type.as[String])) { (ontapVersion, templateType) =>
              processWithRequestInfo(rInfo => config(rInfo).azureTemplate(ontapVersion, templateType))
            }
          }
        }
      } ~
      pathPrefix("occm_external_configuration") {
        // Because this uses pathPrefix rather than path, any longer path under this segment is
        // served by the same call.
        get {
          processWithRequestInfo(rInfo => config(rInfo).occmExternalConfiguration())
        }
      } ~
      pathPrefix("external_asup_trigger" / Remaining) { systemId =>
        get {
          processWithRequestInfo(rInfo => config(rInfo).hasAsupExternalTriggerObject(systemId))
        } ~
        delete {
          processWithRequestInfo(rInfo => config(rInfo).deleteAsupExternalTriggerObject(systemId))
        }
      }
    }

  def startService() = {
    // Assigned before bindAndHandle, which needs an implicit materializer in scope.
    materializer = ActorMaterializer()
    ec = actorSystem.dispatcher
    // The port is stored as a string in Registry, so it is converted back with toInt for binding.
    val configRegistry = Registry(serviceName = "config", ip = "127.0.0.1", port = PortConstants.configServicePort.toString)
    Http()
      .bindAndHandle(route, configRegistry.ip, configRegistry.port.toInt)
      .flatMap { binding =>
        // Registration happens only after a successful bind; the binding value itself is not used.
        RegistryDao.registerService(configRegistry)
      }
      .andThen {
        case Success(_) =>
          logger.info(s"Config server bound successfully to ${configRegistry.ip}:${configRegistry.port}")
        case Failure(e) =>
          logger.error(s"Failed setting up config server at ${configRegistry.ip}:${configRegistry.port}", e)
      }
  }

}
