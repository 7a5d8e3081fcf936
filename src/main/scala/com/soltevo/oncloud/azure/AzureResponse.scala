/*
 * Defines the immutable model types that Azure REST endpoints serialize through Swagger-annotated
 * case classes: regions, disk types and sizes, network layouts, working environment summaries,
 * discovered instances and a recovery request. The types nest into a tree: a region can carry an
 * AzureNetworkExtendedResponse, which holds virtual networks and security groups; each virtual
 * network holds CIDR blocks, and each block holds its subnets. AzureVsaWorkingEnvironmentResponse
 * has a companion apply that builds it from a VsaWorkingEnvironment with only the identity fields
 * filled, leaving every optional section at None. No state is shared and no call order is
 * required.
 */
package com.soltevo.oncloud.azure

import com.soltevo.oncloud.modules.schedule.VsaSchedule
import com.soltevo.oncloud.nps.model.ClusterCredentials
import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.onprem.Svm
import com.soltevo.oncloud.rest.storage.model.SnapshotPolicy
import com.soltevo.oncloud.rest.vsa._
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType
import com.soltevo.oncloud.workingenvironment.model._
import com.wordnik.swagger.annotations.{ApiModelProperty, ApiModel}

import scala.collection.JavaConversions._
import scala.annotation.meta.field

/**
 * vnets defaults to None, so a region can be listed by name alone; when present it carries the
 * whole network tree for that entry.
 */
@ApiModel("Region")
case class AzureRegionResponse(displayName: String,
                              name: String,
                              vnets: Option[AzureNetworkExtendedResponse] = None)

/**
 * Pairs one diskType with the availability types it accepts and the sizes offered for it; each
 * size carries its own default marker.
 */
@ApiModel("Storage Account Type")
case class AzureStorageAccountTypeResponse(diskType: String, availabilityTypes: Seq[String], sizes: Seq[AzureDiskSize])

/**
 * description defaults to the empty string and isDefault to false, so only sizes built with
 * isDefault = true are marked; nothing here limits a list to a single default.
 */
@ApiModel("Storage Account Disk Size")
case class AzureDiskSize(size: Capacity, description: String = "", isDefault: Boolean = false)

/**
 * Both collections are plain Seqs rather than Options, so an absent category is sent as an empty
 * list, not left out.
 */
@ApiModel("Network Extended Response")
case class AzureNetworkExtendedResponse(virtualNetworks: Seq[AzureVirtualNetworkResponse],
                                        securityGroups: Seq[AzureSecurityGroupResponse])

@ApiModel("Virtual Network Response")
case class AzureVirtualNetworkResponse(@(ApiModelProperty @field)(value = "Virtual Network Name") name: String,
                                       @(ApiModelProperty @field)(value = "Virtual Network ID") id: String,
                                       @(ApiModelProperty @field)(value = "CIDRs") cidrs: Seq[AzureVirtualNetworkCidrData],
                                       @(ApiModelProperty @field)(value = "Resource Group") resourceGroup: String,
                                       @(ApiModelProperty @field)(value = "Tags") tags: Seq[TagResponse])

/**
 * One address block of a virtual network together with the subnets inside it.
 */
@ApiModel("Virtual Network CIDR Data")
case class AzureVirtualNetworkCidrData(@(ApiModelProperty @field)(value = "CIDR") cidr: String,
                                       @(ApiModelProperty @field)(value = "Subnets") subnets: Seq[AzureSubnetResponse])

/**
 * A single key and value pair; a virtual network holds any number of these in its tags.
 */
@ApiModel("Azure Tag Response")
case class TagResponse(@(ApiModelProperty @field)(value = "tag key") key: String,
                       @(ApiModelProperty @field)(value = "tag value") value: String)

/**
 * minimumRequiredIps is 6 unless the caller passes another value, so a subnet reporting
 * availableIps = 4 falls two short of the default.
 */
@ApiModel("Azure Subnet Response")
case class AzureSubnetResponse(@(ApiModelProperty @field)(value = "Subnet Id") id: String,
                               @(ApiModelProperty @field)(value = "CIDR") cidr: String,
                               @(ApiModelProperty @field)(value = "Subnet name") name: String,
                               @(ApiModelProperty @field)(value = "The number of available IPs on the subnet") availableIps: Int,
                               @(ApiModelProperty @field)(value = "The minimum needed IP addresses for the ONTAP Cloud creation") minimumRequiredIps: Int = 6
                              )

/**
 * resourceGroup is only a name string here, whereas ProviderProperties carries a full
 * AzureResourceGroupResponse.
 */
case class AzureSecurityGroupResponse(@(ApiModelProperty @field)(value = "Security Group Id") id: String,
                                      @(ApiModelProperty @field)(value = "Security Group Name") name: String,
                                      @(ApiModelProperty @field)(value = "Resource Group") resourceGroup: String)

/**
 * Only the first five parameters are required. cloudProviderName defaults to "Azure", and
 * workingEnvironmentType defaults to the VSA enum value converted to a String, so both are filled
 * without caller input. Every other section is an Option that stays None unless it is supplied.
 */
@ApiModel("VSA Working Environment Response")
case class AzureVsaWorkingEnvironmentResponse(@(ApiModelProperty @field) publicId: String,
                                              @(ApiModelProperty @field) name: String,
                                              @(ApiModelProperty @field) tenantId: String,
                                              @(ApiModelProperty @field) svmName: Option[String],
                                              @(ApiModelProperty @field) creatorUserEmail: String,
                                              @(ApiModelProperty @field) status: Option[StatusProperties] = None,
                                              @(ApiModelProperty @field) providerProperties: Option[ProviderProperties] = None,
                                              @(ApiModelProperty @field) reservedSize: Option[Capacity] = None,
                                              @(ApiModelProperty @field) clusterProperties: Option[VsaClusterProperties] = None,
                                              @(ApiModelProperty @field) ontapClusterProperties: Option[OntapClusterProperties] = None,
                                              @(ApiModelProperty @field) cloudProviderName: String = "Azure",
                                              @(ApiModelProperty @field) snapshotPolicies: Option[Seq[SnapshotPolicy]] = None,
                                              @(ApiModelProperty @field) actionsRequired: Option[Seq[ActionRequired]] = None,
                                              @(ApiModelProperty @field)(value = "Actions currently being performed on this working environment") activeActions: Option[Seq[String]] = None,
                                              @(ApiModelProperty @field) replicationProperties: Option[ReplicationProperties] = None,
                                              @(ApiModelProperty @field) schedules: Option[Seq[VsaSchedule]] = None,
                                              @(ApiModelProperty @field) svms: Option[Seq[Svm]] = None,
                                              @(ApiModelProperty @field) workingEnvironmentType: String = WorkingEnvironmentType.VSA.toString(),
                                              @(ApiModelProperty @field) supportRegistrationProperties: Option[SupportRegistrationProperties] = None,
                                              @(ApiModelProperty @field) supportRegistrationInformation: Option[Seq[SupportRegistrationInformation]] = None,
                                              @(ApiModelProperty @field) capacityFeatures: Option[CapacityFeatures] = None,
                                              @(ApiModelProperty @field) encryptionProperties: Option[EncryptionProperties] = None,
                                              @(ApiModelProperty @field) supportedFeatures: Option[SupportedFeatures] = None)

object AzureVsaWorkingEnvironmentResponse {
  /**
   * Copies the working environment's publicId and name, the tenant's publicId, the given SVM name
   * and the creator's email; all other fields keep their defaults. The method reads we.tenant and
   * we.creatorUser directly, so both must be set on the entity passed in.
   */
  def apply(we: VsaWorkingEnvironment, svmNameOpt: Option[String]) = new AzureVsaWorkingEnvironmentResponse(
    we.publicId,
    we.name,
    we.tenant.publicId,
    svmNameOpt,
    we.creatorUser.email)
}

/**
 * Has the same key and value shape as TagResponse but is published under its own Swagger model
 * name.
 */
@ApiModel("Vnet Tag Response")
case class VnetTagResponse(@(ApiModelProperty @field)(value = "Vnet tag key") key: String,
                           @(ApiModelProperty @field)(value = "Vnet tag value") value: String)

/**
 * tags is the only parameter with a default, and required parameters follow it, so a call that
 * relies on the empty-map default must pass the later arguments by name.
 */
case class ProviderProperties(@(ApiModelProperty @field) regionName: String,
                              @(ApiModelProperty @field)(value = "Resource group") resourceGroup: AzureResourceGroupResponse,
                              @(ApiModelProperty @field) vnetCidr: String,
                              @(ApiModelProperty @field) tags: Map[String, String] = Map.empty,
                              @(ApiModelProperty @field) subscriptionId: String,
                              @(ApiModelProperty @field) deploymentId: String,
                              @(ApiModelProperty @field) creationTime: Long,
                              @(ApiModelProperty @field) instanceType: String,
                              @(ApiModelProperty @field) numOfNics: Int)

/**
 * tags falls back to an empty map, so a resource group without tags serializes as {} rather than
 * null.
 */
@ApiModel("Azure Resource Group Response")
case class AzureResourceGroupResponse(@(ApiModelProperty @field) name: String,
                                      @(ApiModelProperty @field) location: String,
                                      @(ApiModelProperty @field) tags: Map[String, String] = Map.empty)

/**
 * Flat view of one discovered instance: its region, the name and id of its vnet and subnet, its
 * resource group and its cluster address. It keeps id and publicId as separate identifiers, and
 * the recoverable flag reports whether recovery applies to it.
 */
@ApiModel("Discovered Azure VSA Response")
case class DiscoveredAzureVSAResponse(
                                  @(ApiModelProperty @field) name: String,
                                  @(ApiModelProperty @field) id: String,
                                  @(ApiModelProperty @field) publicId: String,
                                  @(ApiModelProperty @field) region: String,
                                  @(ApiModelProperty @field) vnetName: String,
                                  @(ApiModelProperty @field) vnetId: String,
                                  @(ApiModelProperty @field) subnetId: String,
                                  @(ApiModelProperty @field) subnetName: String,
                                  @(ApiModelProperty @field) resourceGroup: String,
                                  @(ApiModelProperty @field) clusterAddress: String,
                                  @(ApiModelProperty @field) recoverable: Boolean
                                  )

/**
 * An inbound request, unlike the response types above: it names the instance by region, id,
 * resource group and instance name, and adds the ClusterCredentials and the tenantId. No field has
 * a default, so every value must be supplied.
 */
@ApiModel("Recover Azure VSA Request")
case class RecoverAzureVSARequest(
                                   @(ApiModelProperty @field) region: String,
                                   @(ApiModelProperty @field) id: String,
                                   @(ApiModelProperty @field) resourceGroupName: String,
                                   @(ApiModelProperty @field) instanceName: String,
                                   @(ApiModelProperty @field) clusterCredentials: ClusterCredentials,
                                   @(ApiModelProperty @field) tenantId: String
                                 )
