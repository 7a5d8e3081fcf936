/*
 * Status string of a long-running Azure operation, with an optional error when one is reported.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureLongOperationStatus(status: String, error: Option[AzureDeploymentOperation_StatusMessage_Error])
