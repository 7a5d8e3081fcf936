/*
 * Serves the volume operations mixed in from BaseVolumesResource at /vsa/volumes for the AWS
 * provider, adding no members of its own and consuming and producing only JSON.
 */
package com.soltevo.oncloud.rest.vsa

import javax.ws.rs.core.MediaType._
import javax.ws.rs.{ Consumes, Path, Produces }

import com.soltevo.oncloud.annotations.WeProviderType
import com.soltevo.oncloud.rest.BaseResource
import com.wordnik.swagger.annotations._

@WeProviderType(weType = "AWS")
@Consumes(value = Array(APPLICATION_JSON))
@Produces(value = Array(APPLICATION_JSON))
@Api(value = "/vsa:volumes")
@Path(value = "/vsa/volumes")
class VsaVolumesResource extends BaseResource with BaseVolumesResource
