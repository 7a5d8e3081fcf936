/*
 * Reads audit groups (newest first) and adds records to the group of a request.
 */
package com.soltevo.oncloud.audit

import java.util.Date

import com.soltevo.oncloud.common.dao.{BaseEntityDaoImpl, Persistence}

import scala.collection.JavaConversions._

class AuditGroupDao extends BaseEntityDaoImpl[AuditGroup] {

  /**
   * At most limit groups that started after the given time (epoch milliseconds), newest first.
   */
  def auditGroups(limit: Int, after: Long): Seq[AuditGroup] = Persistence.inTransaction { em =>
    em.createQuery("SELECT g FROM AuditGroup g WHERE g.startDate > :after ORDER BY g.startDate DESC", classOf[AuditGroup])
      .setParameter("after", new Date(after))
      .setMaxResults(limit)
      .getResultList.toList
  }

  def getByWorkingEnvironmentId(workingEnvironmentId: String, limit: Int, after: Long): Seq[AuditGroup] = Persistence.inTransaction { em =>
    em.createQuery("SELECT g FROM AuditGroup g WHERE g.workingEnvironmentId = :workingEnvironmentId AND g.startDate > :after ORDER BY g.startDate DESC", classOf[AuditGroup])
      .setParameter("workingEnvironmentId", workingEnvironmentId)
      .setParameter("after", new Date(after))
      .setMaxResults(limit)
      .getResultList.toList
  }

  def getByRequestId(requestId: String): Option[AuditGroup] =
    executeQueryString[AuditGroup]("SELECT g FROM AuditGroup g WHERE g.requestId = :requestId", Seq("requestId" -> requestId))

  /**
   * Stores the record under the request's audit group; without a group for the request the record
   * is stored on its own.
   */
  def addRecord(requestId: String, record: AuditGroupRecord): AuditGroupRecord = Persistence.inTransaction { em =>
    record.auditGroup = getByRequestId(requestId).orNull
    em.persist(record)
    record
  }
}
