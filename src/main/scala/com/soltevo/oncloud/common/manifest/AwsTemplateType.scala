/*
 * String constants naming the AWS mediator, ONTAP and security group template types.
 */
package com.soltevo.oncloud.common.manifest

object AwsTemplateType {
  val AwsMediatorType = "AwsMediatorTemplateType"
  val AwsOntapTemplateType = "AwsOntapTemplateType"
  val AwsSecurityGroupTemplateType = "AwsSecurityGroupTemplateType"
}
