/*
 * Defines the request that describes a discovered working environment, and builds it from a
 * discovery response plus the tenant id and cluster credentials that the caller supplies.
 */
package com.soltevo.oncloud.facade

import com.soltevo.oncloud.nps.model.ClusterCredentials
import com.soltevo.oncloud.rest2.vsa.DiscoveredVSAResponse

case class DiscoveredWorkingEnvironmentRequest(name: String,
                                               publicId: String,
                                               tenantPublicId: String,
                                               region: String,
                                               vpcId: String,
                                               stackId: String,
                                               clusterAddress: String,
                                               clusterCredentials: ClusterCredentials)

object DiscoveredWorkingEnvironmentRequest {

  /**
   * Copies the name, public id, region, VPC, stack and cluster address from the response. The
   * tenant id comes from the caller, not from the response, and the credentials are passed through
   * unchanged.
   */
  def apply(response: DiscoveredVSAResponse, tenantId: String, clusterCredentials: ClusterCredentials): DiscoveredWorkingEnvironmentRequest =
    DiscoveredWorkingEnvironmentRequest(
      response.name,
      response.publicId,
      tenantId,
      response.region,
      response.vpcId,
      response.stackId,
      response.clusterAddress,
      clusterCredentials)
}
