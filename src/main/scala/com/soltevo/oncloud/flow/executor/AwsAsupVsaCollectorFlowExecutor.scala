/*
 * Builds the AWS part of a working-environment support report as pretty-printed JSON. It gathers
 * subnet ids from the environment's CloudFormation stack parameters, plus the AWS account id and
 * availability zones. It then merges these with the VSA response, CIFS configuration and writing
 * speed into a CloudOntapAsupInfo. The value from advancedData is the last argument that
 * asResponse takes, while asEmptyResponse gives the same JSON shape with only the VPC and region
 * set.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.vsa.VsaWorkingEnvironmentResponse
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.CIFSConfigurationResponse
import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentialsWithRegion
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended

import scala.concurrent.Future

case class AwsAsupAdvancedData(accountId: String, availabilityZones: Seq[String])

case class CloudOntapAsupInfo(vsa: VsaWorkingEnvironmentResponse,
                              cifsConf: Option[CIFSConfigurationResponse],
                              vpcId: String,
                              region: String,
                              subnetIds: Seq[String],
                              availabilityZones: Seq[String],
                              awsAccountId: String, writingSpeed: String)

class AwsAsupVsaCollectorFlowExecutor(we:VsaWorkingEnvironment) extends AsupVsaCollectorFlowExecutor(we) with AwsClient {
  override type VsaResponse = VsaWorkingEnvironmentResponse

  override type AdvancedData = AwsAsupAdvancedData

  override val providerPropertiesName: String = "awsProperties"

  /**
   * Each anchor binds to one alternative only, so with findFirstIn a key matches if it starts with
   * SubnetId or ends with Node, one digit and Subnet, such as Node1Subnet; VpcId never matches.
   */
  val SUBNET_STACK_PARAMETER_NAME_REGEX = "^(?:SubnetId)|(?:Node\\dSubnet)$".r

  /**
    * Subnet ids taken from the stack parameters, only while the working environment is ON
    */
  def subnets(): Future[Option[Seq[String]]] = {
    val vsaStatusF = calculateStatus()

    vsaStatusF.flatMap {
      // Any status other than ON returns None without calling AWS.
      case WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON, _, _, _) =>
        /**
          * Describe current cloud formation stack
          */
        awsClient.describeCloudFormationStack(creds.credentials, creds.region, we.stackId).map { so =>
          // A stack that is not found stays None rather than becoming an empty list.
          so.map { s =>
            // The values pass through a Set, so two node parameters that name the same subnet give
            // one id.
            s.parameters.filter {
              case (key, _) => SUBNET_STACK_PARAMETER_NAME_REGEX.findFirstIn(key).isDefined
            }.values.toSet.toSeq
          }
        }
      case _ => Future.successful(None)
    }
  }

  val vsaWorkingEnvironmentOperations = new VsaWorkingEnvironmentOperations()

  /**
   * Built once from the working environment at construction and shared by the stack and account
   * lookups.
   */
  val creds = AwsCredentialsWithRegion(we.awsCredentials, we.region)

  /**
    * Collects the AWS account id and availability zones that are passed to `asResponse`
    */
  override def advancedData(vsaResponse:VsaResponse): Future[Option[AdvancedData]] = {
    awsClient.describeAccountId(creds.credentials).map { awsAccountId =>
      // If awsProperties is absent, the zone list is empty rather than failing.
      val availabilityZones = vsaResponse.awsProperties.fold(Seq.empty[String])(_.availabilityZones)
      (awsAccountId, availabilityZones)
    } map {
      // Create needed information
      case (awsAccountId, availabilityZones) =>
        Some(AwsAsupAdvancedData(awsAccountId, availabilityZones))
    }
  }

  /**
   * Missing subnets or advanced data become empty lists and an empty account id string, and ldm
   * fills writingSpeed.
   */
  override def asResponse(vsaResponse: VsaWorkingEnvironmentResponse, subnetResponse: Option[Seq[String]], cifConf: Option[CIFSConfigurationResponse], ldm: String, advancedData: Option[AwsAsupAdvancedData]): String = {

    toPrettyJson(
      CloudOntapAsupInfo(
        vsaResponse, cifConf, we.vpcId, we.region, subnetResponse.getOrElse(Seq.empty),
        advancedData.map(_.availabilityZones).getOrElse(Seq.empty),
        advancedData.map(_.accountId).getOrElse(""),
        ldm
    ))
  }

  override def asEmptyResponse(): String = {
    // The VSA response, CIFS configuration, account id and writing speed are null here.
    toPrettyJson(CloudOntapAsupInfo(null, null, we.vpcId, we.region, Seq.empty, Seq.empty, null, null))
  }
}
