/*
 * Wraps a sequence of Azure locations under a single value field.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureLocationsResponse(value: Seq[AzureLocation])
