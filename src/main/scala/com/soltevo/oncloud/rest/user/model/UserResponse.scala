/*
 * Defines immutable response models for a user (built from the User entity; the companion
 * overloads differ only in where the access key, account ID and created working environments come
 * from), a user's working environments and Cloud Sync licensing, documented for Swagger. Each parameter's ApiModelProperty is retargeted with the field
 * meta-annotation, so Swagger reads it from the generated backing field rather than the
 * constructor parameter.
 */
package com.soltevo.oncloud.rest.user.model

import com.soltevo.oncloud.security.model.User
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

object UserResponse {
  /**
   * accountId is not passed, so it takes its default of empty string, and the created list is
   * always empty.
   */
  def apply(userEntity: User): UserResponse =
    UserResponse(userEntity, accessKey(userEntity), "", Seq.empty)

  /**
   * The access key is still derived from the entity, and accountId stays at its empty default.
   */
  def apply(userEntity: User, createdWorkingEnvs: Seq[UserWorkingEnvironmentResponse]): UserResponse =
    UserResponse(userEntity, accessKey(userEntity), "", createdWorkingEnvs)

  /**
   * Only the account ID and the created list come from the caller. The access key goes through the
   * null-checking lookup below.
   */
  def apply(userEntity: User, accountId: String, createdWorkingEnvs: Seq[UserWorkingEnvironmentResponse]): UserResponse =
    UserResponse(userEntity, accessKey(userEntity), accountId, createdWorkingEnvs)

  /**
   * The caller's access key is used as given, so the null check in accessKey is skipped here.
   */
  def apply(userEntity: User, accessKey: String, accountId: String, createdWorkingEnvironments: Seq[UserWorkingEnvironmentResponse]): UserResponse =
    UserResponse(userEntity.publicId,
      userEntity.getWorkingEnvironmentIds,
      userEntity.firstName,
      userEntity.lastName,
      userEntity.email,
      userEntity.role.publicId,
      userEntity.getTenantPublicId,
      userEntity.s3Bucket,
      accessKey,
      accountId,
      createdWorkingEnvironments)

  /**
   * Each entity goes through the single-argument overload, so every result has an empty accountId
   * and created list. An empty input gives an empty Seq.
   */
  def apply(userRecord: Seq[User]): Seq[UserResponse] =
    userRecord.map(userEntity =>
      UserResponse(userEntity))

  def accessKey(user: User): String =
    // A null awsAccessKeys yields "". Otherwise the key is read from awsCredentials.accessKey, not
    // from the wrapped value.
    Option(user.awsAccessKeys).fold("") { awsAccessKeys =>
      user.awsCredentials.accessKey
    }
}

/**
 * The empty-string defaults on accessKey and accountId are what the overloads that omit them rely
 * on.
 */
@ApiModel("User Response")
case class UserResponse(
  @(ApiModelProperty@field)(value = "User public ID")
  publicId: String,
  @(ApiModelProperty@field)(value = "List of public IDs of all of the working environments visible to the user")
  assignedWorkingEnvironments: Seq[String],
  @(ApiModelProperty@field)(value = "User first name")
  firstName: String,
  @(ApiModelProperty@field)(value = "User last name")
  lastName: String,
  @(ApiModelProperty@field)(value = "User email")
  email: String,
  @(ApiModelProperty@field)(value = "Role ID of the user")
  roleId: String,
  @(ApiModelProperty@field)(value = "Tenant ID of the user")
  tenantId: String,
  @(ApiModelProperty@field)(value = "AWS S3 bucket value assigned to the user")
  s3Bucket: String,
  @(ApiModelProperty@field)(value = "User AWS Access Key ID")
  accessKey: String = "",
  @(ApiModelProperty@field)(value = "AWS Account ID")
  accountId: String = "",
  @(ApiModelProperty@field)(value = "List of all working environments created by the user")
  createdWorkingEnvironments: Seq[UserWorkingEnvironmentResponse])
