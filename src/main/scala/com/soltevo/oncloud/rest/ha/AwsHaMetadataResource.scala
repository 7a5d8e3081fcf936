/*
 * Serves AWS HA metadata over REST: the route tables of a VPC, checks on proposed floating IPs,
 * and the catalogue of allowed configurations. Each endpoint passes its AsyncResponse to the
 * inherited sync helper. It gives that helper closures for checks and for the work, then ends with
 * pipeContent. The case classes at the end are the shapes the endpoints return.
 */
package com.soltevo.oncloud.rest.ha

import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.{Context, UriInfo}
import javax.ws.rs.{GET, POST, Path, QueryParam}

import com.soltevo.oncloud.annotations.WeProviderType
import com.soltevo.oncloud.config.ConfigClient
import com.soltevo.oncloud.flow.executor.awsha.{AwsHaFloatingIpValidationData, AwsHaFloatingIpValidator}
import com.soltevo.oncloud.rest.vsa.BaseAwsMetadataResource
import com.wordnik.swagger.annotations.{Api, ApiImplicitParam, ApiImplicitParams, ApiModel, ApiOperation, ApiParam}

import org.jboss.resteasy.annotations.GZIP

/**
 * GZIP compresses the responses of all three endpoints, and WeProviderType tags the resource with
 * the AWSHA type.
 */
@Path("/aws/ha/metadata")
@Api(value = "/aws-ha:metadata")
@WeProviderType(weType="AWSHA")
@GZIP
class AwsHaMetadataResource extends BaseAwsMetadataResource {

    /**
     * A new validator is built for each request with the calling user's AWS credentials, so the
     * IPs are checked against that user's account.
     */
    def ipValidator(data: AwsHaFloatingIpValidationData) =
        new AwsHaFloatingIpValidator(requestContext.currentUser.awsCredentials, data)

    @GET
    @Path("/route-tables")
    @ApiOperation(value = "Retrieves route tables per vpc and their subnet associations", response = classOf[RouteTableResponse], responseContainer = "List")
    def routeTables(@QueryParam("region") @ApiParam(required = true) region: String,
            @QueryParam("vpcId") @ApiParam(required = true) vpcId: String,
            @Suspended ar: AsyncResponse): Seq[RouteTableResponse] = {
        // the region is validated first, then the VPC within it
        sync(ar) validate({
            // validateVpcId is reached through flatMap on the region check's result, so it runs
            // after that check. The region is passed again because the VPC id is looked up within
            // that region.
            metadataOperations validateRegion region flatMap { _ => metadataOperations validateVpcId(vpcId, region) }
        }) run({
            metadataOperations routeTables(region, vpcId)
        }) pipeContent
    }

    @POST
    @Path("/validate-floating-ips")
    @ApiOperation(value = "Validate HA floating IPs", response = classOf[AwsHaFloatingIpValidationResponse])
    def validateFloatingIps(@Suspended ar: AsyncResponse,
                            @ApiParam(value = "Validate HA floating IPs request", required = true)
                            request: AwsHaFloatingIpValidationData): AwsHaFloatingIpValidationResponse = {
        sync(ar) run({
            // toValidationResponse turns the validator's outcome into the result flag and reasons
            // list.
            AwsHaFloatingIpValidator toValidationResponse (ipValidator(request))
        }) pipeContent
    }

    @GET
    @Path("/permutations")
    @ApiOperation(value = "Retrieves all ONTAP Cloud configurations", response = classOf[com.soltevo.oncloud.common.manifest.Configuration], responseContainer = "List")
    @ApiImplicitParams(
        Array(new ApiImplicitParam(dataType = "String", name = "region", value = "Filter by region", paramType = "query"),
            new ApiImplicitParam(dataType = "String", name = "version", value = "Filter by version", paramType = "query"),
            new ApiImplicitParam(dataType = "String", name = "license", value = "Filter by license", paramType = "query"),
            new ApiImplicitParam(dataType = "String", name = "instance_type", value = "Filter by instance type", paramType = "query"),
            new ApiImplicitParam(dataType = "String", name = "default_instance_type", value = "Filter by default instance type", paramType = "query"),
            new ApiImplicitParam(dataType = "String", name = "feature", value = "Filter by feature", paramType = "query"),
            new ApiImplicitParam(dataType = "String", name = "latest_only", value = "Filter latest only", paramType = "query"),
            new ApiImplicitParam(dataType = "String", name = "ami", value = "Filter by ami id", paramType = "query")))
    def permutations(@Context uriInfo: UriInfo,
            @ApiParam(access="internal")  @Suspended ar: AsyncResponse): Seq[com.soltevo.oncloud.common.manifest.Configuration] = {
        // All query parameters are passed on, not just the documented ones, and buildFilters
        // decides which become filters. The map is read here, outside the closure handed to run.
        val params = uriInfo getQueryParameters()
        sync(ar) run({
            // The outer map works on whatever awsHaPermutations returns, and the inner one keeps
            // only the config of each permutation. Two matching permutations therefore yield a
            // list of two configurations.
            new ConfigClient() awsHaPermutations buildFilters(params) map {
                _ map {
                    _ config
                }
            }
        }) pipeContent
    }
}

@ApiModel(value = "Route table tag")
case class RouteTableTag(key: String,
                         value: String)

/**
 * main flags the VPC's main route table, and subnets lists the subnets associated with the table.
 */
@ApiModel(value = "Route table information")
case class RouteTableResponse(id: String,
                              main: Boolean,
                              subnets: Seq[String],
                              tags: Seq[RouteTableTag])

/**
 * result is the overall verdict, and reasons carries text explaining it.
 */
case class AwsHaFloatingIpValidationResponse(result: Boolean,
                                             reasons: Seq[String])
