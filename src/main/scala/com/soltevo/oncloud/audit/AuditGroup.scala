/*
 * The audit of one request as the REST layer reads it: the rows the audit service writes to
 * audit_group and audit_group_record, with their dates as java.util.Date. A record belongs to its
 * group through audit_group_id; a record built here gets the current time.
 */
package com.soltevo.oncloud.audit

import java.util.Date
import javax.persistence._

import com.soltevo.oncloud.common.db.DateAsMillisConverter
import com.soltevo.oncloud.common.model.BaseEntity
import org.hibernate.annotations.{Fetch, FetchMode}

import scala.beans.BeanProperty
import scala.collection.JavaConversions._

@Entity
@Table(catalog = "oncloud")
class AuditGroup extends BaseEntity {

  @BeanProperty var requestId: String = _

  @Convert(converter = classOf[DateAsMillisConverter])
  @BeanProperty var startDate: Date = _

  @Convert(converter = classOf[DateAsMillisConverter])
  @BeanProperty var endDate: Date = _

  @BeanProperty var actionName: String = _

  @BeanProperty var status: String = _

  @BeanProperty var userName: String = _

  @BeanProperty var tenantName: String = _

  @BeanProperty var workingEnvironmentId: String = _

  @BeanProperty var workingEnvironmentName: String = _

  @BeanProperty var actionParameters: String = _

  @BeanProperty var errorMessage: String = _

  @BeanProperty var version: String = _

  @OneToMany(mappedBy = "auditGroup", fetch = FetchType.EAGER)
  @Fetch(FetchMode.SUBSELECT)
  @BeanProperty var records: java.util.List[AuditGroupRecord] = new java.util.ArrayList[AuditGroupRecord]()

  /**
   * The records, oldest first.
   */
  def sortedRecords: Seq[AuditGroupRecord] = records.toList.sortBy(_.date.getTime)
}

@Entity
@Table(catalog = "oncloud")
class AuditGroupRecord(@BeanProperty var actionName: String,
                       @BeanProperty var status: String,
                       @BeanProperty var actionParameters: String) extends BaseEntity {

  @Convert(converter = classOf[DateAsMillisConverter])
  @BeanProperty var date: Date = new Date()

  @BeanProperty var errorMessage: String = _

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "audit_group_id")
  @BeanProperty var auditGroup: AuditGroup = _

  def this() = this(null, null, null)
}

object AuditGroupRecord {
  def apply(actionName: String, status: String, actionParameters: String): AuditGroupRecord =
    new AuditGroupRecord(actionName, status, actionParameters)
}
