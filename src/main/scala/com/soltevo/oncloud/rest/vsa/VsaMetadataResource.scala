/*
 * Defines the AWS metadata response models (EBS volume types, network IP requirements, encryption
 * keys) and a REST resource that lists ONTAP Cloud configurations. AwsEncryptionKey's companion
 * builds key models either from a looked-up EncryptionKey or from a bare key id. The resource
 * reads the query string, turns it into filters and asks ConfigClient for matching AWS
 * permutations. It returns each permutation's config through the suspended AsyncResponse.
 */
package com.soltevo.oncloud.rest.vsa

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core._

import com.soltevo.oncloud.annotations.WeProviderType
import com.soltevo.oncloud.common.manifest.Configuration
import com.soltevo.oncloud.config.ConfigClient
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.wordnik.swagger.annotations._
import org.jboss.resteasy.annotations.GZIP

case class EbsVolumeType(description: String = "", size: Capacity, supportedVolumeTypes: Seq[String],
                         supportedOccmLicenses: Seq[String], isDefault: Boolean)

case class NetworkRequirementsResponse(nonHaNodeMinimumRequiredIps: Int, haNodeMinimumRequiredIps: Int,
                                       haMediatorMinimumRequiredIps: Int)

/**
 * The alias and origin fields are optional because a key built from only an id has neither.
 */
case class AwsEncryptionKey(alias: Option[String], keyId: String, status: String, validTo: Option[Long],
                            origin: Option[String], default: Boolean)

object AwsEncryptionKey {
  /**
   * Status and origin enums become strings. Calling equals on the literal keeps a null alias from
   * throwing, and the match is exact and case-sensitive.
   */
  def apply(key: EncryptionKey): AwsEncryptionKey = {
    // the AWS-managed EBS key is treated as the default one
    new AwsEncryptionKey(Some(key.alias), key.keyId, key.status.toString, key.validTo,
      Some(key.origin.toString), "aws/ebs".equals(key.alias))
  }

  /**
   * Models a key id with no matching key: the status is the not_found state, the optional fields
   * are None and default is false.
   */
  def apply(keyId: String): AwsEncryptionKey = {
    new AwsEncryptionKey(None, keyId, EncryptionKeyState.not_found.toString, None, None, false)
  }
}

@Path("/vsa/metadata")
@Api(value = "/vsa:metadata")
@WeProviderType(weType = "AWS")
@GZIP
class VsaMetadataResource extends BaseAwsMetadataResource {

  @GET
  @Path("/permutations")
  @ApiOperation(value = "Retrieves all ONTAP Cloud configurations", response = classOf[Configuration], responseContainer = "List")
  @ApiImplicitParams(Array(
    new ApiImplicitParam(dataType = "String", name = "region", value = "Filter by region", paramType = "query"),
    new ApiImplicitParam(dataType = "String", name = "version", value = "Filter by version",
      paramType = "query"),
    new ApiImplicitParam(dataType = "String", name = "license", value = "Filter by license", paramType = "query"),
    new ApiImplicitParam(dataType = "String", name = "instance_type", value = "Filter by instance type",
      paramType = "query"),
    new ApiImplicitParam(dataType = "String", name = "default_instance_type",
      value = "Filter by default instance type", paramType = "query"),
    new ApiImplicitParam(dataType = "String", name = "feature", value = "Filter by feature", paramType = "query"),
    new ApiImplicitParam(dataType = "String", name = "latest_only", value = "Filter latest only", paramType = "query"),
    new ApiImplicitParam(dataType = "String", name = "ami", value = "Filter by ami id", paramType = "query")))
  /**
   * All query parameters, including any not declared above, reach buildFilters. The outer map
   * transforms the eventual result, and the inner map keeps only each permutation's config.
   */
  def permutations(@Context uriInfo: UriInfo,
                   @ApiParam(access = "internal") @Suspended ar: AsyncResponse): Seq[Configuration] = {
    val params = uriInfo.getQueryParameters()
    sync(ar)
      .run(new ConfigClient().awsPermutations(buildFilters(params)).map(_.map(_.config)))
      .pipeContent()
  }
}
