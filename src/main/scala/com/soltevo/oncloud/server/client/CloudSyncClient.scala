/*
 * Wraps the CloudSync REST service in typed, Future-returning calls for login, sign-up, user info,
 * licenses, API keys, relationships and data brokers. Every public call goes through one of three
 * senders. Each sender resolves the service base URL from configuration, builds the request from
 * it, and sends it with or without a token. It then turns the response into a decoded value or the
 * string "success", while statuses of 400 and above become CloudSync error exceptions. The whole
 * chain is wrapped by audit, which records the action name, input parameters and outcome after the
 * future completes, when the context has auditing enabled.
 */
package com.soltevo.oncloud.server.client

import akka.actor.ActorSystem
import argonaut.Argonaut._
import argonaut.ArgonautShapeless._
import argonaut.SeqCodecJsons._
import argonaut._
import com.soltevo.oncloud.common.audit.model.{AddAuditGroupRecordRequest, AuditActionStatus}
import com.soltevo.oncloud.common.clients.AuditRestClient
import com.soltevo.oncloud.common.cloudsync._
import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.utils.{OccmContext, Scrubber}
import play.api.libs.ws.{WSRequest, WSResponse}

import scala.concurrent.Future
import scala.reflect.ClassTag
import scala.util.{Failure, Success}

class CloudSyncClient(implicit actorSystem: ActorSystem, ec: scala.concurrent.ExecutionContext) extends CloudSyncRestBaseClient {

  /**
   * A def, so the base URL is looked up again through ConfigDao on every request rather than
   * cached.
   */
  private def cloudSyncUrlF(implicit context: OccmContext): Future[String] =
    new ConfigDao().getString(ConfigPaths.CLOUD_SYNC_URL, true)

  private def throwException(response: WSResponse, action: String) = {
    // Uses the service's error message when the body decodes, else the raw body
    def errorMessage: String = {
      response.body.decodeOption[CloudSyncErrorResponse] match {
        case Some(er) => er.message
        case None => response.body
      }
    }

    // Every branch throws, so the result type is Nothing; a 401 becomes an authentication error,
    // and any other status, such as 404 or 500, becomes a bad-request error.
    response.status match {
      case 401 => throw new CloudSyncAuthenticationError(errorMessage)
      case _ => throw new CloudSyncBadRequestError(errorMessage)
    }
  }

  /**
   * Turns a flat string map into a JSON object, which gives the delete calls audit parameters such
   * as {"relationshipId": "r1"}.
   */
  def asJsonParameters(parameters: Map[String,String])(implicit e: EncodeJson[Map[String,String]]): Json = parameters.asJson(e)

  def handleResponseWithoutContent(response: WSResponse, action: String): String = {
    // Anything below 400 counts as success, so both 204 and 302 yield the fixed string "success"
    // and the body is never read.
    if (response.status < 400) {
      "success"
    } else {
      throwException(response, action)
    }
  }

  def handleResponse[T](response: WSResponse, action: String)(implicit tag: ClassTag[T], decode: DecodeJson[T]): T = {
    if (response.status < 400) {
      // A successful status whose body does not decode as T is still a failure, raised as a
      // decoding error that names the action.
      response.body.decodeOption[T] match {
        case Some(payload) => payload
        case None => throw new CloudSyncDecodingError(s"Failed to decode response from '$action' request")
      }
    } else {
      throwException(response, action)
    }
  }

  def login(request: CloudSyncLoginRequest)(implicit context: OccmContext): Future[CloudSyncLoginResponse] = {
    // Login and sign-up need no token; the request JSON also serves as the audit input, which
    // audit passes through Scrubber.jsonScrub before recording.
    sendNoTokenRequest[CloudSyncLoginResponse](url => post(s"$url/api/users/local/login", request.asJson.toString))("Login to CloudSync Service", Some(request.asJson))
  }

  def signup(request: CloudSyncSignUpRequest)(implicit context: OccmContext): Future[CloudSyncSignUpResponse] = {
    sendNoTokenRequest[CloudSyncSignUpResponse](url => post(s"$url/api/users/local/signup", request.asJson.toString))("Sign up to CloudSync Service", Some(request.asJson))
  }

  def userInfo(token: String)(implicit context: OccmContext): Future[CloudSyncUserInfoResponse] = {
    sendRequest[CloudSyncUserInfoResponse](url => get(s"$url/api/users/info"))(token, "Get User Info from CloudSync Service", None)
  }

  def licenses(token: String)(implicit context: OccmContext): Future[CloudSyncLicensesResponse] = {
    sendRequest[CloudSyncLicensesResponse](url => get(s"$url/api/users/licenses"))(token, "Get Licenses from CloudSync Service", None)
  }

  def createApiTokenKey(token: String, request: CloudSyncCreateApiTokenKeyRequest)(implicit context: OccmContext): Future[CloudSyncApiTokenKeyResponse] = {
    sendRequest[CloudSyncApiTokenKeyResponse](url => post(s"$url/api/keys", request.asJson.toString))(
      token, "Create CloudSync Api Token Key", Some(request.asJson))
  }

  def getApiTokenKeys(token: String)(implicit context: OccmContext): Future[Seq[CloudSyncApiTokenKeyResponse]] = {
    sendRequest[Seq[CloudSyncApiTokenKeyResponse]](url => get(s"$url/api/keys"))(token, "Get CloudSync Api Token Key")
  }

  def createRelationship(token: String, request: CloudSyncCreateRelationRequest)(implicit context: OccmContext): Future[CloudSyncRelationshipResponse] = {
    sendRequest[CloudSyncRelationshipResponse](url => post(s"$url/api/relationships", request.asJson.toString))(
      token, "Create CloudSync Relationship", Some(request.asJson))
  }

  def getRelationships(token: String, brokerIdO: Option[String])(implicit context: OccmContext): Future[Seq[CloudSyncRelationshipResponse]] = {
    // Filtering by broker happens after all relationships are fetched. With Some("b1"), only
    // entries whose dataBroker.id is "b1" remain, and no match gives an empty Seq rather than a
    // failure.
    val f = sendRequest[Seq[CloudSyncRelationshipResponse]](url => get(s"$url/api/relationships"))(token, "Get CloudSync Relationships")
    brokerIdO match {
      case Some(id) => f.map(r => r.filter(p => p.dataBroker.id == id))
      case None => f
    }
  }

  def getRelationship(token: String, id: String)(implicit context: OccmContext): Future[CloudSyncRelationshipResponse] = {
    sendRequest[CloudSyncRelationshipResponse](url => get(s"$url/api/relationships/$id"))(token, "Get CloudSync Relationship", None)
  }

  def deleteRelationship(token: String, id: String)(implicit context: OccmContext): Future[String] = {
    sendDeleteRequest(url => delete(s"$url/api/relationships/$id"))(token, "Delete CloudSync Relationship", Some(asJsonParameters(Map("relationshipId" -> id))))
  }

  def deleteDataBroker(token: String, id: String)(implicit context: OccmContext): Future[String] = {
    sendDeleteRequest(url => delete(s"$url/api/data-brokers/$id"))(token, "Delete CloudSync Data Broker", Some(asJsonParameters(Map("dataBrokerId" -> id))))
  }

  def getDataBrokers(token: String, brokerIdO: Option[String])(implicit context: OccmContext): Future[Seq[CloudSyncDataBrokerResponse]] = {
    val f = sendRequest[Seq[CloudSyncDataBrokerResponse]](url => get(s"$url/api/data-brokers"))(token, "Get CloudSync Data Brokers")
    brokerIdO match {
      // Same after-fetch filter as getRelationships, here on the broker's own id.
      case Some(id) => f.map(r => r.filter(b => b.id == id))
      case None => f
    }
  }

  def createDataBroker(token: String, request: CloudSyncCreateDataBrokerRequest)(implicit context: OccmContext): Future[CloudSyncCreateDataBrokerResponse] = {
    sendRequest[CloudSyncCreateDataBrokerResponse](url => post(s"$url/api/data-brokers", request.asJson.toString))(
      token, "Create CloudSync Data Broker", Some(request.asJson))
  }

  private def sendDeleteRequest(op: String => WSRequest)(token: String, opName: String,
                                parameters: Option[Json])(implicit context: OccmContext): Future[String] = {
    // URL lookup, send and response handling form one future, so a configuration failure, a
    // transport failure or an error status all reach audit as a Failed record.
    audit(cloudSyncUrlF.map { url =>
      logger.info(s"Operation = $opName, @ $url")
      url
    }.flatMap { url =>
      send(token, op(url)).map(res => handleResponseWithoutContent(res, opName))
    })(opName, parameters)
  }

  private def sendRequest[T](op: String => WSRequest)(token: String, opName: String,
                             parameters: Option[Json] = None)
                            (implicit tag: ClassTag[T], decode: DecodeJson[T], encoder: EncodeJson[T], context: OccmContext): Future[T] = {
    audit(cloudSyncUrlF.map { url =>
      // Building the request inside map means an exception thrown by op also fails the future and
      // is audited.
      val wsRequest = op(url)
      // GET requests are not logged
      if (wsRequest.method != "GET")
        logger.info(s"Operation = $opName, @ $url")
      wsRequest
    }.flatMap{ wsRequest =>
      send(token, wsRequest).map(res => handleResponse(res, opName))
    })(opName, parameters)
  }

  private def sendNoTokenRequest[T](op: String => WSRequest)
                                   (opName: String, parameters: Option[Json])
                                   (implicit tag: ClassTag[T], decode: DecodeJson[T], encoder: EncodeJson[T], context: OccmContext): Future[T] = {
    audit(cloudSyncUrlF.map { url =>
        logger.info(s"Operation = $opName, @ $url")
      url
    }.flatMap { url =>
      // Uses the send overload without a token, for login and sign-up, which are called before a
      // token exists.
      send(op(url)).map(res => handleResponse(res, opName))
    })(opName, parameters)
  }

  private def audit[T](f: Future[T])(actionName: String, requestParams: Option[Json])
                      (implicit context: OccmContext, encoder: EncodeJson[T]): Future[T] = {
    // Wrappers that put the result or the failure message under a named field of the audit parameters
    case class Result[R](_result: R)
    case class ResultFailure(_failure: String)

    val emptyJsonFields = Map.empty[String, Json]
    // None, or JSON that is not an object, gives no input fields; an object contributes its fields
    // unchanged.
    val inputParameters: Map[String, Json] = requestParams.fold(emptyJsonFields)(_.obj.fold(emptyJsonFields)(_.toMap))

    def buildParameters(result: T): Map[String, Json] = {
      // The wrapper encodes as an object with one _result field, appended after the inputs. For
      // example, {"relationshipId": "r1"} plus "success" gives {"relationshipId": "r1", "_result":
      // "success"}; an input key named _result would be overwritten.
      inputParameters ++ Result(result).asJson.obj.fold(emptyJsonFields)(_.toMap)
    }
    def buildFailedParameters(errorMsg: String): Map[String, Json] = {
      inputParameters ++ ResultFailure(errorMsg).asJson.obj.fold(emptyJsonFields)(_.toMap)
    }

    def doAudit(request: AddAuditGroupRecordRequest) = {
      new AuditRestClient().addAuditRecord(request)
    }

    import com.soltevo.oncloud.common.audit.model.status2String

   // andThen runs the audit as a side effect, and the returned future keeps f's own outcome, so
   // whatever addAuditRecord returns or throws never changes the caller's result. With auditing
   // off, the last case does nothing.
   f.andThen {
      case Success(s) if context.auditEnabled => doAudit(AddAuditGroupRecordRequest(requestId = context.requestId, actionName = actionName, status = AuditActionStatus.Success, actionParameters = Option(Scrubber.jsonScrub(buildParameters(s)))))
      // A failure record carries the inputs plus a _failure field, and repeats the same exception
      // message as errorMessage.
      case Failure(ex) if context.auditEnabled => doAudit(AddAuditGroupRecordRequest(requestId = context.requestId, actionName = actionName, status = AuditActionStatus.Failed, actionParameters = Option(Scrubber.jsonScrub(buildFailedParameters(ex.getMessage))), errorMessage = Option(ex.getMessage)))
      case _ => Future.successful("")
    }
  }
}
