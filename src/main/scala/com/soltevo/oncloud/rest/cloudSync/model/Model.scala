/*
 * Request and response shapes for the Cloud Sync REST endpoints: credentials for login and
 * sign-up, bucket and sub-directory listings, sync creation with Data Broker network settings, and
 * a service URL. Each is an immutable case class holding only data. The meta-annotation
 * @(ApiModelProperty @field) moves each Swagger description onto the generated field instead of
 * the constructor parameter, where Swagger's model scanner looks for it.
 */
package com.soltevo.oncloud.rest.cloudSync.model

import com.soltevo.oncloud.rest.validation.PatternValidators.{Email, UserPassword}
import com.wordnik.swagger.annotations.ApiModelProperty

import scala.annotation.meta.field

/**
 * Email and UserPassword are used instead of String, so whatever pattern rules those types carry
 * apply to every login.
 */
case class LoginRequest(
                         @(ApiModelProperty @field)(value = "Cloud Sync user's email")
                         email: Email,
                         @(ApiModelProperty @field)(value = "Cloud Sync user's password")
                         password: UserPassword)

/**
 * Holds the same fields and types as LoginRequest.
 */
case class SignUpRequest(
                          @(ApiModelProperty @field)(value = "Cloud Sync user's email")
                          email: Email,
                          @(ApiModelProperty @field)(value = "Cloud Sync user's password")
                          password: UserPassword)

case class SubDirectoriesResponse(
                                   @(ApiModelProperty @field)(value = "Bucket name ")
                                   bucketName: String,
                                   @(ApiModelProperty @field)(value = "Sub-directories list")
                                   subDirectories: Seq[String])

/**
 * Takes a sequence of volume names, despite the singular description. The 255-character limit is
 * stated only in the Swagger text, since s3Location is a plain String.
 */
case class CreateSyncRequest(
                              @(ApiModelProperty @field)(value = "Volume's name")
                              volumeNames: Seq[String],
                              @(ApiModelProperty @field)(value = "S3 path location (i.e. s3://BucketName/Folder1/Folder11), maximum length - 255 characters")
                              s3Location: String,
                              @(ApiModelProperty @field)(value = "Data Broker Network information")
                              dataBrokerNetworkInformation: DataBrokerNetworkInformation)

/**
 * Wraps the bucket list in an object rather than returning a bare sequence.
 */
case class CloudSyncBucketsResponse(
                                     @(ApiModelProperty @field)(value = "List AWS S3 buckets")
                                     buckets: Seq[BucketResponse])

/**
 * Has no ApiModelProperty annotations, so Swagger shows these fields without descriptions.
 */
case class BucketResponse(
                           name: String,
                           region: String,
                           tags: Map[String, String])

case class BucketInformation(
                              @(ApiModelProperty @field)(value = "Bucket's name")
                              bucketName: String,
                              @(ApiModelProperty @field)(value = "Object's full path")
                              fullPath: String)

/**
 * Nested inside CreateSyncRequest, so every sync creation must supply all four values.
 */
case class DataBrokerNetworkInformation(
                                         @(ApiModelProperty @field)(value = "Data Broker Vpc Id")
                                         vpcId: String,
                                         @(ApiModelProperty @field)(value = "Data Broker Subnet Id")
                                         subnetId: String,
                                         @(ApiModelProperty @field)(value = "Data Broker Key pair")
                                         keyPair: String,
                                         @(ApiModelProperty @field)(value = "Data Broker Region")
                                         region: String)

case class ServiceUrl(
                       @(ApiModelProperty @field)(value = "url")
                       url: String)
