/*
 * Enumerates working-environment statuses, groups some into fixed lists for status checks, and
 * gives Jackson a type reference for the enumeration.
 */
package com.soltevo.oncloud.workingenvironment.model

import com.fasterxml.jackson.core.`type`.TypeReference

object WorkingEnvironmentStatus extends Enumeration {

  type WorkingEnvironmentStatus = Value

  val ON, INITIALIZING, UPDATING, STARTING, STOPPING, DELETING, OFF, FAILED,
  NOT_FOUND, FAILED_TO_CREATE, DEGRADED = Value

  /**
   * Subclassing TypeReference captures the enumeration's singleton type so Jackson can see it.
   */
  class WorkingEnvironmentStatusType extends TypeReference[WorkingEnvironmentStatus.type]

  val statusesToFetchInfo = List(ON, OFF, STARTING, STOPPING)

  val statusesToValidateBeforeStart = List(ON, INITIALIZING, STARTING, DELETING,
    STOPPING, FAILED, NOT_FOUND)

}
