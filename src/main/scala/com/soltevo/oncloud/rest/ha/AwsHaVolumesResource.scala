/*
 * Serves JSON volume endpoints at /aws/ha/volumes for the AWSHA provider type, inheriting shared
 * volume behavior and only altering quotes.
 */
package com.soltevo.oncloud.rest.ha

import javax.ws.rs._
import javax.ws.rs.core.MediaType._

import com.soltevo.oncloud.annotations.WeProviderType
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest.vsa.{BaseVolumesResource, VsaVolumeQuoteResponse}
import com.wordnik.swagger.annotations._

@Path("/aws/ha/volumes")
@Consumes(Array(APPLICATION_JSON))
@Produces(Array(APPLICATION_JSON))
@Api(value = "/aws-ha:volumes")
@WeProviderType(weType = "AWSHA")
class AwsHaVolumesResource extends BaseResource with BaseVolumesResource {

  /**
   * A quote of 3 disks comes back as 6, and copy leaves every other field unchanged.
   */
  override def updateQuoteRequest(response: VsaVolumeQuoteResponse): VsaVolumeQuoteResponse =
    response.copy(numOfDisks = response.numOfDisks * 2)

}
