/*
 * Wraps the Azure Resource Manager REST API for one subscription's resource groups, template
 * deployments and locations, with every call returning a Future. Each public call first gets a
 * bearer token through withToken, then sends a request built with url, and maps the JSON reply
 * into message types. Long-running work returns an AzureLongDurationResponseTicket. For
 * deleteResourceGroup the ticket holds the reply's Location header, which checkOpStatus can poll.
 * For template deployments it holds the deployment name, which deployment reads back together with
 * its per-resource operations.
 */
package com.soltevo.oncloud.simplicator.server.azure.client

import akka.actor.ActorSystem
import spray.json._
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages._
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.common.ProxySettings
import com.soltevo.oncloud.simplicator.server.azure.models._

import scala.concurrent.Future
import scala.concurrent.Future._
import scala.concurrent.ExecutionContext
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.simplicator.server.azure.client.AzureRestBaseClient.fromJsonStringResponse
import com.soltevo.oncloud.simplicator.server.azure.client.timestamp.AzureTimestampConverter

import scala.util.control.NonFatal

object AzureResourceGroupClient {
  def apply(credentials : AzureCredentials)(implicit actorSystem: ActorSystem, ec : ExecutionContext, proxy : ProxySettings) = new AzureResourceGroupClient(credentials)
}

class AzureResourceGroupClient(credentials : AzureCredentials)(implicit actorSystem: ActorSystem, ec : ExecutionContext, proxy : ProxySettings) extends AzureRestBaseClient(credentials){
	/**
	 * query is appended right after resourceGroups, so it must start with a slash or be empty. For
	 * example, url("/rg1") gives .../resourceGroups/rg1?api-version=2015-01-01, and url("")
	 * addresses the whole collection.
	 */
	def url(query : String) = {
		s"https://management.azure.com/subscriptions/$subscriptionId/resourceGroups${query}?api-version=${apiVersion}"
	}

  // Every request this client builds carries this version, including the one in locations.
  override def apiVersion : String = "2015-01-01"

  def createResourceGroup(resourceGroupName: String, location: String, tags : Map[String, String]) : Future[String] = {
    withToken(credentials) flatMap { token =>
      // The response body is ignored; any response that send completes with yields Success.
      send(token, put(url(s"/${resourceGroupName}"), JsonSupport.toJson(AzureRequestCreateResourceGroup(location, tags)))) map { httpResponse =>
        Success
      }
    }
  }

  def deleteResourceGroup(resourceGroupName: String) : Future[AzureLongDurationResponseTicket] = {
    withToken(credentials) flatMap { token =>
      send(token, delete(url(s"/${resourceGroupName}"))) map { res =>
        // Expects the delete reply to carry a Location header. Its value becomes the ticket, and
        // checkOpStatus GETs that value as a full URL.
        AzureLongDurationResponseTicket(res.header(AzureRestBaseClient.LOCATION_HEADER).get)
      }
    }
  }

  def resourceGroup(resourceGroupName: String) : Future[Option[ResourceGroup]] = {
    val rgF = withToken(credentials) flatMap { token =>
      send(token, get(url(s"/${resourceGroupName}"))) map { res =>
        val rg = fromJsonStringResponse(res).asType(classOf[AzureResourceGroup])
        Some(ResourceGroup(rg.name, rg.id, rg.location, Option(rg.tags).getOrElse(Map.empty)))
      }
    }

    // a missing resource group is reported as None instead of a failure
    rgF.recoverWith {
      // Only a 404 becomes None; every other non-fatal error leaves the future failed.
      case AzureResponseError(_, 404, _) => successful(None)
      case NonFatal(e) => failed(e)
    }
  }

  def modifyTags(resourceGroupName: String, location: String, tags: Map[String, String]) : Future[String] = {
    withToken(credentials) flatMap { token =>
      // Issues the same PUT on the group as createResourceGroup, but with a body that also carries
      // the group name.
      send(token, put(url(s"/${resourceGroupName}"), JsonSupport.toJson(AzureResourceGroup_ModifyRequest(resourceGroupName, location, tags)))) map { res2 =>
        Success
      }
    }
  }

  def allResourceGroups() : Future[Seq[ResourceGroup]] = {
    withToken(credentials) flatMap { token =>
      send(token, get(url(""))) map { res =>
        val rgs = fromJsonStringResponse(res).asType(classOf[AzureResourceGroupsResponse])
        rgs.value.map {rg =>
          // Option turns tags that deserialize as null into an empty map. resourceGroup does the
          // same.
          ResourceGroup(rg.name, rg.id, rg.location, Option(rg.tags).getOrElse(Map.empty))
        }
      }
    }
  }

  // deployVM and deploySG both delegate unchanged to deploy.
  def deployVM(resourceGroupName: String, deploymentName: String, params : Map[String, String], template : String) : Future[AzureLongDurationResponseTicket] = {
    deploy(resourceGroupName, deploymentName, params, template)
  }

  def deploySG(resourceGroupName: String, deploymentName: String, params : Map[String, String], template : String) : Future[AzureLongDurationResponseTicket] = {
    deploy(resourceGroupName, deploymentName, params, template)
  }

  private def deploy(resourceGroupName: String, deploymentName: String, params : Map[String, String], template : String) : Future[AzureLongDurationResponseTicket] = {
    // Each plain string value is wrapped in AzureDeploymentRequest_Parameter before the map is
    // serialized.
    val nparams : Map[String, AzureDeploymentRequest_Parameter] = params.map { case (k, v) => k -> AzureDeploymentRequest_Parameter(v) }
    // The template is parsed rather than embedded as a string, so invalid JSON makes JsonParser
    // throw before any token or request. The mode is always Incremental.
    val dObj = new JsObject(Map[String, JsValue]("template" -> JsonParser(template), "mode" -> JsString("Incremental"), "parameters" -> JsonParser(JsonSupport.toJson(nparams))))
    val propObj = new JsObject(Map[String, JsValue]("properties" -> dObj))

    val query = s"/${resourceGroupName}/providers/microsoft.resources/deployments/${deploymentName}"

    withToken(credentials) flatMap { token =>
      send(token, put(url(query), propObj.toString())) map { res =>
        // The ticket holds the deployment name, not a URL, so progress is read through deployment
        // rather than checkOpStatus.
        AzureLongDurationResponseTicket(deploymentName)
      }
    }
  }

  // Takes an existing token so that deployment can reuse the one it already fetched.
  private def deploymentOperations(token : String, resourceGroupName: String, deploymentName: String) : Future[AzureDeploymentOperationResponse] = {
    val uri = s"/${resourceGroupName}/providers/microsoft.resources/deployments/${deploymentName}/operations"
    send(token, get(url(uri))) map { res =>
      fromJsonStringResponse(res).asType(classOf[AzureDeploymentOperationResponse])
    }
  }

  def deployment(resourceGroupName: String, deploymentName: String) : Future[Deployment] = {
    val uri = s"/${resourceGroupName}/providers/microsoft.resources/deployments/${deploymentName}"

    def toOperationStatus(state : String, ops : AzureDeploymentOperationResponse) : OperationStatus = {
      state.toLowerCase() match {
        case "failed" =>
          val emptyError =AzureDeploymentOperation_StatusMessage(AzureDeploymentOperation_StatusMessage_Error("", "", ""))
          // Only the first operation whose state is exactly "Failed" is reported, even though the
          // overall state was matched in lower case. The empty error is printed when that
          // operation has no status message.
          val error = ops.value.find { az => az.properties.provisioningState == "Failed"} map { failed =>
            s"Deployment of ${failed.properties.targetResource.resourceName} from type ${failed.properties.targetResource.resourceType} failed with status ${failed.properties.statusCode}  ${failed.properties.statusMessage.getOrElse(emptyError)}"
          }
          OperationStatus(LongOperationStatus.fromString(state), error)
        case other: String =>
          OperationStatus(LongOperationStatus.fromString(state))
      }
    }

    // The deployment and its operations are fetched one after the other with the same token, then
    // paired as (ops, dep).
    withToken(credentials) flatMap { token =>
      send(token, get(url(uri))) map { res =>
        fromJsonStringResponse(res).asType(classOf[AzureDeployment])
      } flatMap { dep =>
        deploymentOperations(token, resourceGroupName, deploymentName) map {
          (_, dep)
        }
      } map { case (ops, dep) =>
        // Parameters come back as wrapped objects and are flattened to name -> value. The
        // timestamp goes through AzureTimestampConverter.
        Deployment(dep.id, dep.name, toOperationStatus(dep.properties.provisioningState, ops), AzureTimestampConverter.convert.toTimestamp(dep.properties.timestamp), dep.properties.parameters.map(r => r._1 -> r._2.value))
      }
    }
  }

  def checkOpStatus(opId : String) : Future[OperationStatus] = {
    withToken(credentials) flatMap { token =>
      send(token, get(opId)) map { res =>
        // 200 and 204 count as succeeded, 202 as in progress, and any other status that arrives
        // here as failed.
        res.status match {
          case 200 =>
            OperationStatus(LongOperationStatus.succeeded)
          case 202 =>
            OperationStatus(LongOperationStatus.inprogress)
          case 204 =>
            OperationStatus(LongOperationStatus.succeeded)
          case s: Int =>
            OperationStatus(LongOperationStatus.failed)
        }
      }
    }
  }

  def locations() : Future[Seq[Location]] = {
    withToken(credentials) flatMap { token =>
      // The URL is built by hand because url always inserts /resourceGroups, which this
      // subscription-level path lacks.
      send(token, get(s"https://management.azure.com/subscriptions/${subscriptionId}/locations?api-version=${apiVersion}")) map { res =>
        val rg = fromJsonStringResponse(res).asType(classOf[AzureLocationsResponse])
        rg.value.map(toLocationMessage)
      }
    }
  }

  // Keeps only the name and display name of each location.
  private def toLocationMessage(location: AzureLocation) : AzureMessages.Location = {
    AzureMessages.Location(location.name, location.displayName)
  }

}
