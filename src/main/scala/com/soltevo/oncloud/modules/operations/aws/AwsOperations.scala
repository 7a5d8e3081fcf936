/*
 * Looks up AWS subnet details and network-interface addresses for an instance, turning client
 * lookups into values or failed futures. clusterSetupAddresses fetches an instance's interfaces
 * and picks the node-management and cluster-management ones by their Network tag. It then pairs
 * each address with port e0a or e0b according to the interface's device number. The address
 * helpers throw when an interface lacks expected data; inside Future.map that becomes a failed
 * future. deleteSnapshots chains three steps: volume lookup, then snapshot listing, then deletion.
 */
package com.soltevo.oncloud.modules.operations.aws

import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.common.vsa.OperationsData.{AddressAndPort, ClusterSetupAddresses}
import com.soltevo.oncloud.simplicator.client.aws.Filter
import com.soltevo.oncloud.simplicator.client.aws.Messages._

import scala.concurrent.Future
import scala.util.Try

class AwsOperations extends AwsClient {

  import AwsExtensions._
  import AwsInstanceOperations._

  def cidrBlock(awsCredentials: AwsCredentialsWithRegion, subnetId: String): Future[String] =
    subnet(awsCredentials, subnetId).map(x => x.cidrBlock)

  /**
   * A None from the client becomes a failed future carrying ResourceNotFoundException, so
   * cidrBlock fails the same way for an unknown subnet.
   */
  def subnet(awsCredentials: AwsCredentialsWithRegion, subnetId: String): Future[Subnet] =
    awsClient.describeSubnet(
      awsCredentials.credentials,
      awsCredentials.region,
      subnetId
    ).map(x => x.getOrElse(throw new ResourceNotFoundException(s"Subnet with id $subnetId not found")))

  def clusterSetupAddresses(awsCredentials: AwsCredentialsWithRegion, subnetId: String, instanceId: String): Future[ClusterSetupAddresses] = {
    // device index -> port name
    val ports = Map(0 -> "e0a", 1 -> "e0b")
    awsClient.networkInterfacesByInstanceId(awsCredentials.credentials, awsCredentials.region, instanceId)
      .map(interfaces => {
      val nodeManagementInterface = awsClient.networkInterfacesByTag(interfaces, new Filter("Network", "NodeMgmt"), 0)
      val clusterManagementInterface = awsClient.networkInterfacesByTag(interfaces, new Filter("Network", "ClusterMgmtAndData"), 1)

      val nodeManagementPrimary = privateAddress(nodeManagementInterface, isPrimary = true)
      val nodeManagementId = nodeManagementInterface.networkInterfaceId
      val nodeManagementPrimaryDeviceNumber = deviceNumber(nodeManagementInterface)
      // A missing secondary node-management address yields an empty address instead of failing the
      // whole lookup.
      val nodeManagementSecondary = Try(privateAddress(nodeManagementInterface, isPrimary = false)).getOrElse("")

      val clusterManagementPrimary = privateAddress(clusterManagementInterface, isPrimary = true)
      val clusterManagementId = clusterManagementInterface.networkInterfaceId
      val clusterManagementPrimaryNumber = deviceNumber(clusterManagementInterface)
      val additionalIps = privateAddresses(clusterManagementInterface, isPrimary = false)

      // An interface's primary and secondary addresses share one port. For example, a
      // node-management interface at device 0 gives two e0a entries.
      ClusterSetupAddresses(
        AddressAndPort(nodeManagementPrimary, ports(nodeManagementPrimaryDeviceNumber), nodeManagementId),
        AddressAndPort(nodeManagementSecondary, ports(nodeManagementPrimaryDeviceNumber)),
        AddressAndPort(clusterManagementPrimary, ports(clusterManagementPrimaryNumber), clusterManagementId),
        AddressAndPort(additionalIps.head, ports(clusterManagementPrimaryNumber)),
        AddressAndPort(additionalIps(1), ports(clusterManagementPrimaryNumber)),
        AddressAndPort(additionalIps(2), ports(clusterManagementPrimaryNumber)),
        AddressAndPort(additionalIps(3), ports(clusterManagementPrimaryNumber))
      )
    }
    )
  }

  /**
   * Returns the first address whose primary flag matches; with no match it throws
   * InstanceInitializationFailureException naming the interface.
   */
  def privateAddress(interface: NetworkInterface, isPrimary: Boolean): String =
    interface.privateIpAddresses
      .find(x => x.isPrimary == isPrimary)
      .getOrElse(throw InstanceInitializationFailureException(s"Failed to find private address on network interface ${interface.networkInterfaceId}"))
      .privateIpAddress

  /**
   * Keeps the interface's address order. Three or fewer matching addresses throw, while four or more
   * are all returned.
   */
  def privateAddresses(interface: NetworkInterface, isPrimary: Boolean): Seq[String] = {
    val addresses = interface.privateIpAddresses.filter(_.isPrimary == isPrimary)
    if(addresses.size < 4)
      throw InstanceInitializationFailureException("Insufficient ip addresses")
    else
      addresses.map(_.privateIpAddress)
  }

  /**
   * A missing device number throws RuntimeException, which inside clusterSetupAddresses surfaces
   * as a failed future.
   */
  def deviceNumber(interface: NetworkInterface): Int = interface.deviceNumber.getOrElse(
    throw new RuntimeException(s"Network interface ${interface.networkInterfaceId} does not have a deviceNumber")
  )

  /**
    * Delete snapshots of the instance's volumes by checking tags on the snapshot.
    * If this snapshot contains both WorkingEnvironmentId and WorkingEnvironment tags, delete it.
    */
  def deleteSnapshots(credentials: AwsCredentials, region: String, instanceId: String): Future[Seq[String]] = {
    // Get volume information attached to the instance
    for {
      volumes <- awsClient.volumesByInstanceId(credentials, region, instanceId)
      // Starts one snapshot lookup per volume and flattens the results into one sequence; any
      // failed lookup fails the whole result.
      snapshots <- Future.sequence(volumes.map(volume => awsClient.describeSnapshotsByVolume(credentials, region, volume.volumeId))).map(_.flatten)
      occmSnapshots = snapshots.filter(snapshot => snapshot.tags.contains("WorkingEnvironmentId") && snapshot.tags.contains("WorkingEnvironment"))
      // Issues all deletions at once and keeps the values in the order of the matching snapshots.
      // No matches yield an empty sequence.
      deletedSnapshotIds <- Future.sequence(occmSnapshots.map(snapshot => awsClient.deleteSnapshot(credentials, region, snapshot.snapshotId)))
    } yield deletedSnapshotIds
  }
}
