/*
 * Request and response types of the AWS client protocol (AwsProtocol).
 */
package com.soltevo.oncloud.simplicator.client.aws

object Messages {

  case class AwsCredentials(accessKey: String, secretKey: String, sessionId: Option[String] = None)

  case class AwsCredentialsWithRegion(credentials: AwsCredentials, region: String)
}
