/*
 * Defines three POST endpoints, joined with ~ so a request that fails one path falls through to
 * the next. register and credentials read an optional aws_proxy header, unmarshal the body into a
 * Cognito request, call the AWS service built for that proxy, and return the future's result as a
 * JSON string.
 */
package com.soltevo.oncloud.simplicator.server.aws.routes

import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import com.soltevo.oncloud.simplicator.client.aws.Messages.{
  CognitoCredentialsRequest,
  CognitoIdentityRequest,
  SendIdentityDataRequest}
import com.soltevo.oncloud.simplicator.common.ProxySettings
import com.soltevo.oncloud.simplicator.server.ServerRoutes
import com.soltevo.oncloud.simplicator.server.aws.AwsRoutes
import spray.routing.Directives

trait CognitoRoutes extends Directives with ServerRoutes with AwsRoutes {
  val cognitoRoutes = {
    path("register") {
      post {
        optionalHeaderValueByName("aws_proxy") { proxy =>
          entity(to[CognitoIdentityRequest]) { r =>
            onSuccessReturnString {
              awsService(ProxySettings(toUri(proxy))).newCognitoIdentity(r).map(toJson(_))
            }
          }
        }
      }
    } ~
    path("credentials") {
      post {
        optionalHeaderValueByName("aws_proxy") { proxy =>
          entity(to[CognitoCredentialsRequest]) { r =>
            onSuccessReturnString {
              awsService(ProxySettings(toUri(proxy))).createTemporaryCredentials(r).map(toJson(_))
            }
          }
        }
      }
    } ~
    awsPost[SendIdentityDataRequest]("identity_data") {r =>
      r.service.sendIdentityData(r.creds, r.entity)
    }
  }
}
