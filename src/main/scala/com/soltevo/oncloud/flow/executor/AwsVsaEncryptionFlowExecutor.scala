/*
 * Sets up an external key manager on a VSA running in AWS. setupKeyManager reads the instance ID
 * and subnet ID from the VSA's stack. It then looks up the cluster setup addresses and the
 * subnet's CIDR block, asks ONTAP for its version over ZAPI, picks the boot address by that
 * version and sends the key manager setup request. The steps are Futures chained in order, so a
 * failure stops every later step. clientCertificateCommonName reuses the same stack lookup to
 * return the instance ID.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.zapi.ZapiClient
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.simplicator.client.zapi.Messages.OntapVersion
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.common.vsa.OperationsData.{AddressAndPort, ClusterSetupAddresses}
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.modules.operations.aws.AwsModule
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentialsWithRegion
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

/** A [[com.soltevo.oncloud.flow.executor.BaseEncryptionFlowExecutor]] for VSA on AWS
  * @param vsa [[com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment]] to set up encryption against
  */
class AwsVsaEncryptionFlowExecutor(
  val vsa: VsaWorkingEnvironment
) extends BaseEncryptionFlowExecutor(vsa) with ZapiClient with AwsClient {
  val awsModule = AwsModule()

  /**
   * Version 8.4.0, the threshold that keyManagerBootAddressAndPort compares against.
   */
  lazy val ontapVersion84: OntapVersion = OntapVersion(8, 4, 0)

  override def setupKeyManager(): Future[String] = {
    for {
      stack ← awsClient.vsaStack(vsa.awsCredentials, vsa.region, vsa.stackId)
      // The throw runs inside the Future's map, so a missing output fails the returned Future with
      // ResourceNotFoundException rather than throwing at the caller.
      instanceId = stack.instanceId.getOrElse(throw new ResourceNotFoundException(s"Output key InstanceId not found in stack ${vsa.stackId}"))
      subnetId = stack.parameter("SubnetId").getOrElse(throw new ResourceNotFoundException(s"Unable to retrieve SubnetId parameter in stack ${vsa.stackId}"))
      addresses ← awsModule.awsOperations.clusterSetupAddresses(
        AwsCredentialsWithRegion(vsa.awsCredentials, vsa.region),
        subnetId = subnetId,
        instanceId = instanceId
      )
      subnetCidr ← awsModule.awsOperations.cidrBlock(AwsCredentialsWithRegion(vsa.awsCredentials, vsa.region), subnetId)

      ontapVersion ← zapiClient.describeOntapVersion(vsa.zapiCredentials)
      // A plain selection with no remote call; it needs both the version and the addresses fetched
      // above.
      addressAndPort = keyManagerBootAddressAndPort(ontapVersion, addresses)
      kmPort ← keyManagerPort

      // TODO check if key manage already setup, i.e. idempotency
      _ ← zapiClient.setupKeyManager(vsa.zapiCredentials, setupKeyManagerRequest(addressAndPort, subnetCidr, kmPort))
    } yield Success()

  }

  def clientCertificateCommonName(): Future[String] = {
    for {
      stack ← awsClient.vsaStack(vsa.awsCredentials, vsa.region, vsa.stackId)
      // The common name is the stack's InstanceId output, and a missing output fails the Future
      // the same way as in setupKeyManager.
      instanceId = stack.instanceId.getOrElse(throw new ResourceNotFoundException(s"Output key InstanceId not found in stack ${vsa.stackId}"))
    } yield instanceId
  }

  /** For ONTAP versions < 8.4, boot message needs to be sent to cluster mgmt LIF. For other versions, it needs to be
    * sent to node mgmt LIF.
    *
    * @param ontapVersion of VSA
    * @param addresses to choose from
    * @return appropriate LIF address
    */
  def keyManagerBootAddressAndPort(ontapVersion: OntapVersion, addresses: ClusterSetupAddresses): AddressAndPort = {
    // For example, 8.3.x compares below 8.4.0 and gets the cluster management primary address,
    // while 8.4.0 itself gets the node management primary.
    if (ontapVersion.compare(ontapVersion84) < 0) addresses.clusterManagementPrimary else addresses.nodeManagementPrimary
  }
}
