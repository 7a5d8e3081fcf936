/*
 * A client for an audit service that is found through the service registry. Writes go through the
 * POST/PUT httpCall: new groups, records, action parameters, group updates and closing groups
 * still in progress. Reads go through the GET overloads. Every request looks the service up again
 * with auditServiceFuture and then sends the call through SprayClientUtils. Writes and reads that
 * carry key-value pairs pass through retryAction, which retries only failures whose message
 * contains ErrorClosed, so any other error reaches the caller at once.
 */
package com.soltevo.oncloud.common.clients

import akka.actor.ActorSystem
import akka.pattern.after
import argonaut._
import com.soltevo.oncloud.common.audit.model._
import com.soltevo.oncloud.common.serviceregistry.RegistryDao
import com.soltevo.oncloud.common.utils.SprayClientUtils
import org.apache.log4j.LogManager

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import ArgonautShapeless._

class AuditRestClient {

  val logger = LogManager.getLogger(this.getClass)
  /**
   * Gives closeAllInProgressAuditGroup a body to encode; by default its only field is an empty
   * string.
   */
  case class DummyData(dummy: String = "")

  /**
   * This is a def, so each request and each retry resolves the audit service again instead of
   * reusing an earlier lookup.
   */
  private def auditServiceFuture(implicit as: ActorSystem, ec: ExecutionContext) = RegistryDao.discoverService("audit")(ec)

  private def withDelay[T](delay: FiniteDuration)(operation: => Future[T])(implicit actorSystem: ActorSystem, ec: ExecutionContext) = {
    after(delay, actorSystem.scheduler)(operation)
  }

  /**
   * Builds count nested closures, and each one recovers a matching failure by waiting for delay
   * and running operation again. With count 3 the operation runs at most four times: one first try
   * and three retries, 10 seconds apart for httpCall. A failure the discriminator rejects passes
   * through every recoverWith unchanged, and a count of 0 gives a single try.
   */
  private def retryAction[T](count: Int, delay: FiniteDuration) (operation: => Future[T],
                                                                 discriminator: Throwable => Boolean)
                                                                (implicit actorSystem: ActorSystem,
                                                                 ec: ExecutionContext): Future[T] = {
    // the lambda with the operation isn't referentially transparent - the operation needs to be evaluated on each retry
    var accOperation = {() => operation}
    for (i<-1 to count) {
      // Taking a copy here is needed because the closure must capture the previous chain, not the
      // var; capturing the var would make it call itself.
      val acc = accOperation
      accOperation = {() => acc().recoverWith{case x if discriminator(x) =>
        withDelay(delay) {operation}
      }}
    }
    accOperation()
  }

  /**
   * Sends entityO by POST, or by PUT when doPut is true, and returns the decoded U as a string, so
   * updateAuditGroup has to parse it back.
   */
  private def httpCall[T: EncodeJson, U: DecodeJson](clazz: Class[U], path: String, entityO: Option[T], doPut: Boolean = false)
                                      (implicit as: ActorSystem,
                                       ec: ExecutionContext): Future[String] = {
    def doCall = auditServiceFuture.flatMap(service =>
      SprayClientUtils.postOrPut(clazz, service, path, entityO, doPut, List.empty).map(_.toString)
    )

    retryAction(3, 10.seconds)(
          doCall,
          ex => Option(ex.getMessage).exists(_.contains("ErrorClosed")))
  }

  /**
   * A single GET with no retry; a failed lookup or a failed request fails the returned future
   * directly.
   */
  private def httpCall[T](clazz: Class[T], path: String)
                         (implicit as: ActorSystem, ec: ExecutionContext, ev: DecodeJson[T]): Future[T] =
    auditServiceFuture.flatMap(service =>
      SprayClientUtils.get(clazz, service, path).map(result => result)
    )

  /**
   * A GET that passes the kvp pairs on to SprayClientUtils.get and is retried in the same way as
   * the writes.
   */
  def httpCall[T](clazz: Class[T], path: String, kvp: (String, String)*)
                            (implicit as: ActorSystem, ec: ExecutionContext, ev: DecodeJson[T]): Future[T] = {
    def doCall = auditServiceFuture.flatMap(service =>
      SprayClientUtils.get(clazz, service, path, Nil, true, kvp: _*).map(result => result)
    )

    retryAction(3, 10.seconds)(
          doCall,
          ex => Option(ex.getMessage).exists(_.contains("ErrorClosed")))
  }

  def startAuditGroup(auditGroup: AddAuditGroupRequest)(implicit as: ActorSystem, ec: ExecutionContext): Future[String] =
    httpCall(classOf[Int], "audit/groups", Some(auditGroup))

  /**
   * Copies the fields of the close request into an UpdateAuditGroupRequest, so ending a group is a
   * PUT on audit/groups.
   */
  def endAuditGroup(request: CloseAuditGroupRequest)(implicit as: ActorSystem, ec: ExecutionContext) : Future[Int] =
    updateAuditGroup(UpdateAuditGroupRequest(request.requestId, request.status, request.workingEnvironmentId,
      request.workingEnvironmentName, request.actionParameters, request.errorMessage))

  def addAuditRecord(request: AddAuditGroupRecordRequest)(implicit as: ActorSystem, ec: ExecutionContext): Future[String] = {
    logger.info(s"    adding audit record ${request}")
    httpCall(classOf[Int], "audit/records", Some(request))
  }

  def addAuditGroupActionParameters(request: AddAuditActionParameters)(implicit as: ActorSystem, ec: ExecutionContext): Future[String] =
    httpCall(classOf[Int], "audit/groups/actionParameters", Some(request))

  def rawAuditGroup(requestId : String)(implicit as: ActorSystem, ec: ExecutionContext, ev: DecodeJson[AuditGroup]): Future[AuditGroup] =
    httpCall(classOf[AuditGroup], s"audit/groups/raw/$requestId")

  def auditSummary(kvp:List[(String, String)])(implicit as: ActorSystem, ec: ExecutionContext, ev: DecodeJson[Seq[AuditGroupSummary]]): Future[Seq[AuditGroupSummary]] =
    httpCall(classOf[Seq[AuditGroupSummary]],"audit", kvp:_*)

  def rawAuditRecords(groupId : Int)(implicit as: ActorSystem, ec: ExecutionContext, ev: DecodeJson[Seq[AuditGroupRecord]]): Future[Seq[AuditGroupRecord]] =
    httpCall(classOf[Seq[AuditGroupRecord]], s"audit/records/raw/$groupId")

  def closeAllInProgressAuditGroup()(implicit as: ActorSystem, ec: ExecutionContext): Future[String] =
    httpCall(classOf[Int], "audit", Some(DummyData()))

  def updateAuditGroup(request: UpdateAuditGroupRequest)(implicit as: ActorSystem, ec: ExecutionContext): Future[Int] =
    // httpCall returns the Int as text; because toInt runs inside map, a body that isn't a number
    // gives a failed future instead of a thrown exception.
    httpCall(classOf[Int], "audit/groups", Some(request), doPut = true).map(s => s.toInt)

}
