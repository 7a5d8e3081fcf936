/*
 * Names the SVM and volume of a replication destination in a request.
 */
package com.soltevo.oncloud.rest.replication.model

import com.wordnik.swagger.annotations.ApiModel
import com.wordnik.swagger.annotations.ApiModelProperty

import scala.annotation.meta.field

@ApiModel(value = "Replication Destination Details Request")
case class ReplicationDestinationDetailsRequest(
  @(ApiModelProperty @field)(value = "Replication destination svm name")
  svmName: String,
  @(ApiModelProperty @field)(value = "Replication destination volume name")
  volumeName: String
)
