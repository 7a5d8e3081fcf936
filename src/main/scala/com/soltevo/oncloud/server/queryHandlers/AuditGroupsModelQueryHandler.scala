/*
 * Narrows a Slick query over audit groups or audit group records by one filter criterion, given as
 * a list of strings. Each handler takes a query and returns the same query type with one more
 * filter added, so several handlers can be applied one after another to one query. Filtering
 * builds the query but runs nothing against the database.
 */
package com.soltevo.oncloud.server.queryHandlers

import slick.driver.MySQLDriver.api._

import com.soltevo.oncloud.server.models.{AuditGroupRecordModel, AuditGroupModel}
import com.soltevo.oncloud.common.audit.model._

/**
  * 针对审计组的数据库查询处理响应query handler
  */
trait AuditGroupsModelQueryHandler[T, U] {
  /**
   * Every handler except the expand one reads only values.head, so an empty list throws and any
   * extra values are ignored. Numeric handlers also throw when the string does not parse as a
   * number.
   */
  def handle(query: slick.lifted.Query[T, U, Seq], values: List[String]): slick.lifted.Query[T, U, Seq]
}

class StatusAuditGroupsModelQueryHandler extends AuditGroupsModelQueryHandler[AuditGroupModel, AuditGroup] {
  override def handle(query: slick.lifted.Query[AuditGroupModel, AuditGroup, Seq], values: List[String]): slick.lifted.Query[AuditGroupModel, AuditGroup, Seq] = {
    query.filter(_.status === values.head)
  }
}

class ActionNameAuditGroupsModelQueryHandler extends AuditGroupsModelQueryHandler[AuditGroupModel, AuditGroup] {
  override def handle(query: slick.lifted.Query[AuditGroupModel, AuditGroup, Seq], values: List[String]): slick.lifted.Query[AuditGroupModel, AuditGroup, Seq] = {
    query.filter(_.actionName === values.head)
  }
}

class AfterAuditGroupsModelQueryHandler extends AuditGroupsModelQueryHandler[AuditGroupModel, AuditGroup] {
  override def handle(query: slick.lifted.Query[AuditGroupModel, AuditGroup, Seq], values: List[String]): slick.lifted.Query[AuditGroupModel, AuditGroup, Seq] = {
    // The lower bound is inclusive and compared as a Long. For example, "1000" keeps groups whose
    // startDate is 1000 or later.
    query.filter(_.startDate >= values.head.toLong)
  }
}

class WorkingEnvironmentIdAuditGroupsModelQueryHandler extends AuditGroupsModelQueryHandler[AuditGroupModel, AuditGroup] {
  override def handle(query: slick.lifted.Query[AuditGroupModel, AuditGroup, Seq], values: List[String]): slick.lifted.Query[AuditGroupModel, AuditGroup, Seq] = {
    query.filter(_.workingEnvironmentId === values.head)
  }
}

class RequestIdAuditGroupsModelQueryHandler extends AuditGroupsModelQueryHandler[AuditGroupModel, AuditGroup] {
  override def handle(query: slick.lifted.Query[AuditGroupModel, AuditGroup, Seq], values: List[String]): slick.lifted.Query[AuditGroupModel, AuditGroup, Seq] = {
    query.filter(_.requestId === values.head)
  }
}

class GroupIdAuditGroupsModelQueryHandler extends AuditGroupsModelQueryHandler[AuditGroupModel, AuditGroup] {
  override def handle(query: slick.lifted.Query[AuditGroupModel, AuditGroup, Seq], values: List[String]): slick.lifted.Query[AuditGroupModel, AuditGroup, Seq] = {
    // Matches the group itself or any group whose parentId equals the given id. For example, "7"
    // returns group 7 and its direct children.
    query.filter(g => g.id === values.head.toInt || g.parentId === values.head.toInt)
  }
}

class ParentIdAuditGroupsModelQueryHandler extends AuditGroupsModelQueryHandler[AuditGroupModel, AuditGroup] {
  override def handle(query: slick.lifted.Query[AuditGroupModel, AuditGroup, Seq], values: List[String]): slick.lifted.Query[AuditGroupModel, AuditGroup, Seq] = {
    // Unlike the group id handler, this one returns only the children and not the group with that
    // id.
    query.filter(_.parentId === values.head.toInt)
  }
}

class StatusAuditRecordGroupsModelQueryHandler extends AuditGroupsModelQueryHandler[AuditGroupRecordModel, AuditGroupRecord] {
  override def handle(query: slick.lifted.Query[AuditGroupRecordModel, AuditGroupRecord, Seq], values: List[String]): slick.lifted.Query[AuditGroupRecordModel, AuditGroupRecord, Seq] = {
    query.filter(_.status === values.head)
  }
}

class ExpandAuditRecordGroupsModelQueryHandler extends AuditGroupsModelQueryHandler[AuditGroupRecordModel, AuditGroupRecord] {
  override def handle(query: slick.lifted.Query[AuditGroupRecordModel, AuditGroupRecord, Seq], values: List[String]): slick.lifted.Query[AuditGroupRecordModel, AuditGroupRecord, Seq] = {
    // The only handler that uses every value: each string is parsed to an Int, and the query keeps
    // records whose auditGroupId is in that set.
    query.filter(_.auditGroupId.inSet(values.map(_.toInt).toTraversable))
  }
}
