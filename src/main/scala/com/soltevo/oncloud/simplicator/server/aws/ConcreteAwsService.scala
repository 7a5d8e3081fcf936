/*
 * Detects whether the process runs on an EC2 instance with an IAM instance profile, caching each
 * answer in a lazy value computed once on first use. The metadata address is the AWS SDK's: the
 * EC2 one unless the system property com.amazonaws.sdk.ec2MetadataServiceEndpointOverride names
 * another.
 */
package com.soltevo.oncloud.simplicator.server.aws

import java.net.{HttpURLConnection, URL}

import com.amazonaws.util.EC2MetadataUtils
import com.soltevo.oncloud.futures._

import scala.concurrent.Future

import scala.concurrent.ExecutionContext.Implicits.global

object AWSutils {

  val IcCloudRegionName = "us-iso-east-1"
  val IcCloudEC2EndPoint = "https://ec2.us-iso-east-1.c2s.ic.gov"
  val IcCloudCloudFormationEndPoint = "https://cloudformation.us-iso-east-1.c2s.ic.gov"

  lazy val runningEC2Instance: Future[Boolean] = {
    Future.tryInFuture {
      val metaUrl = new URL(s"${EC2MetadataUtils.getHostAddressForEC2MetadataService}/latest/meta-data")
      val metaCon = metaUrl.openConnection().asInstanceOf[HttpURLConnection]
      metaCon.setConnectTimeout(1000) // Setting ConnectionTimeout to 1s

      metaCon.connect()
      metaCon.getResponseCode
    } map {
      // A status below 400 means running on EC2, so 200 gives true and 404 gives false; any
      // failure, such as a connect timeout, recovers to false.
      status => status < 400
    } recover {
      case _ => false
    }
  }

  lazy val hasInstanceRole: Option[String] = {
    Option(EC2MetadataUtils.getIAMInstanceProfileInfo) flatMap { r =>
      Option(r.instanceProfileId) // may be null when no role could be found
    }
  }

  /**
   * Because of the short-circuit, hasInstanceRole is only evaluated after the probe yields true.
   */
  lazy val runningWithInstanceProfile: Future[Boolean] =
    runningEC2Instance map { ec2Instance => ec2Instance && hasInstanceRole.isDefined }
}
