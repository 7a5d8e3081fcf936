/*
 * Supplies the shared pieces for the update S3 operations: an implicit S3 folder and Cognito
 * credentials, a config client and an AWS module. It also builds release-notes URLs, where
 * generateUrl puts the instance's private IP and HTTP port in front of the host-free path from
 * generateUrlNoIp.
 */
package com.soltevo.oncloud.update

import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.config.ConfigClient
import com.soltevo.oncloud.modules.ExternalProtocols
import com.soltevo.oncloud.modules.operations.aws.AwsModule
import com.soltevo.oncloud.modules.operations.aws.credentials.AwsCognitoProvider

import scala.concurrent.Future

trait UpdateS3Operations extends ExternalProtocols {

  implicit val s3Folder = "occm/cot-3.0.0/"

  // the credentials of the S3 readers that serve the update files
  implicit lazy val awsCognitoProvider: AwsCognitoProvider = new AwsCognitoProvider

  val configClient = new ConfigClient

  lazy val awsModule = AwsModule()

  def generateUrl(version: String, prefix: String, extension: String): Future[String] = {
    // The URL is ready only after the private IP lookup completes, and a failed lookup fails the
    // result.
    awsModule.privateIpOfOccm().map { ip =>
      s"http://${ip}:${OCCMProperties.httpPort}${generateUrlNoIp(version, prefix, extension)}"
    }
  }

  /**
   * For example, version "9.8", prefix "notes" and extension "pdf" give "/notes/9.8.pdf".
   */
  def generateUrlNoIp(version: String, prefix: String, extension: String): String = {
    s"/${prefix}/${version}.${extension}"
  }
}
