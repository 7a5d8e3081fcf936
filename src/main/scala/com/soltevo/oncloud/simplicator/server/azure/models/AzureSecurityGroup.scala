package com.soltevo.oncloud.simplicator.server.azure.models

/**
  * This class maps to AzureNetworkSecurityGroup convention for Azure REST calls
  */
case class AzureSecurityGroup(name: String, id: String, location: String, properties: AzureSecurityGroup_Properties_Response) {
}
