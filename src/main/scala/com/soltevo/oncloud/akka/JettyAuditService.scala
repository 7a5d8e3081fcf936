/*
 * The audit hook of the main program's clients: records of cloud calls go to the audit service
 * through AuditService (AuditRestClient), and so do the end of an audit group and its extra action
 * parameters, with the server's actor system. Each method returns the service's answer as a future
 * the caller need not wait for.
 */
package com.soltevo.oncloud.akka

import com.soltevo.oncloud.audit.AuditService
import com.soltevo.oncloud.common.audit.model.{AddAuditActionParameters, CloseAuditGroupRequest}
import com.soltevo.oncloud.common.clients.AuditRestClient
import com.soltevo.oncloud.server.OccmActorServer

class JettyAuditService extends AuditService {
  implicit def actorSystem = OccmActorServer.actorSystem
  implicit def ec = OccmActorServer.ec

  def endAuditGroup(record: CloseAuditGroupRequest) = {
    new AuditRestClient().endAuditGroup(record)
  }
  def addActionParameters(record: AddAuditActionParameters) = {
    new AuditRestClient().addAuditGroupActionParameters(record)
  }
}
