/*
 * Declares the REST contract for a mediator service as a JAX-RS-annotated trait, from which
 * ClientFactory builds an asynchronous client in which every call returns a Future. Each call
 * takes a MediatorConnectionInfo naming the mediator's ip. Request and response shapes live in
 * Messages, and the version state is read from JSON into a Scala Enumeration through Jackson.
 * Numeric status codes map to readable text. When caching is on, the eviction table makes update
 * and upgrade calls clear the cached version result, so a later version query is fetched again.
 */
package com.soltevo.oncloud.simplicator.client.mediator

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.simplicator.client.mediator.MediatorVersionStateType.state
import com.soltevo.oncloud.simplicator.audit.{ AuditableMessage, OnCompletionHook }
import com.soltevo.oncloud.simplicator.auto.ClientFactory
import com.soltevo.oncloud.simplicator.client.mediator.Messages._
import com.soltevo.oncloud.simplicator.common.ProxyServerSettings

import com.fasterxml.jackson.module.scala.JsonScalaEnumeration

import scala.collection.Seq
import scala.concurrent.{ ExecutionContext, Future }
import javax.ws.rs._
import java.io._

trait MediatorProtocol {

  @PUT
  @Path("/mediator/create-iscsi-target")
  def createIscsiTarget(info: MediatorConnectionInfo, req: CreateIscsiTargetRequest): Future[CreateIscsiTargetResponse]

  @GET
  @Path("/mediator/version-info")
  def describeMediatorVersion(info: MediatorConnectionInfo): Future[VersionInfo]

  @GET
  @Path("/mediator/logs")
  def describeMediatorLogs(info: MediatorConnectionInfo): Future[File]

  @GET
  @Path("/mediator/status")
  def describeMediatorStatus(info: MediatorConnectionInfo): Future[MediatorStatusInfo]

  @POST
  @Path("/mediator/update")
  def updateMediatorVersion(info: MediatorConnectionInfo, req: UpdateMediatorVersionRequest): Future[String]

  @POST
  @Path("/mediator/upgrade")
  def upgradeMediatorVersion(info: MediatorConnectionInfo, req: UpdateMediatorVersionRequest): Future[String]

  @GET
  @Path("/mediator/backup")
  def describeMediatorConfiguration(info: MediatorConnectionInfo): Future[String]
}

object MediatorProtocol {
  /**
   * All parameters are implicit, so callers only need them in scope; the client always uses the
   * default proxy settings and passes the cache flag and completion hook through unchanged.
   */
  def apply(implicit actorSystem: ActorSystem, ec: ExecutionContext, onCompletionHook: OnCompletionHook, cacheEnabled: Boolean, oc: OccmContext) =
    ClientFactory.client[MediatorProtocol](onCompletionHook, cacheEnabled, ProxyServerSettings.defaultProxy)

  /**
   * Keys and values are "Trait.method" strings, so renaming a protocol method without changing
   * these entries stops its eviction.
   */
  val evictionEntries = Seq[(String, Seq[String])](
    // method => (caches to be evicted)
    ("MediatorProtocol.updateMediatorVersion", List("MediatorProtocol.describeMediatorVersion")),
    ("MediatorProtocol.upgradeMediatorVersion", List("MediatorProtocol.describeMediatorVersion"))
  )
}

object Messages {
  case class MediatorConnectionInfo(ip: String)
  trait MediatorMessage extends AuditableMessage

  case class CreateIscsiTargetRequest(targetName: String) extends MediatorMessage
  case class CreateIscsiTargetResponse(iqn: String)

  /**
   * The annotation lets Jackson turn the JSON string in state into the matching enumeration value;
   * a string with no matching name cannot be deserialized.
   */
  case class VersionInfo(
    version: String,
    description: String,
    @JsonScalaEnumeration(classOf[MediatorVersionStateType.MediatorVersionStateTypeType]) state: state) extends MediatorMessage

  case class MediatorStatusInfo(code: Int, message: String)

  case class UpdateMediatorVersionRequest(metadataFilePath: String) extends MediatorMessage
}

object MediatorVersionStateType extends Enumeration {
  type state = Value
  /**
   * Each value's name is taken from its val name, so these identifiers are the exact strings
   * expected in JSON, and renaming one changes what is accepted.
   */
  val update_in_progress, release_mismatch, not_found, update_meta_url_not_set, repository_error, waiting_reboot, waiting_service_restart, install_failed, downloaded, update_available, up_to_date, undefined = Value

  class MediatorVersionStateTypeType extends com.fasterxml.jackson.core.`type`.TypeReference[MediatorVersionStateType.type]
}

object MediatorStatusCode {
  val NO_STATUS = -1
  val SYSTEM_UP = 0
  val ISCSI_SERVICE_DOWN = 1
  val NO_AWS_CONNECTION = 2
  val UNAUTHORIZED_FOR_ROUTING_OPERATIONS = 3
  val OTHER = 4
}

object MediatorStatusMessages {
  import MediatorStatusCode._

  /**
   * Only codes 1 to 4 have text; any other code, including NO_STATUS and SYSTEM_UP, throws a
   * MatchError, so callers must handle those before calling.
   */
  def message(statusCode: Int): String = statusCode match {
    case ISCSI_SERVICE_DOWN => "Mediator's ISCSI service is down"
    case NO_AWS_CONNECTION => "Mediator is unable to connect to AWS"
    case UNAUTHORIZED_FOR_ROUTING_OPERATIONS => "Mediator is not authorized to perform required routing operations"
    case OTHER => "Unknown mediator error"
  }
}
