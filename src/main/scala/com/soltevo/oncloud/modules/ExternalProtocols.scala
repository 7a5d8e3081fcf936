/*
 * Bundles the AWS, Azure and ZAPI client traits into a single mixin.
 */
package com.soltevo.oncloud.modules

import com.soltevo.oncloud.azure.AzureClient
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.zapi.ZapiClient

trait ExternalProtocols extends AwsClient
  with AzureClient
  with ZapiClient
