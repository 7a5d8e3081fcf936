/*
 * Supplies the AWS-specific steps for creating a VSA working environment, on top of a generic
 * create flow, for a request of structural type U. Subclasses supply the request, the environment,
 * the AWS module, credentials, ONTAP encryption info and the security-group version. These members
 * then reach AWS through awsClient and the cluster through zapiClient. Each step returns a Future,
 * and a skipped step completes at once with FSuccess, so the flow can chain the steps in order.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.modules.encryption.EncryptionModule.OntapEncryptionInfo
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions.toAwsInstanceHelper
import com.soltevo.oncloud.modules.operations.aws.{AwsClient, AwsModule}
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations.toTagsMap
import com.soltevo.oncloud.rest.validation.PatternValidators.{VsaSvmPassword, WorkingEnvironmentName}
import com.soltevo.oncloud.rest.validation.Validatable.pimpMyValidatable
import com.soltevo.oncloud.rest.vsa.{AwsTag, VsaVolumeOnNewVsaCreateRequest}
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.CIFSConfigurationRequest
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.Messages.AuthMethod.AuthMethod
import com.soltevo.oncloud.simplicator.client.zapi.Messages.AuthMethod.{password => loginWithPassword}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.AuthMethod.{publickey => loginWithPublicKey}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.CreatePublicKeyFromUrlRequest
import com.soltevo.oncloud.simplicator.client.zapi.Messages.ModifyBroadcastDomainRequest
import com.soltevo.oncloud.workingenvironment.execution.vsa.BasicVsaCreateFlowExecutor.ADMIN_USER_NAME
import com.soltevo.oncloud.workingenvironment.model._

import scala.concurrent.Future
import scala.language.reflectiveCalls

/**
 * U is a structural type, so any request class with these vals fits; reading them goes through
 * reflection, which is why reflectiveCalls is imported.
 */
abstract class BasicAwsVsaCreateFlowExecutor[U <: {
  val name: WorkingEnvironmentName
  val svmPassword: VsaSvmPassword
  val vpcId: String
  val volume: Option[VsaVolumeOnNewVsaCreateRequest]
  val region: String
  val dataEncryptionType: String
  val securityGroupId: Option[String]
  val cifsConfigurationRequest: Option[CIFSConfigurationRequest]
  val skipSnapshots: Boolean
  val awsTags: Option[Seq[AwsTag]]
  val optimizedNetworkUtilization: Option[Boolean]
  val clusterKeyPairName: Option[String]
}]
  extends BasicVsaCreateFlowExecutor[VsaWorkingEnvironment, U] with AwsClient with ConnectivityCheck {
  /**
   * Only the stackId member is read from ProbesInfo, by deleteConnectivityProbesStack.
   */
  type ProbesInfo <: { val stackId: String }

  val request: U

  val workingEnvironment: VsaWorkingEnvironment

  val awsModule: AwsModule

  /**
   * This is lazy because awsModule is an abstract val set by a subclass, which runs after this
   * class's constructor; a strict val here would read it before it is assigned.
   */
  lazy val awsStackOperations = awsModule.awsStackOperations

  lazy val securityGroupOperations = new SecurityGroupOperations

  val awsCredentials: AwsCredentials

  val ontapEncryption: Option[OntapEncryptionInfo]

  def securityGroupVersion: Future[Option[String]]

  // Sets MTU 9000 on the default broadcast domain when optimized network utilization is requested
  def configureNetworkOptimization(): Future[String] = {
    // Both None and Some(false) skip the ZAPI call and succeed immediately; only Some(true)
    // changes the MTU.
    request.optimizedNetworkUtilization.fold(FSuccess[String]()) { value =>
      if (value)
        zapiClient.modifyBroadcastDomain(workingEnvironment.zapiCredentials, ModifyBroadcastDomainRequest("Default", "Default", 9000))
      else
        FSuccess[String]()
    }
  }

  protected def privateIP(): Future[String] = awsModule.privateIpOfOccm()

  /**
   * The key is built from the instance metadata key path, so the key pair the instance was
   * launched with becomes the admin user's key.
   */
  override protected def generatePublicKey(): Future[String] =
    zapiClient.createPublicKeyFromUrl(
      workingEnvironment.zapiCredentials, CreatePublicKeyFromUrlRequest(
        ADMIN_USER_NAME, s"http://a:b@169.254.169.254/latest/meta-data/public-keys/0/openssh-key"))

  override protected def sshLoginMethod: AuthMethod =
    // Any key pair name in the request selects public-key SSH login; with no name the login uses
    // the SVM password.
    request.clusterKeyPairName.fold(loginWithPassword)(_ => loginWithPublicKey)

  protected def volumesByInstanceId(instanceId: String) = {
    awsClient.volumesByInstanceId(awsCredentials, request.region, instanceId)
  }

  def createOrFetchSecurityGroup(): Future[Option[String]] =
    securityGroupOperations.createOrFetchExternalSecurityGroup(
      securityGroupVersion, request.securityGroupId, request.name, request.vpcId, request.region)

  protected def createSnapshots(volumes: Seq[Volume], region: String, instanceId: String): Future[Seq[String]] = {
    // Snapshots run concurrently, one per volume, and the combined future fails if any snapshot or
    // tagging call fails.
    Future.traverse(volumes) { volume =>
      awsClient.createSnapshot(workingEnvironment.awsCredentials, region, volume.volumeId) flatMap { snapshotId =>
        // Each new snapshot is tagged right after creation with the request's AWS tags plus the
        // per-volume snapshot tags.
        awsClient.createTags(workingEnvironment.awsCredentials, region, CreateTagsRequest(
          resources = Seq(
            snapshotId
          ),
          tags = toTagsMap(request.awsTags) ++ snapshotTags(workingEnvironment, volume, instanceId)
        )) map {
          _ => Success
        }
      }
    }
  }

  def needToTakeSnapshot: Boolean = !request.skipSnapshots

  def setupEncryption(createStackOutput: CreateStackOutput, networkInfo: NetworkInfo): Future[String] = {
    // The match ignores case, so "ontap" also selects ONTAP encryption; any other type, or no
    // ontapEncryption info, completes with success and sets up nothing.
    request.dataEncryptionType.toUpperCase match {
      case "ONTAP" =>
        ontapEncryption.fold(FSuccess[String]()) { info =>
          VsaFlowFactory.encryptionFlowByWe(workingEnvironment)
            .setupEncryption(info)
        }

      case _ =>
        FSuccess[String]()
    }
  }

  /**
   * The stack deletion is started but not awaited, so this future succeeds at once whatever the
   * deletion's outcome.
   */
  def deleteConnectivityProbesStack(probesInfo: ProbesInfo): Future[String] = {
    awsStackOperations.deleteStack(workingEnvironment.awsCredentials, request.region, probesInfo.stackId)
    FSuccess()
  }
}
