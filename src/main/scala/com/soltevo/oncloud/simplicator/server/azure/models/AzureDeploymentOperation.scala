/*
 * Case classes nest a response's list of Azure deployment operations, each holding provisioning
 * state, status code, an optional status message and a target resource.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureDeploymentOperation(properties: AzureDeploymentOperation_Properties)

case class AzureDeploymentOperation_Properties(provisioningState: String, statusCode: String,
                                               statusMessage: Option[AzureDeploymentOperation_StatusMessage],
                                               targetResource: AzureDeploymentOperation_TargetResource)

case class AzureDeploymentOperation_StatusMessage_Error(code: String, target: String, message: String) {
    /**
     * Joins the three fields on one line with single spaces, e.g. code "C", target "T", message
     * "M" gives "Error: Code: C Target: T Message: M".
     */
    override def toString(): String =
        s"Error: Code: $code " +
            s"Target: $target " +
            s"Message: $message"
}

case class AzureDeploymentOperationResponse(value: Seq[AzureDeploymentOperation])
