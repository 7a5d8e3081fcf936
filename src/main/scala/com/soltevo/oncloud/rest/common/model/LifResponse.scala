/*
 * The REST view of a logical network interface (LIF) of a cluster: its address, the node and SVM
 * that own it, its role in words (Data, Cluster Management, Node Management, Intercluster,
 * Cluster) and the data protocols it serves.
 */
package com.soltevo.oncloud.rest.common.model

import com.soltevo.oncloud.simplicator.client.zapi.Messages.{Lif, LifRole}
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

@ApiModel(value = "Lif")
case class LifResponse(@(ApiModelProperty @field)(value = "IP address") ip: String,
                       @(ApiModelProperty @field)(value = "Netmask") netmask: String,
                       @(ApiModelProperty @field)(value = "LIF type", allowableValues = "Data, Cluster Management, Node Management, Intercluster, Cluster") lifType: String,
                       @(ApiModelProperty @field)(value = "Data protocols") dataProtocols: Seq[String],
                       @(ApiModelProperty @field)(value = "Node name") nodeName: String,
                       @(ApiModelProperty @field)(value = "SVM name") svmName: String,
                       @(ApiModelProperty @field)(value = "Status") status: String)

object LifResponse {

  private val lifTypes = Map(
    LifRole.data -> "Data",
    LifRole.cluster_mgmt -> "Cluster Management",
    LifRole.node_mgmt -> "Node Management",
    LifRole.intercluster -> "Intercluster",
    LifRole.cluster -> "Cluster")

  def apply(lif: Lif): LifResponse =
    LifResponse(lif.address, lif.netmask, lifTypes.getOrElse(lif.role, lif.role.toString), lif.dataProtocols, lif.node, lif.svmName, lif.status.toString)
}
