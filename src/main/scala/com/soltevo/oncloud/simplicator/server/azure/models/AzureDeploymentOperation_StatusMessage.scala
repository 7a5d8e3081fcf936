/*
 * Holds one error object and renders it as a single line of text.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureDeploymentOperation_StatusMessage(
                                              error: AzureDeploymentOperation_StatusMessage_Error
                                              ) {
  /**
   * Interpolates code, target and message in that order; null fields print as the text null.
   */
  override def toString(): String = s"code: ${error.code} target: ${error.target} message: ${error.message}"
}
