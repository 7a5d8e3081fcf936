/*
 * Defines immutable response models for a user's working environments and Cloud Sync licensing,
 * documented for Swagger. Each parameter's ApiModelProperty is retargeted with the field
 * meta-annotation, so Swagger reads it from the generated backing field rather than the
 * constructor parameter.
 */
package com.soltevo.oncloud.rest.user.model

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

@ApiModel("User Working Environment Response")
case class UserWorkingEnvironmentResponse(
                                           @(ApiModelProperty @field)(value = "Working environment public ID") publicId: String,
                                           @(ApiModelProperty @field)(value = "Working environment name") name: String,
                                           @(ApiModelProperty @field)(value = "Working environment Type") workingEnvironmentType: String
                                         )

/**
 * Unlike the class above, this class has no ApiModel name. The expiration date may be left out at
 * construction, and it then defaults to None.
 */
case class CloudSyncLicenseInformation(
                                        @(ApiModelProperty @field)(value = "Cloud Sync License types") cloudSyncLicenseTypes: Seq[String],
                                        @(ApiModelProperty @field)(value = "Cloud Sync License Expiration Date") licenseExpirationDate: Option[Long] = None
                                      )
