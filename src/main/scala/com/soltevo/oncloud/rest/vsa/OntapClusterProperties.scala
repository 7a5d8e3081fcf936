/*
 * Immutable description of an ONTAP cluster, combining its node list, naming, version, license and
 * broadcast domains with optional upgrade images, writing speed state and an offbox modification
 * time. The companion object supplies a default instance.
 */
package com.soltevo.oncloud.rest.vsa

import com.soltevo.oncloud.common.storage.Capacity.CapacityInt
import com.soltevo.oncloud.rest.common.model.Capacity._
import com.soltevo.oncloud.update.OntapUpdateImageMetadata

case class OntapClusterProperties(
  nodes: Seq[OntapNodeProperties],
  clusterName: String,
  ontapVersion: String,
  systemManagerUrl: String,
  creationTime: Long,
  licenseType: VsaLicense,
  lastModifiedOffbox: Option[Long],
  offboxTarget: Boolean,
  upgradeVersions: Option[Seq[OntapUpdateImageMetadata]],
  writingSpeedState: Option[String],
  broadcastDomainInfos: Seq[BroadcastDomainInfo])

object OntapClusterProperties {
  /**
   * Placeholder value: every string is empty, creation time is zero, the license allows zero
   * gigabytes, all options are None and both sequences are empty.
   */
  val empty = OntapClusterProperties(
    nodes = Seq.empty,
    clusterName = "",
    ontapVersion = "",
    systemManagerUrl = "",
    creationTime = 0L,
    licenseType = VsaLicense(
      name = "",
      capacityLimit = 0.gigabyte
    ),
    lastModifiedOffbox = None,
    offboxTarget = false,
    upgradeVersions = None,
    writingSpeedState = None,
    broadcastDomainInfos = Seq.empty
  )
}
