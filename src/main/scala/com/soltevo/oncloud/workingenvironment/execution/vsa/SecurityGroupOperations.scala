/*
 * Creates the AWS security groups a working environment uses. The internal group only lets traffic
 * flow among its own members. The external group is taken from the request if given, else reused
 * by version tag within the VPC, else built from a versioned stack template. Every AWS call runs
 * as a chained Future, so a failed step fails the whole result.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

import com.soltevo.oncloud.common.SuperCool
import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.modules.operations.aws.{AwsClient, AwsModule, AwsStackOperations}
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.config.ConfigClient
import com.soltevo.oncloud.common.manifest.AwsTemplateType
import com.soltevo.oncloud.simplicator.client.aws.Filter
import com.soltevo.oncloud.simplicator.common.utils.RandomUtils

import scala.concurrent.Future
import scala.concurrent.duration.DurationInt

class SecurityGroupOperations extends AwsClient with DaoFactory {

  /**
   * Lazy, so the current user's credentials are read only on first AWS call.
   */
  lazy val awsCredentials = requestContext.currentUser.awsCredentials

  val awsStackOperations = new AwsStackOperations()

  lazy val configClient = new ConfigClient()

  /**
   * Steps run in order: create, allow all inbound from itself, drop the open egress rule, allow
   * all outbound only to itself. A failure stops the chain, leaving the group partly configured.
   */
  def createInternalSecurityGroup(workingEnvironmentName: String, vpcId: String, region: String): Future[String] = {
    for {
      securityGroupId <- awsClient.createSecurityGroup(awsCredentials, region, CreateSecurityGroupRequest(s"${SecurityGroupOperations.internalSecurityGroupName(workingEnvironmentName)}", vpcId, "Internal security group for HA"))
      _ <- {
        awsClient.authorizeSecurityGroupIngress(awsCredentials, region, AuthorizeSecurityGroupRequest(securityGroupId, Seq(IpPermission("-1", -1, -1, Seq(), Seq(securityGroupId)))))
      }
      _ <- {
        awsClient.deleteSecurityGroupEgress(awsCredentials, region, AuthorizeSecurityGroupRequest(securityGroupId, Seq(IpPermission("-1", -1, -1, Seq("0.0.0.0/0")))))
      }
      _ <- {
        awsClient.authorizeSecurityGroupEgress(awsCredentials, region, AuthorizeSecurityGroupRequest(securityGroupId, Seq(IpPermission("-1", -1, -1, Seq(), Seq(securityGroupId)))))
      }
    } yield securityGroupId
  }

  /**
   * A request-supplied id always wins and is returned without awaiting the version future.
   */
  def createOrFetchExternalSecurityGroup(securityGroupVersion: Future[Option[String]], securityGroupIdFromRequest: Option[String], workingEnvironmentName: String, vpcId: String, region: String): Future[Option[String]] = {

    def createExternalSecurityGroupIfRequired(securityGroupVersion: Option[String], workingEnvironmentName: String, vpcId: String, region: String): Future[Option[String]] = {

      def createSecurityGroupStack(version: String): Future[String] = {
        for {
          template <- configClient.awsTemplate(version, AwsTemplateType.AwsSecurityGroupTemplateType)
          stackParameters = Map(
            "VpcId" -> vpcId
          )
          stackName = SecurityGroupOperations.externalSecurityGroupName(version)
          // Rollback is disabled and the call is given a 15-minute limit.
          stack <- awsStackOperations.createStackWithEvents(awsCredentials, region, stackName, template, stackParameters, disableRollback = true, Some(15.minutes))()
          securityGroupId = stack.outputs("ExternalSecurityGroup")
          // The version tag is what the lookup below filters on, so later environments in this VPC
          // reuse this group.
          _ <- awsClient.createTags(awsCredentials, region, CreateTagsRequest(Seq(securityGroupId), Map(AwsModule.VERSION -> version)))
        } yield securityGroupId
      }

      SuperCool.OF {
        // With no version, nothing is looked up or created and the result is None.
        securityGroupVersion.map { version =>
          for {
            // Groups carrying this version tag in other VPCs are ignored; the first match in vpcId
            // is used.
            existingToUse <- awsClient.describeSecurityGroupsWithFilter(awsCredentials, region, Filter(s"tag:${AwsModule.VERSION}", version)).map(sgs => sgs.find(_.vpcId.contains(vpcId)))
            securityGroupId <- existingToUse.fold({
              logger.info(s"Security group with version $version doesn't exist. Creating one.")
              createSecurityGroupStack(version)
            })({ sg =>
              logger.info(s"Security group ${sg.name} with id ${sg.securityGroupId} is of version $version. Using it for working environment $workingEnvironmentName.")
              Future.successful(sg.securityGroupId)
            })
          } yield securityGroupId
        }
      }.flipFlop
    }

    securityGroupIdFromRequest match {
      case Some(_) => Future.successful(securityGroupIdFromRequest)
      case None =>
        for {
          version <- securityGroupVersion
          securityGroupId <- createExternalSecurityGroupIfRequired(version, workingEnvironmentName, vpcId, region)
        } yield securityGroupId
    }
  }
}

object SecurityGroupOperations {
  /**
   * Dots are stripped and a random id appended, e.g. version "1.2" gives "SG-Version12-<id>", so
   * stack names don't collide.
   */
  def externalSecurityGroupName(securityGroupVersion: String) = s"SG-Version${securityGroupVersion.replace(".", "")}-${RandomUtils.nextId()}"

  /**
   * E.g. "we1" gives "we1-InternalSecurityGroup".
   */
  def internalSecurityGroupName(workingEnvironmentName: String): String = s"$workingEnvironmentName-InternalSecurityGroup"
}
