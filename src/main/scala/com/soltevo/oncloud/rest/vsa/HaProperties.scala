/*
 * Groups HA pair details: mediator version and status, route tables, mediator versions available
 * for update, and failover mode.
 */
package com.soltevo.oncloud.rest.vsa

import com.soltevo.oncloud.common.manifest.MediatorUpdateVersionMetadata
import com.soltevo.oncloud.simplicator.client.mediator.MediatorStatusCode

case class HaProperties(mediatorVersionInfo: MediatorVersionInfo, mediatorStatus: MediatorStatus, routeTables: Seq[String], mediatorVersionsToUpdate: Seq[MediatorUpdateVersionMetadata], failoverMode: String)

object HaProperties {
  /**
   * Default with NO_STATUS, empty strings, and no route tables or update versions.
   */
  val empty = new HaProperties(MediatorVersionInfo.empty, new MediatorStatus(MediatorStatusCode.NO_STATUS, ""), Seq(), Seq(), "")
}
