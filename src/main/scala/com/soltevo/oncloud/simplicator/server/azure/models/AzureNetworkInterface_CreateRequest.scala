/*
 * Pairs a location string with the properties record, forming one immutable value for creating a
 * network interface.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureNetworkInterface_CreateRequest(
	location: String,
	properties: AzureNetworkInterface_Properties_CreateRequest
)
