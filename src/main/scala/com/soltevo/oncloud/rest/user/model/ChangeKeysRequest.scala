/*
 * Request body that may carry Azure credentials, with companion constructors that build it either
 * from the four credential strings or from an existing credentials value.
 */
package com.soltevo.oncloud.rest.user.model

import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.AzureCredentials
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

@ApiModel(value = "Change Azure Keys Request")
case class ChangeAzureKeysRequest(
		@(ApiModelProperty @field) azureCredentials: Option[AzureCredentials])

object ChangeAzureKeysRequest {
	def apply(subscriptionId: String, tenantId: String, applicationId: String, applicationKey: String): ChangeAzureKeysRequest = new ChangeAzureKeysRequest(Some(new AzureCredentials(subscriptionId, tenantId, applicationId, applicationKey)))

	/**
	 * Copies the four fields into a new AzureCredentials through the string overload, so the
	 * request it returns always holds Some credentials.
	 */
	def apply(azureCredentials: AzureCredentials): ChangeAzureKeysRequest = apply(azureCredentials.subscriptionId, azureCredentials.tenantId, azureCredentials.applicationId, azureCredentials.applicationKey)
}
