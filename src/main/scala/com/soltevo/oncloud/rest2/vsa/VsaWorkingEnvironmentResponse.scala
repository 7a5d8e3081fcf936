/*
 * Defines the REST response body for a VSA working environment, together with a factory that
 * builds it from the stored working-environment model. The factory fills only the identity fields
 * and the HA flag and leaves every optional section as None, so callers add status, cloud,
 * cluster, replication and other details later through copy or the full constructor. Swagger
 * annotations on each parameter describe the model for the generated API documentation.
 */
package com.soltevo.oncloud.rest2.vsa

import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.storage.model.SnapshotPolicy
import com.soltevo.oncloud.rest2.onprem.Svm
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

/**
 * Companion factory that maps the persisted model onto the flat response shape.
 */
object VsaWorkingEnvironmentResponse {
  /**
   * The tenant and the creator appear only as the tenant's public id and the creator's email, so
   * the response never exposes the nested model objects.
   */
  def apply(we: VsaWorkingEnvironment): VsaWorkingEnvironmentResponse =
    // The name isHA is needed because the defaulted Option parameters sit between creatorUserEmail
    // and isHA. cloudProviderName and workingEnvironmentType keep their defaults, so an
    // environment with ha = true gives isHA = true, cloudProviderName "amazon" and the VSA type
    // string.
    new VsaWorkingEnvironmentResponse(we.publicId, we.name, we.tenant.publicId, we.svmName, we.creatorUser.email,
      isHA = we.ha)
}

@ApiModel(value = "VSA Working Environment Response")
case class VsaWorkingEnvironmentResponse (
                                           @(ApiModelProperty @field) publicId: String,
                                           @(ApiModelProperty @field) name: String,
                                           @(ApiModelProperty @field) tenantId: String,
                                           @(ApiModelProperty @field) svmName: String,
                                           @(ApiModelProperty @field) creatorUserEmail: String,
                                           @(ApiModelProperty @field) status: Option[StatusProperties] = None,
                                           @(ApiModelProperty @field) awsProperties: Option[AwsProperties] = None,
                                           @(ApiModelProperty @field) reservedSize: Option[Capacity] = None,
                                           @(ApiModelProperty @field) encryptionProperties: Option[EncryptionProperties] = None,
                                           @(ApiModelProperty @field) clusterProperties: Option[VsaClusterProperties] = None,
                                           @(ApiModelProperty @field) actionsRequired: Option[Seq[ActionRequired]] = None,
                                           @(ApiModelProperty @field) interClusterLifs: Option[Seq[InterClusterLif]] = None,
                                           @(ApiModelProperty @field) cronJobSchedules: Option[Seq[CronJobSchedule]] = None,
                                           @(ApiModelProperty @field) snapshotPolicies: Option[Seq[SnapshotPolicy]] = None,
                                           @(ApiModelProperty @field) svms: Option[Seq[Svm]] = None,
                                           @ApiModelProperty(value = "Actions currently being performed on this working environment") activeActions: Option[Seq[String]] = None,
                                           @ApiModelProperty(value = "Working environments in which a SnapMirror relationship exists between volumes on this working environment") replicationProperties: Option[ReplicationProperties] = None,
                                           @(ApiModelProperty @field) cloudProviderName: String = "amazon",
                                           @(ApiModelProperty @field) isHA: Boolean = false,
                                           @(ApiModelProperty @field) workingEnvironmentType: String = WorkingEnvironmentType.VSA.toString
                                         )
