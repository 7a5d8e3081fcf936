/*
 * Describes a mediator version for JSON transfer: its version string, a description and a state
 * from MediatorVersionStateType.
 */
package com.soltevo.oncloud.rest.vsa

import com.fasterxml.jackson.module.scala.JsonScalaEnumeration
import com.soltevo.oncloud.simplicator.client.mediator.MediatorVersionStateType
import com.soltevo.oncloud.simplicator.client.mediator.MediatorVersionStateType.MediatorVersionStateTypeType

case class MediatorVersionInfo(version: String,
                               description: String,
                               @JsonScalaEnumeration(classOf[MediatorVersionStateTypeType])
                               state: MediatorVersionStateType.state)

object MediatorVersionInfo {
  /**
   * Blank version and description with the undefined state, for when no version information is
   * available.
   */
  val empty = MediatorVersionInfo("", "", MediatorVersionStateType.undefined)
}
