/*
 * Builds the AutoSupport JSON for an AWS HA working environment. It plugs provider-specific steps
 * into the generic collector flow. Subnet ids are read from the CloudFormation stack parameters,
 * but only while the environment is ON or DEGRADED. Advanced data joins three things: the AWS
 * account id, the availability zones from the VSA response, and the mediator's name, version and
 * status, read over the mediator instance's private IP. asResponse merges all of it into
 * CloudOntapHaAsupInfo, and asEmptyResponse keeps that shape with only the VPC and region filled.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.mediator.MediatorClient
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.vsa.{MediatorStatus, MediatorVersionInfo, VsaWorkingEnvironmentResponse}
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.CIFSConfigurationResponse
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.simplicator.client.aws.Messages.{AwsCredentialsWithRegion, Stack}
import com.soltevo.oncloud.simplicator.client.mediator.Messages.MediatorConnectionInfo
import com.soltevo.oncloud.workingenvironment.execution.vsa.MediatorOperations
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended

import scala.concurrent.Future

case class MediatorInfo(name: String, version: MediatorVersionInfo, status: MediatorStatus)
case class AwsHaAsupAdvancedData(accountId: String, availabilityZones: Seq[String], mediator: MediatorInfo)
case class CloudOntapHaAsupInfo(vsa: VsaWorkingEnvironmentResponse, cifsConf: Option[CIFSConfigurationResponse], vpcId: String, region: String,
                                subnetIds: Seq[String], availabilityZones: Seq[String], awsAccountId: String, writingSpeed: String, mediator: MediatorInfo)

class AwsHaAsupVsaCollectorFlowExecutor(we: VsaWorkingEnvironment)
  extends AsupVsaCollectorFlowExecutor(we) with AwsClient with MediatorClient {
  type VsaResponse = VsaWorkingEnvironmentResponse
  type AdvancedData = AwsHaAsupAdvancedData

  override val providerPropertiesName: String = "awsProperties"

  // Subnet stack parameters which match with this regex is taken into account
  val SUBNET_STACK_PARAMETER_NAME_REGEX = "^(?:SubnetId)|(?:Node\\dSubnet)$".r

  val vsaWorkingEnvironmentOperations = new VsaWorkingEnvironmentOperations
  /**
   * The credentials are paired once with the environment's region and reused for both the stack
   * lookup and the account lookup.
   */
  val creds: AwsCredentialsWithRegion = AwsCredentialsWithRegion(we.awsCredentials, we.region)
  /**
   * Lazy, so it is only created the first time advancedData runs.
   */
  lazy val mediatorOperations = new MediatorOperations

  /**
    * We access the underlying aws stack in order to get the subnets for aws.
    */
  override def subnets(): Future[Option[Seq[String]]] = {
    val vsaStatusF = calculateStatus()
    vsaStatusF.flatMap {
      // Any other status returns None without calling AWS at all.
      case WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON | WorkingEnvironmentStatus.DEGRADED, _, _, _) =>
        awsClient.describeCloudFormationStack(creds.credentials, creds.region, we.stackId).map { stackOption: Option[Stack] =>
          stackOption.map { stack =>
            // The regex anchors bind to each alternative separately, so a key matches if it starts
            // with SubnetId or ends with Node<digit>Subnet, for example Node1Subnet.
            stack.parameters.filter { case (key, _) =>
              SUBNET_STACK_PARAMETER_NAME_REGEX.findFirstIn(key).isDefined }
              .values.toSet.toSeq
          }
        }
      case _ =>
        Future.successful(None)
    }
  }

  override def advancedData(vsaResponse: VsaResponse): Future[Option[AdvancedData]] = {
    // The calls run one after another, and a failure in any of them fails the whole Future rather
    // than yielding None.
    for {
      awsAccountId <- awsClient.describeAccountId(creds.credentials)
      // With no awsProperties the zones fall back to an empty list, so this step never fails.
      availabilityZones = vsaResponse.awsProperties.fold(Seq.empty[String])(_.availabilityZones)
      instance <- mediatorOperations.mediatorInstance(we)
      ip = instance.privateIpAddress
      // Version and status are fetched in sequence from the same private IP.
      version <- mediatorClient.describeMediatorVersion(MediatorConnectionInfo(ip))
      status <- mediatorClient.describeMediatorStatus(MediatorConnectionInfo(ip))
    } yield {
      // A mediator instance with no name gets an empty string here.
      Some(AwsHaAsupAdvancedData(
        awsAccountId,
        availabilityZones,
        MediatorInfo(
          instance.name.getOrElse(""),
          MediatorVersionInfo(version.version, version.description, version.state),
          MediatorStatus(status.code, status.message)
        )
      ))
    }
  }

  override def asResponse(vsaResponse: VsaWorkingEnvironmentResponse,
                         subnetResponse: Option[Seq[String]],
                         cifConf: Option[CIFSConfigurationResponse], ldm: String,
                         advancedData: Option[AwsHaAsupAdvancedData]): String = {
    // With no advancedData, the zones are empty, the account id is an empty string and the
    // mediator is null. ldm is stored as writingSpeed.
    val cloudOntapHaAsupInfo = CloudOntapHaAsupInfo(vsaResponse, cifConf,
      we.vpcId,
      we.region,
      subnetResponse.getOrElse(Seq.empty),
      advancedData.map(_.availabilityZones).getOrElse(Seq.empty),
      advancedData.map(_.accountId).getOrElse(""),
      ldm,
      advancedData.map(_.mediator).orNull
    )
    JsonSupport.toPrettyJson(cloudOntapHaAsupInfo)
  }

  override def asEmptyResponse(): String = {
    // The VSA, CIFS config, account id, writingSpeed and mediator are null, so the JSON keeps its
    // keys but only the VPC and region carry values.
    val cloudOntapHaAsupInfo = CloudOntapHaAsupInfo(null, null, we.vpcId, we.region,
      Seq.empty, Seq.empty,null, null, null)
    JsonSupport.toPrettyJson(cloudOntapHaAsupInfo)
  }
}
