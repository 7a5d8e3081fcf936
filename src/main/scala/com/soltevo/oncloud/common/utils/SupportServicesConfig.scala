/*
 * Decides whether support features may run by combining stored config flags with the region
 * reported in the AWS identity data. ASUP is allowed only outside GovCloud and the IC region.
 * Inside the IC region, connectivity is proven by a VPC listing whose credentials depend on
 * whether the process holds an EC2 instance profile. Futures run on the actor server's execution
 * context.
 */
package com.soltevo.oncloud.common.utils

import com.amazonaws.regions.Regions
import com.soltevo.oncloud.common.SuperCool._
import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.properties.OCCMProperties._
import com.soltevo.oncloud.config.OCCMContextImplicit.occmContext
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.server.OccmActorServer
import com.soltevo.oncloud.simplicator.client.aws.AwsProtocol
import com.soltevo.oncloud.simplicator.client.aws.Messages.{AwsCredentials, IdentityData}
import com.soltevo.oncloud.simplicator.server.aws.AWSutils

import scala.concurrent.Future

class SupportServicesConfig(awsClient: AwsProtocol) {
  /**
   * Read once per instance; a value other than true or false (any case) makes toBoolean throw
   * during construction.
   */
  val icTest = System.getProperty("ic.test", "false").toBoolean
  implicit val ec = OccmActorServer.ec
  implicit val actorSystem = OccmActorServer.actorSystem
  lazy val configDao = new ConfigDao()
  protected def identityData: FutureOpt[IdentityData] = FutureOpt[IdentityData](awsClient.describeIdentityData)

  // ASUP config

  def asupEnabled: Future[Boolean] = configDao.getBoolean(ConfigPaths.ASUP_ENABLED)

  /**
   * Without identity data the answer is false; otherwise the region name is compared.
   */
  def runningInGovCloud: Future[Boolean] = identityData.mapFold(false)(_.region == Regions.GovCloud.getName)

  def runningInIcCloud: Future[Boolean] = if (icTest) {
    // Used in system tests to test ic specific capabilities from a non-IC env
    Future.successful(true)
  } else {
    identityData.mapFold(false)(_.region == icRegionName)
  }

  /**
   * The three checks run one after another, none skipped, and a failure in any one fails the
   * combined future.
   */
  def asupEnabledAndNotInGovCloudOrIcCloud: Future[Boolean] = for {
    inGovCloud <- runningInGovCloud

    inIcCloud <- runningInIcCloud

    asupEnabled <- asupEnabled
  } yield {
    !inGovCloud && !inIcCloud && asupEnabled
  }

  def azureEnabled: Future[Boolean] = configDao.getBoolean(ConfigPaths.AZURE_ENABLED)
  
  // AWS connectivity in IC Cloud

  protected def inEC2WithInstanceRole: Future[Boolean] = AWSutils.runningWithInstanceProfile
  
  protected def checkAwsConnectivityInIcCloud(): Future[String] = {
    for {
      hasInstanceRole <- inEC2WithInstanceRole

      // Credentials are chosen only by whether an instance profile was detected.
      awsCreds = if (hasInstanceRole) {
        AwsCredentials("", "")
      } else {
        AwsCredentials("1", "1")
      }

      region = icRegionName

      // The VPC list is discarded; only whether the call completes decides success, and a failed
      // call fails the returned future.
      unused <- awsClient.describeVpcs(awsCreds, region)
    } yield Success()
  }

  def validateAwsConnectivityIfInIcCloud(): Future[String] = {
    runningInIcCloud flatMap { inIcCloud =>
      if (inIcCloud) {
        checkAwsConnectivityInIcCloud()
      } else {
        // Outside the IC region, no AWS call is made.
        FSuccess()
      }
    }
  }
}
