/*
 * Holds the body of a request to create a VSA working environment, with Swagger annotations that
 * describe each field for the API docs. The @field meta-annotation puts ApiModelProperty on the
 * generated fields rather than only on the constructor parameters. Whether the environment is HA
 * depends only on whether haParameters is present. Callers should check ha before calling
 * haParamsSafe, because that method throws on a single-node request.
 */
package com.soltevo.oncloud.rest2.vsa

import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.metadata.model.VsaMetadataRequest
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.CIFSConfigurationRequest
import com.soltevo.oncloud.rest2.validation.PatternValidators.WorkingEnvironmentName
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

/**
 * skipSnapshots defaults to false and awsTags defaults to None, so both can be left out.
 * haParameters is hidden from the generated docs but is still part of the model.
 */
@ApiModel("Create VSA Working Environment Request")
case class CreateVSAWorkingEnvironmentRequest(
  @(ApiModelProperty @field) name: WorkingEnvironmentName,
  @(ApiModelProperty @field) svmPassword: String,
  @(ApiModelProperty @field) vpcId: String,
  @(ApiModelProperty @field) description: Option[String],
  @(ApiModelProperty @field)(value = "Optionally create a volume with this working environment")
  volume: Option[VsaVolumeOnNewVsaCreateRequest],
  @(ApiModelProperty @field) region: String,
  @(ApiModelProperty @field) tenantId: String,
  @(ApiModelProperty @field)(value = "Subnet ID for a single node cluster or the subnet ID of node1 for HA cluster")
  subnetId: String,
  @(ApiModelProperty @field)(hidden = true) haParameters: Option[HaParameters],
  @(ApiModelProperty @field)(value = "Type of encryption to use for this working environment",
    allowableValues = "NONE, AWS, ONTAP") dataEncryptionType: String,
  @(ApiModelProperty @field)(value = "Parameters required if using ontap encryption")
  ontapEncryptionParameters: Option[OntapEncryption],
  @(ApiModelProperty @field) securityGroupId: Option[String],
  @(ApiModelProperty @field) vsaMetadata: VsaMetadataRequest,
  @(ApiModelProperty @field) cifsConfigurationRequest: Option[CIFSConfigurationRequest],
  @(ApiModelProperty @field)(value = "Take snapshot flag") skipSnapshots: Boolean = false,
  @(ApiModelProperty @field)(value = "EBS volume size") ebsVolumeSize: Capacity,
  @(ApiModelProperty @field)(value = "EBS volume type", allowableValues = "[gp2, standard]") ebsVolumeType: String,
  @(ApiModelProperty @field)(value = "Optionally provide up to four key-value pairs with which " +
    "to tag all AWS entities created by OCCM")
  awsTags: Option[Seq[AwsTag]] = None) {

  /**
   * This is true exactly when haParameters is Some; no other field, such as subnetId, affects it.
   */
  def ha = haParameters.isDefined

  /**
   * This throws UnsupportedOperationException when haParameters is None. getOrElse takes its
   * argument by name, so the exception is built only in that case.
   */
  def haParamsSafe =
    haParameters.getOrElse(throw new UnsupportedOperationException("Cannot be called on non HA request!"))
}
