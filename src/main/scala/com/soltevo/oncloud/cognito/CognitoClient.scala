/*
 * Posts named operations to a service looked up in the registry under "cognito", sends the
 * caller's request context as headers, and decodes each reply with Argonaut into the requested
 * type. The lookup runs once, and every call chains on that same future.
 */
package com.soltevo.oncloud.cognito

import akka.actor.ActorSystem
import argonaut.Argonaut._
import argonaut.ArgonautShapeless._
import com.soltevo.oncloud.common.serviceregistry.RegistryDao
import com.soltevo.oncloud.common.utils.{OccmContext, OccmRoutes, SprayClientUtils}
import com.soltevo.oncloud.simplicator.client.aws.Messages._

import scala.concurrent.{ExecutionContext, Future}

class CognitoClient(implicit as: ActorSystem, ec: ExecutionContext) {

  /**
   * Lazy, so discovery waits for the first call; the future is then cached, so a failed lookup
   * fails every later call too.
   */
  lazy val cognitoServiceFuture = RegistryDao.discoverService("cognito")

  def httpCall[T](clazz: Class[T],
                  path: String,
                  kvp: (String, String)*)(
    implicit requestInfo: OccmContext, ev: argonaut.DecodeJson[T]) = {
    def requestHeaderParams = OccmRoutes.asHeaders(requestInfo)

    cognitoServiceFuture.flatMap { service =>
      val result = SprayClientUtils.post(clazz, service, path,
        headers = requestHeaderParams,
        kvp = kvp: _*)
      result.map { result =>
        result
      }
    }
  }

  def createCredentials(forceCreation: Boolean = false)(implicit requestInfo: OccmContext): Future[AwsCredentials] =
    // The flag goes as the form value "true" or "false".
    httpCall(classOf[AwsCredentials], "create_credentials", "force_creation" -> forceCreation.toString)

  def resetIdentity()(implicit requestInfo: OccmContext): Future[String] =
    httpCall(classOf[String], "reset_identity")

  def resetCredentialsCache()(implicit requestInfo: OccmContext): Future[String] =
    httpCall(classOf[String], "reset_credentials_cache")
}
