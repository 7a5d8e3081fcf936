/*
 * Adds an audit group facade that every NFS implementation has to supply.
 */
package com.soltevo.oncloud.operations.volumes

import com.soltevo.oncloud.facade.AuditGroupFacade

import scala.concurrent.ExecutionContext.Implicits.global

trait NfsVolumeOperations extends ProtocolVolumeOperations {
  val auditGroupFacade: AuditGroupFacade
}
