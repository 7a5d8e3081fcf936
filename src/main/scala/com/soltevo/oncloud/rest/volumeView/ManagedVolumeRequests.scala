/*
 * The common shapes of the managed-volume ("volume view") requests: every create or placement
 * request names the volume, its size and disk type and the region and VPC it goes to; a single-node
 * request adds the subnet, an HA request the subnets of the two nodes and the mediator. A change of
 * disk type names the target disk type.
 */
package com.soltevo.oncloud.rest.volumeView

import com.soltevo.oncloud.rest.common.model.PositiveCapacity
import com.soltevo.oncloud.rest.validation.PatternValidators.VolumeName

trait BaseManagedVolumeCreateRequest {
  def name: VolumeName
  def size: PositiveCapacity
  def diskType: String
  def region: String
  def vpcId: String
}

trait RegularManagedVolumeCreateRequest extends BaseManagedVolumeCreateRequest {
  def subnetId: String
}

trait HaManagedVolumeCreateRequest extends BaseManagedVolumeCreateRequest {
  def haParams: ManagedHaParameters
}

trait ManagedHaParameters {
  def node1SubnetId: String
  def node2SubnetId: String
  def mediatorSubnetId: String
}

trait BaseChangeDiskTypeValidationRequest {
  def diskType: String
}
