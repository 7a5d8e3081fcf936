/*
 * Forwards audit records to the audit actor looked up by path in the server's actor system, as
 * fire-and-forget messages. Each of the three methods sends its record to the same actor selection
 * and returns without waiting for any reply.
 */
package com.soltevo.oncloud.akka

import com.soltevo.oncloud.audit.AuditService
import com.soltevo.oncloud.audit.AuditService._
import com.soltevo.oncloud.server.OccmServer
import com.soltevo.oncloud.server.OccmServer._

class JettyAuditService extends AuditService {
  def doAudit(record: SimplicatorAudit) = {
    OccmServer.actorSystem.actorSelection(s"akka://oncloud/user/$AUDIT_SERVICE") ! record
  }
  def endAuditGroup(record: EndAuditGroup) = {
    OccmServer.actorSystem.actorSelection(s"akka://oncloud/user/$AUDIT_SERVICE") ! record
  }
  def addActionParameters(record: AddActionParameters) = {
    OccmServer.actorSystem.actorSelection(s"akka://oncloud/user/$AUDIT_SERVICE") ! record
  }
}
