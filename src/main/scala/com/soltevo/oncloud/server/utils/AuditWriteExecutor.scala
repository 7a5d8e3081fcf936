/*
 * Persists audit writes to MySQL through Slick and returns each outcome as argonaut Json. Callers
 * pass a request to complete, and an implicit conversion in CompletionMagnet turns it into a
 * magnet whose apply runs the matching database action. The Int result, either a new key or a
 * count of changed rows, is then encoded by process. Group records and child groups find their
 * parent by requestId in audits, so the parent group must be written first. closeAllInProgress
 * separately marks every Received audit as Success.
 */
package com.soltevo.oncloud.server.utils

import java.util.Date

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.audit.model._
import com.soltevo.oncloud.server.db.Audit.{auditGroupRecords, audits}
import argonaut._, Argonaut._
import slick.driver.MySQLDriver.api._
import com.soltevo.oncloud.common.db.DB.db._

import scala.concurrent.{ExecutionContext, Future}
import scala.language.implicitConversions
import scala.util.Random

/**
  * Executes commands for write operations and responds with appropriate JSONs.
  *
  */
object AuditWriteExecutor {

  /**
   * The static type of the request picks the conversion at compile time; actorSystem is passed
   * along, though none of the magnets here use it.
   */
  def complete(magnet: CompletionMagnet)(implicit actorSystem: ActorSystem, ec: ExecutionContext): Future[Json] = magnet.apply()

  def closeAllInProgress(): Future[Int] = {
    // Although named selectQ, this is an update action, and it returns the number of rows changed,
    // which is zero when no audit is Received.
    val selectQ = audits
      .filter(c => c.status === AuditActionStatus.Received.toString)
      .map(_.status)
      .update(Some(AuditActionStatus.Success.toString))
    db.run(selectQ.transactionally)
  }
}

sealed trait CompletionMagnet {

  def apply()(implicit actorSystem: ActorSystem, ec: ExecutionContext): Future[Json]
}

object CompletionMagnet {

  /**
   * Every caller here passes an Int, so the result is always a Json number.
   */
  def process[T: EncodeJson](results: T) = {
    results.asJson
  }

  implicit def fromAddAuditGroupRecordRequest(request: AddAuditGroupRecordRequest): CompletionMagnet = new CompletionMagnet {

    def apply()(implicit actorSystem: ActorSystem, ec: ExecutionContext) = {
      // Because getClass on a companion object names the module class, this yields ids such as
      // "AuditGroupRecord$-aB3dE9xZ".
      def generatePublicId: String = AuditGroupRecord.getClass.getSimpleName + "-" + Random.alphanumeric.take(8).mkString

      val groupQ = audits.filter(g => g.requestId === request.requestId).map(_.id).result
      // Only the first id is used if several audits share the requestId; when none match, the
      // exception is thrown inside the DBIO, so the returned Future fails.
      val addRecordQ = groupQ.flatMap(id => id.isEmpty match {
        case true => throw new Exception(s"Audit Group for request id ${request.requestId} not found while saving record request ${request}")
        case false =>
          // The 0 id is replaced by the database-generated key, which returning yields and which
          // becomes the Json result.
          auditGroupRecords returning auditGroupRecords.map(_.id) += AuditGroupRecord(0, generatePublicId, Some(id.head), request.date, request.actionName, request.status, request.actionParameters, request.errorMessage)
      })
      db.run(addRecordQ).map(s => process(s))
    }
  }

  implicit def fromAddAuditGroupRequest(request: AddAuditGroupRequest): CompletionMagnet = new CompletionMagnet {

    def apply()(implicit actorSystem: ActorSystem, ec: ExecutionContext) = {
      def generatePublicId: String = AuditGroup.getClass.getSimpleName + "-" + Random.alphanumeric.take(8).mkString

      //query parent group id
      request.parentRequestId.fold(Future.successful(Option.empty[Int]))(parentRequestId => db.run(audits.filter(g => g.requestId === parentRequestId).result).map(_.headOption.map(_.id)))
        .map(parent => (parent, AuditGroup(0, generatePublicId, request.requestId, request.date, None, request.actionName, Some(request.status), request.userName, request.userId, request.tenantName, request.tenantId, request.workingEnvironmentName, request.workingEnvironmentId, request.actionParameters, None, request.requestUri, request.version, parent, request.methodPath)))
        .flatMap { case (_, group) =>
          // An unknown parentRequestId leaves parent as None rather than failing, and the group's
          // generated key is returned.
          db.run(audits returning audits.map(_.id) += group).map(id => process(id))
        }
    }
  }

  implicit def fromCloseAuditGroupRequest(request: CloseAuditGroupRequest): CompletionMagnet = new CompletionMagnet {

    def apply()(implicit actorSystem: ActorSystem, ec: ExecutionContext): Future[Json] = {
      val selectQ = audits.filter(_.requestId === request.requestId)
      db.run(selectQ.exists.result).flatMap(exists => {
        exists match {
          case true =>
            // The first matching row is patched with the current epoch milliseconds as end time,
            // and that patched row is then written to every row sharing the requestId.
            val query = selectQ.result.head flatMap { data =>
              selectQ.update(data.patch(Some(new Date().getTime), request.status, request.errorMessage, request.workingEnvironmentId, request.workingEnvironmentName))
            }
            db.run(query).map(n => process(n))
          // A missing group yields 0 instead of a failure, the same value an update touching no
          // rows would give.
          case false => Future.successful(Json.jNumber(0))
        }
      })
    }
  }

  implicit def fromAddAuditActionParameters(request: AddAuditActionParameters): CompletionMagnet = new CompletionMagnet {

    def apply()(implicit actorSystem: ActorSystem, ec: ExecutionContext) = {
      val selectQ = audits.filter(_.requestId === request.requestId).map(_.actionParameters)
      // This overwrites actionParameters on every row with the requestId, and the result is the
      // count of changed rows.
      val kk = selectQ.update(Some(request.parameters))
      db.run(kk).map(r => process(r))
    }
  }


}
