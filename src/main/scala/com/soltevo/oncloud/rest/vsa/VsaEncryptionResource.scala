/*
 * Mounts the inherited encryption endpoints of BaseVsaEncryptionResource at /vsa/encryption,
 * tagged for the AWS provider type.
 */
package com.soltevo.oncloud.rest.vsa

import javax.ws.rs.Path

import com.soltevo.oncloud.annotations.WeProviderType
import com.wordnik.swagger.annotations.Api

@WeProviderType(weType = "AWS")
@Api(value = "/vsa:encryption")
@Path(value = "/vsa/encryption")
class VsaEncryptionResource extends BaseVsaEncryptionResource
