/*
 * Routes metadata requests to one child metadata actor and refreshes two caches on demand. Version
 * queries and metadata updates become the child's own messages and are sent with a tell, so this
 * actor never waits for replies.
 */
package com.soltevo.oncloud.update

import akka.actor.{Props, ActorRef, OccmActor}
import com.soltevo.oncloud.common.{RequestContext, OccmActorMessage}
import com.soltevo.oncloud.config.ConfigClient
import com.soltevo.oncloud.facade.{AuditGroupFacadeImpl, AuditGroupFacade}
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.metadata.VsaMetadataFinder
import com.soltevo.oncloud.update.MetadataType.MetaTypeVal
import com.soltevo.oncloud.update.metadataActors.{BaseMetadataActor, OntapImageMetadataActor}
import com.soltevo.oncloud.update.metadataActors.BaseMetadataActor.{UpdateMetaData, GetMetadata}

import scala.concurrent.{Future, ExecutionContextExecutor}

object CloudOntapUpdateMetadataActor {

  val CLOUD_ONTAP_METADATA_UPDATE_SERVICE = "CloudOntapMetadataUpdateService"

  def props() : Props = Props(new CloudOntapUpdateMetadataActor())
  case class RefreshCacheWithAudit(requestContext: RequestContext) extends OccmActorMessage
  case class UpdateMetadata(requestContext: RequestContext, mType: MetaTypeVal, metadata: Map[String, Seq[(OntapUpdateImageMetadata, String)]]) extends OccmActorMessage
  case class AvailableVersions(requestContext: RequestContext, versionPrefix: String) extends OccmActorMessage

}

class CloudOntapUpdateMetadataActor extends OccmActor with Loggable {

  import CloudOntapUpdateMetadataActor._

  /**
   * The system dispatcher; refresh needs it implicitly to chain its futures.
   */
  implicit val ec: ExecutionContextExecutor = context.system.dispatcher

  /**
   * Created once per instance under a fixed name; a second actorOf with that name in this context
   * would fail.
   */
  val cloudOntapImageActor: ActorRef = context.actorOf(OntapImageMetadataActor.props(), OntapImageMetadataActor.ACTOR_NAME)
  val ontapUpdateS3Operations = new CloudOntapUpdateS3Operations {
    implicit val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl
  }

  val vsaMetadataFinder = new VsaMetadataFinder.ConcreteVsaMetadataFinder
  val configClient = new ConfigClient

  def refresh(): Future[Unit] = {

    // flatMap chains the calls, so the finder cache updates only after the config cache future
    // succeeds; a failure skips it and fails the result.
    for {
      _ <- configClient.updateCache
      _ <- vsaMetadataFinder.updateCache()
    } yield ()

  }

  override def receive: Receive = {
    case RefreshCacheWithAudit(requestContext) =>
      execute(requestContext, refresh, "Update Cloud Ontap Metadata")

    case AvailableVersions(requestContext, versionPrefix) => {
      // sender() is captured while handling this message and passed on, so the child can answer
      // the original asker directly.
      val replyTo = sender()
      cloudOntapImageActor ! GetMetadata(requestContext, Some(replyTo), versionPrefix)
    }

    case UpdateMetadata(requestContext, mType, metadata) => {
      // mType is only logged; the child gets just the context and metadata map.
      val message = UpdateMetaData(requestContext, metadata)
      logger.info(s"Got UpdateMetadata for type $mType")
      cloudOntapImageActor ! message
    }

    // Any other message is silently ignored
    case _ =>
  }

}
