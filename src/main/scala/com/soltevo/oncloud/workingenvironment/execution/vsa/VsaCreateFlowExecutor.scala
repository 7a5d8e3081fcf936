/*
 * Declares, without implementing, the steps of creating a working environment, each returning a
 * Future so an implementation can chain them asynchronously. The abstract types let each
 * implementation choose its own stack, network and password representations. The signatures fix
 * the data flow: createOrFetchSecurityGroup's optional id feeds createVsaStack, whose
 * CreateStackOutput feeds fetchNetworkInfo, whose NetworkInfo feeds setupPassword. The resulting
 * SvmPassword, together with NetworkInfo, is needed by the cluster, LIF, DNS, user and licence
 * steps. Most steps report a String result, and rollback receives the failure that triggered it.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

import com.soltevo.oncloud.common.{BaseClient, WorkingEnvironment}
import com.soltevo.oncloud.modules.encryption.EncryptionModule.OntapEncryptionInfo

import scala.concurrent.Future
import scala.util.Try

trait VsaCreateFlowExecutor[T <: WorkingEnvironment] extends BaseClient {

  /**
   * Each implementation binds these type members to its own concrete types, so values produced by
   * one executor only type-check with that executor's methods.
   */
  type CreateStackOutput
  type NetworkInfo
  type SvmPassword
  type VolumeInfo
  type ProbesInfo

  /**
   * The environment being created; T fixes which WorkingEnvironment subtype an implementation
   * handles.
   */
  val workingEnvironment: T
  val ontapEncryption: Option[OntapEncryptionInfo]

  /**
   * Name of the data SVM that createSvmAndResources creates and addSvmAggregate grants the
   * aggregate to.
   */
  def svmName: String

  /**
   * Records the outcome of the whole creation (Success or the failure) with the action recorder.
   */
  def recordCreateCloudInstance(result: Try[T]): Future[String]

  def addLicence(networkInfo: NetworkInfo, svmPassword: SvmPassword): Future[String]

  def createDns(networkInfo: NetworkInfo, svmPassword: SvmPassword): Future[String]

  def createUser(networkInfo: NetworkInfo, svmPassword: SvmPassword): Future[String]

  def setupPreClusterLifs(networkInfo: NetworkInfo, svmPassword: SvmPassword): Future[String]

  def setupPostClusterLifs(networkInfo: NetworkInfo, svmPassword: SvmPassword): Future[String]

  def configureCluster(networkInfo: NetworkInfo, svmPassword: SvmPassword): Future[String]

  def setupPassword(networkInfo: NetworkInfo): Future[SvmPassword]

  def createSvmAndResources(networkInfo: NetworkInfo, svmName: String): Future[String]

  def tagResources(createStackOutput: CreateStackOutput, networkInfo: NetworkInfo): Future[String]

  def configureOffboxBackup(): Future[String]

  def createVsaStack(externalSecurityGroupIdO: Option[String]): Future[CreateStackOutput]

  def createOrFetchSecurityGroup(): Future[Option[String]]

  def fetchNetworkInfo(input: CreateStackOutput): Future[NetworkInfo]

  def persistWorkingEnvironment(createStackOutput: CreateStackOutput, networkInfo: NetworkInfo): Future[String]

  def waitForVsaBootUp(createStackOutput: CreateStackOutput, networkInfo: NetworkInfo): Future[String]

  def setupEncryption(createStackOutput: CreateStackOutput, networkInfo: NetworkInfo): Future[String]

  def configureExtraDisks(createStackOutput: CreateStackOutput, networkInfo: NetworkInfo): Future[String]

  def createAggregateOne(createStackOutput: CreateStackOutput, networkInfo: NetworkInfo): Future[String]

  def addSvmAggregate(networkInfo: NetworkInfo, svmName: String): Future[String]

  def configureIscsiAndSvmManagement(networkInfo: NetworkInfo): Future[String]

  /**
   * Takes the error that caused the rollback; forceDelete is also a parameter of
   * executeConnectivityCheckIfRequired.
   */
  def rollback(error: Throwable, forceDelete: Boolean): Future[String]

  def createVolume(): Future[String]

  def takeSnapshots(createStackOutput: CreateStackOutput): Future[String]

  def stopVsa(createStackOutput: CreateStackOutput): Future[String]

  def start(createStackOutput: CreateStackOutput): Future[String]

  def register(createStackOutput: CreateStackOutput): Future[String]

  def updateCloudSubscription(): Future[Seq[String]]

  /**
   * Evaluated synchronously, unlike the Future-returning steps.
   */
  def needToTakeSnapshot: Boolean

  def setupCifs(): Future[String]

  def needToSetWritingSpeedToHigh: Boolean

  def setWritingSpeedToHigh(): Future[String]

  def configureHa(networkInfo: NetworkInfo, createStackOutput: CreateStackOutput): Future[String]

  def enableHa(networkInfo: NetworkInfo): Future[String]

  def configureNetworkOptimization(): Future[String]

  def persistClusterUuid(): Future[String]

  def executeConnectivityCheckIfRequired(secGroupIdO: Option[String], forceDelete: Boolean): Future[String]

}
