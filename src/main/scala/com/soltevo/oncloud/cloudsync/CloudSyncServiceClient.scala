/*
 * Sends requests to a remote service found through the service registry under the type
 * "cloudsync". Each public method picks an action path under "cloudsync/" and hands it to one of
 * three private senders for POST, GET or DELETE. Every sender first looks up the service, so the
 * lookup runs again on each call, then sends through SprayClientUtils. Headers come from the
 * current context, plus an Authorization header when a token is given.
 */
package com.soltevo.oncloud.cloudsync

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.cloudsync._
import com.soltevo.oncloud.common.serviceregistry.{Registry, RegistryDao}
import com.soltevo.oncloud.common.utils.{OccmContext, OccmRoutes, SprayClientUtils}
import com.soltevo.oncloud.config.OCCMContextImplicit
import com.soltevo.oncloud.simplicator.common.ProxyServerSettings
import spray.http.HttpHeaders.RawHeader

import scala.concurrent.{ExecutionContext, Future}
import scala.reflect.ClassTag

class CloudSyncServiceClient extends BaseClient {

  import argonaut.ArgonautShapeless._
  import argonaut.SeqCodecJsons._
  import argonaut._

  /**
   * Because this is a def, the proxy settings are read again on every request. With no proxy URL
   * the shared context is used unchanged; otherwise a copy gets the proxy URL, user name, password
   * and domain.
   */
  private def context: OccmContext = ProxyServerSettings.defaultProxy.url.fold(OCCMContextImplicit.occmContext) { url =>
    OCCMContextImplicit.occmContext.updateProxy(
      ProxyServerSettings.defaultProxy.url,
      ProxyServerSettings.defaultProxy.userName,
      ProxyServerSettings.defaultProxy.password,
      ProxyServerSettings.defaultProxy.domain)
  }

  private def requestHeaderParams(tokenO: Option[String]): List[RawHeader] = {
    // The token is sent as the whole Authorization value, with no scheme prefix added. None adds
    // no Authorization header at all, leaving only the context headers.
    OccmRoutes.asHeaders(context) ++ tokenO.fold[List[RawHeader]](Nil)(token => List(RawHeader("Authorization", token)))
  }

  /**
   * Uses the implicit ActorSystem and ExecutionContext in scope. A failed lookup fails the future,
   * so no request is sent.
   */
  private def cloudSyncServiceFuture(implicit as: ActorSystem, ec: ExecutionContext): Future[Registry] = {
    val serviceType = "cloudsync"
    RegistryDao.discoverService(serviceType)
  }

  /**
   * tokenO defaults to None, which is how signup and login send no Authorization header.
   * Option(request) turns a null request into None.
   */
  private def sendPostRequest[T, R](clazz: Class[T], request: R, actionPath: String, tokenO: Option[String] = None)
                                   (implicit encoder: EncodeJson[R], tag: ClassTag[T], decode: DecodeJson[T]): Future[T] = {
    val f: Registry => Future[T] = { service =>
      SprayClientUtils.post[T, R](
        clazz,
        service,
        s"cloudsync/$actionPath",
        Option(request),
        requestHeaderParams(tokenO),
        Seq.empty: _*).map { data =>
        data
      }
    }

    cloudSyncServiceFuture.flatMap(f)
  }

  /**
   * The token is required here. Extra headers go after the context and Authorization headers.
   */
  private def sendGetRequest[T](clazz: Class[T], actionPath: String, token: String, headers: List[RawHeader] = List.empty)
                               (implicit tag: ClassTag[T], decode: DecodeJson[T]): Future[T] = {
    val f: Registry => Future[T] = { service =>
      SprayClientUtils.get[T](
        clazz,
        service,
        s"cloudsync/$actionPath",
        requestHeaderParams(Some(token)) ++ headers,
        false,
        Seq.empty: _*).map { data =>
        data
      }
    }

    cloudSyncServiceFuture.flatMap(f)
  }

  /**
   * Sends no body and takes no extra headers. The reply is decoded as T like the other senders.
   */
  private def sendDeleteRequest[T](clazz: Class[T], actionPath: String, token: String)
                                  (implicit tag: ClassTag[T], decode: DecodeJson[T]): Future[T] = {
    val f: Registry => Future[T] = { service =>
      SprayClientUtils.delete[T](
        clazz,
        service,
        s"cloudsync/$actionPath",
        requestHeaderParams(Some(token))).map { data =>
        data
      }
    }

    cloudSyncServiceFuture.flatMap(f)
  }

  def userInfo(token: String): Future[CloudSyncUserInfoResponse] = {
    sendGetRequest(classOf[CloudSyncUserInfoResponse], "userInfo", token)
  }

  def licenses(token: String): Future[CloudSyncLicensesResponse] = {
    sendGetRequest(classOf[CloudSyncLicensesResponse], "licenses", token)
  }

  def signup(request: CloudSyncSignUpRequest): Future[CloudSyncSignUpResponse] = {
    sendPostRequest(classOf[CloudSyncSignUpResponse], request, "signup")
  }

  def login(request: CloudSyncLoginRequest): Future[CloudSyncLoginResponse] = {
    sendPostRequest(classOf[CloudSyncLoginResponse], request, "login")
  }

  def getRelationship(token: String, id: String): Future[CloudSyncRelationshipResponse] = {
    sendGetRequest(classOf[CloudSyncRelationshipResponse], s"relations/$id", token)
  }

  /**
   * The reply is decoded as a String rather than a response type.
   */
  def deleteRelationship(token: String, id: String): Future[String] = {
    sendDeleteRequest(classOf[String], s"relations/$id", token)
  }

  def createApiTokenKey(token: String, request: CloudSyncCreateApiTokenKeyRequest): Future[CloudSyncApiTokenKeyResponse] = {
    sendPostRequest(classOf[CloudSyncApiTokenKeyResponse], request, "keys", Some(token))
  }

  def getApiTokenKeys(token: String): Future[Seq[CloudSyncApiTokenKeyResponse]] = {
    // classOf sees only Seq after erasure, so each element is decoded through the implicit
    // DecodeJson.
    sendGetRequest(classOf[Seq[CloudSyncApiTokenKeyResponse]], "keys", token)
  }

  def createRelationship(token: String, request: CloudSyncCreateRelationRequest): Future[CloudSyncRelationshipResponse] = {
    sendPostRequest(classOf[CloudSyncRelationshipResponse], request, "relations", Some(token))
  }

  def getRelationships(token: String, dataBrokerId: String): Future[Seq[CloudSyncRelationshipResponse]] = {
    // The data broker id is sent as a request header named "dataBroker", not in the path.
    sendGetRequest(classOf[Seq[CloudSyncRelationshipResponse]], "relations", token, List(RawHeader("dataBroker", dataBrokerId)))
  }

  def deleteDataBroker(token: String, id: String): Future[String] = {
    sendDeleteRequest(classOf[String], s"data-brokers/$id", token)
  }

  def getDataBrokers(token: String, dataBrokerId: Option[String] = None): Future[Seq[CloudSyncDataBrokerResponse]] = {
    // None sends the request without the "dataBroker" header. Some(id) adds it, the same way as
    // getRelationships.
    val headers = dataBrokerId.fold(List.empty[RawHeader]) { id => List(RawHeader("dataBroker", id)) }
    sendGetRequest(classOf[Seq[CloudSyncDataBrokerResponse]], "data-brokers", token, headers)
  }

  def createDataBroker(token: String, request: CloudSyncCreateDataBrokerRequest): Future[CloudSyncCreateDataBrokerResponse] = {
    sendPostRequest(classOf[CloudSyncCreateDataBrokerResponse], request, "data-brokers", Some(token))
  }
}
