/*
 * String constants naming the two Azure template types: security group and ONTAP.
 */
package com.soltevo.oncloud.common.manifest

object AzureTemplateType {
  val AzureSecurityGroupTemplateType = "AzureSecurityGroupTemplateType"
  val AzureOntapTemplateType = "AzureOntapTemplateType"
}
