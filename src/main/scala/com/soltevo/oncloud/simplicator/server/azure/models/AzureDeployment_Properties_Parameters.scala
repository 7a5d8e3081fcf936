/*
 * Pairs a parameter's typeParam with its value, both kept as plain strings.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureDeployment_Properties_Parameters(
  typeParam: String,
  value: String)
