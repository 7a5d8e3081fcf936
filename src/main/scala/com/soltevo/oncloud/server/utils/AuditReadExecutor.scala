/*
 * Reads audit groups and their records from the database and turns them into summaries.
 * fetchRecords passes the request parameters through the two handler maps to narrow a group query
 * and a record query. It then either joins the records in and hands the rows to
 * asAuditGroupSummary, or returns groups alone, each flagged by whether it has a failed record.
 * asAuditGroupSummary merges the joined rows by group id and collapses runs of identical records
 * into one record with a count. The two raw fetch methods each run a single query.
 */
package com.soltevo.oncloud.server.utils

import akka.actor.ActorSystem
import slick.driver.MySQLDriver.api._
import com.soltevo.oncloud.common.db.DB
import com.soltevo.oncloud.server.AuditServer
import com.soltevo.oncloud.server.db.Audit._
import com.soltevo.oncloud.server.models.{AuditGroupModel, AuditGroupRecordModel}
import com.soltevo.oncloud.server.queryHandlers._
import com.soltevo.oncloud.common.audit.model._
import scala.concurrent.{ExecutionContext, Future}

object AuditReadExecutor {

  implicit val actorSystem: ActorSystem = AuditServer.actorSystem
  implicit val ec: ExecutionContext = AuditServer.ec

  /**
   * Keys are request parameter names, and each handler narrows the group query using that
   * parameter's values; the folds in fetchRecords skip any parameter that has no entry here.
   */
  val grouphandlers: Map[String, AuditGroupsModelQueryHandler[AuditGroupModel, AuditGroup]] = Map(
    "group_status" -> new StatusAuditGroupsModelQueryHandler(),
    "group_action_name" -> new ActionNameAuditGroupsModelQueryHandler(),
    "after" -> new AfterAuditGroupsModelQueryHandler(),
    "workingEnvironmentId" -> new WorkingEnvironmentIdAuditGroupsModelQueryHandler(),
    "requestId" -> new RequestIdAuditGroupsModelQueryHandler(),
    "groupId" -> new GroupIdAuditGroupsModelQueryHandler(),
    "parentId" -> new ParentIdAuditGroupsModelQueryHandler()
  )

  /**
   * "expand" filters records here and also makes fetchRecords join records in.
   */
  val recordhandlers: Map[String, AuditGroupsModelQueryHandler[AuditGroupRecordModel, AuditGroupRecord]] = Map(
    "action_status" -> new StatusAuditRecordGroupsModelQueryHandler(),
    "expand" -> new ExpandAuditRecordGroupsModelQueryHandler()
  )

  def fetchRawGroup(requestId: String) = {
    // Only the first row is kept when several groups share the request id; when there is none, the
    // returned Future fails with the exception.
    DB.db.db.run(audits.filter(_.requestId === requestId).result).map(_.headOption).map{
      case Some(g) => g
      case None => throw new Exception(s"Audit Group for request id $requestId not found ")
    }
  }

  def fetchRawRecords(groupId: Int): Future[Seq[AuditGroupRecordModel#TableElementType]] = {
    DB.db.db.run(auditGroupRecords.filter(_.auditGroupId === groupId).sortBy(_.id).result)
  }

  def fetchRecords(params: Map[String, List[String]]) = {
    // Only the first value is parsed, so a non-numeric value throws; a missing value gives 700 and
    // larger values are capped, e.g. limit=50 gives 50 while limit=5000 gives 700.
    val limit = math.min(params.get("limit").map(_.head.toInt).getOrElse(700), 700)
    var groupQuery = params.foldLeft(audits.filter(_.id >  0))((query, p) => {
      grouphandlers.get(p._1) match {
        case None =>
          query
        case Some(handler) =>
          handler.handle(query, p._2)
      }
    })
    // Negating startDate sorts newest first, and take runs after the handler filters, so the limit
    // counts only matching groups.
    groupQuery = groupQuery.sortBy(_.startDate * -1L).take(limit)

    val recordsQuery = params.foldLeft(auditGroupRecords.filter(_.id > 0))((query, p) => {
      recordhandlers.get(p._1) match {
        case None =>
          query
        case Some(handler) =>
          handler.handle(query, p._2)
      }
    })

    // Records are joined unless onlyGroup is given without expand.
    val needToAddRecords = params.get("onlyGroup").isEmpty || params.get("expand").isDefined
    if (needToAddRecords) {
      val j = for {
        (c, s) <- (groupQuery joinFull (recordsQuery)).on(_.id === _.auditGroupId)
      } yield (c, s)
      // The full join also yields records whose group fell outside the filtered, limited group
      // set; dropping rows with no group removes them, while groups with no records still arrive
      // with None.
      DB.db.db.run(j.filterNot(g => g._1.isEmpty).result).map(e => asAuditGroupSummary(e))
    } else {
      // The join matches only Failed records, so r.isDefined marks groups with a failure, and
      // distinct folds a group with several failures into one row.
      val q = for {
        (g, r) <- groupQuery.joinLeft(auditGroupRecords).on((g, r) => g.id === r.auditGroupId && r.status === "Failed")
      } yield (g, r.map(_.id).isDefined)

      DB.db.db.run(q.result).map(f => {
        f.distinct.map(v => AuditGroupSummary(v._1.id, v._1.publicId, v._1.requestId, v._1.startDate, v._1.endDate, v._1.actionName,
          v._1.status, v._1.userName, v._1.tenantName, v._1.workingEnvironmentName, v._1.actionParameters, Seq[AuditGroupSummaryRecord](), v._1.errorMessage, v._1.version,
          v._1.parentId, v._2))
      })
    }

  }
  
  def asAuditGroupSummary(data: Seq[(Option[AuditGroup], Option[AuditGroupRecord])]): Seq[AuditGroupSummary] = {
    var retData = Map[Int, AuditGroupSummary]()
    var order = Vector[Int]()

    data.foreach(e => {
      e._1 match {
        // First make sure we have the group created
        case Some(group) =>
          if (!retData.contains(group.id)) order = order :+ group.id
          val gr = retData.getOrElse(group.id, AuditGroupSummary(group.id, group.publicId, group.requestId, group.startDate,
            group.endDate, group.actionName, group.status, group.userName, group.tenantName, group.workingEnvironmentName,
            group.actionParameters, Seq[AuditGroupSummaryRecord](), group.errorMessage, group.version, group.parentId))
          
          // The group is stored even when the row has no record, so groups without records still
          // appear.
          retData = retData.updated(group.id, gr)
          
          // Now add the record to the group
          e._2 match {
            case Some(record) =>
              val record1 = AuditGroupSummaryRecord(record.publicId, record.date, record.actionName, record.status, record.actionParameters, record.errorMessage, 1)
              // Prepending leaves the order mixed until removeDuplicateRecords sorts by date.
              val records = gr.records.+:(record1)
              retData = retData.updated(group.id, gr.copy(records = records))
            case None =>
          }
        case None =>
      }
    })

    def similarToLastGroup(groups: Seq[Seq[AuditGroupSummaryRecord]], record: AuditGroupSummaryRecord): Boolean = {
      // Compares against the last record of the latest run; with no runs yet the answer is false,
      // which starts a new run.
      groups.lastOption.map(_.last).fold(false)(fromGroup => {
        fromGroup.actionName == record.actionName &&
        fromGroup.status == record.status &&
        fromGroup.parameters == record.parameters &&
        fromGroup.errorMessage == record.errorMessage
      })
    }

    def appendToLastGroup(groups: Seq[Seq[AuditGroupSummaryRecord]], record: AuditGroupSummaryRecord): Seq[Seq[AuditGroupSummaryRecord]] = {
      groups.dropRight(1) :+ (groups.last :+ record)
    }

    def inNewGroup(groups: Seq[Seq[AuditGroupSummaryRecord]], record: AuditGroupSummaryRecord): Seq[Seq[AuditGroupSummaryRecord]] = {
      groups :+ List(record)
    }

    // Collapses consecutive identical records (newest first) into one record carrying the repeat count
    def removeDuplicateRecords(records: Seq[AuditGroupSummaryRecord]) = {
      // Example, sorted newest first: A at 10:03, A at 10:02, B at 10:01 become runs [A,A] and
      // [B].
      val groups = records
        .sortWith((newer, older) => newer.date.compareTo(older.date) > 0)
        .foldLeft(Seq.empty[Seq[AuditGroupSummaryRecord]])((groups, record) => {
          similarToLastGroup(groups, record) match {
            case true => appendToLastGroup(groups, record)
            case false => inNewGroup(groups, record)
          }
        })

      groups.map(v => {
        // The last item of a run is its oldest, so [A 10:03, A 10:02] yields A dated 10:02 with
        // count 2.
        val last = v.last
        last.copy(count = v.size)
      })
    }

    order.map(k => {
        val v = retData(k)
        // containsFailedRecords is read from the records before collapsing; the output order follows the order
        // in which groups first appear in the rows.
        v.copy(records = removeDuplicateRecords(v.records), containsFailedRecords = v.records.exists(_.status == "Failed"))
    }).toSeq
  }
}
