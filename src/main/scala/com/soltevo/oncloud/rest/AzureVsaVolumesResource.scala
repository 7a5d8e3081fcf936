/*
 * Exposes Azure VSA volume endpoints as JSON under /azure/vsa/volumes, with all request handling
 * inherited from BaseResource and BaseVolumesResource.
 */
package com.soltevo.oncloud.rest

import javax.ws.rs.{Consumes, Path, Produces}

import com.soltevo.oncloud.annotations.WeProviderType
import com.soltevo.oncloud.rest.vsa.BaseVolumesResource
import com.wordnik.swagger.annotations.Api

@Path("/azure/vsa/volumes")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api("/azure-vsa:volumes")
@WeProviderType(weType = "AZURE")
class AzureVsaVolumesResource extends BaseResource
  with BaseVolumesResource {
}
