/*
 * Stops Cognito credential and identity calls when the process runs in the IC cloud, and otherwise
 * forwards them to the Cognito client. Each public method first asks the support-services config
 * for the cloud type, and only then either logs and returns an empty result or calls the client
 * with a context built from the current request.
 */
package com.soltevo.oncloud.services

import com.soltevo.oncloud.cognito.CognitoClient
import com.soltevo.oncloud.common.utils.{OccmContext, SupportServicesConfig}
import com.soltevo.oncloud.futures.FSuccess
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials

import scala.concurrent.Future

class CognitoService extends AwsClient {

  /**
   * Built on first use, so creating the service builds no Cognito client.
   */
  lazy val cognitoClient = new CognitoClient()

  lazy val supportServicesConfig = new SupportServicesConfig(awsClient)

  def createCredentials(forceCreation: Boolean = false): Future[AwsCredentials] = {
    supportServicesConfig.runningInIcCloud.flatMap {
      case true => {
        logger.info("Cognito service is not available in AWS IC cloud, returning empty credentials")
        // Callers get a successful future holding two empty strings rather than a failure, so they
        // must cope with blank credentials.
        Future.successful(AwsCredentials("", ""))
      }
      case false =>
        // A fresh OccmContext is built on every call from the current request's action name,
        // caller name, request id and audit flag.
        cognitoClient.createCredentials(forceCreation)(new OccmContext(requestContext.actionName, requestContext.callerInfo.name, requestContext.requestId, requestContext.auditEnabled))
    }
  }

  def resetIdentity(): Future[String] = {
    supportServicesConfig.runningInIcCloud.flatMap {
      case true =>
        logger.info("Cognito service is not available in AWS IC cloud, skipping reset identity")
        FSuccess()
      case false =>
        cognitoClient.resetIdentity()(new OccmContext(requestContext.actionName, requestContext.callerInfo.name, requestContext.requestId, requestContext.auditEnabled))
    }
  }

  def resetCredentialsCache(): Future[String] = {
    supportServicesConfig.runningInIcCloud.flatMap {
      case true =>
        logger.info("Cognito service is not available in AWS IC cloud, skipping reset credentials cache")
        FSuccess()
      case false =>
        cognitoClient.resetCredentialsCache()(new OccmContext(requestContext.actionName, requestContext.callerInfo.name, requestContext.requestId, requestContext.auditEnabled))
    }
  }

}
