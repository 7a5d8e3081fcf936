/*
 * Serves the inherited BaseVsaEncryptionResource endpoints under /aws/ha/encryption and marks them
 * with WeProviderType AWSHA.
 */
package com.soltevo.oncloud.rest.ha

import javax.ws.rs.Path

import com.soltevo.oncloud.annotations.WeProviderType
import com.soltevo.oncloud.rest.vsa.BaseVsaEncryptionResource
import com.wordnik.swagger.annotations.Api

@Path("/aws/ha/encryption")
@Api(value = "/aws-ha:encryption")
@WeProviderType(weType = "AWSHA")
class AwsHaEncryptionResource extends BaseVsaEncryptionResource
