/*
 * A metadata actor for ONTAP update images that downloads nothing and stores nothing. Updates are
 * ignored, a per-version request answers with whatever getData already holds, and bulk download
 * and raw conversion yield empty collections. The companion builds the actor's Props and the name
 * it is registered under.
 */
package com.soltevo.oncloud.update.metadataActors

import akka.actor.Props
import com.soltevo.oncloud.update.OntapUpdateImageMetadata
import com.soltevo.oncloud.update.metadataActors.BaseMetadataActor.UpdateLocalMetadata

import scala.concurrent.Future

object OntapImageMetadataActor {
  def props(): Props = Props(new OntapImageMetadataActor)

  val ACTOR_NAME = "CloudOntapImageMetadata"
}

/**
  * An empty implementation of the image metadata actor
  */
class OntapImageMetadataActor extends BaseMetadataActor[Seq[OntapUpdateImageMetadata], Map[String, Seq[OntapUpdateImageMetadata]]] {
  override def update(msg: UpdateLocalMetadata[Seq[OntapUpdateImageMetadata]]): Unit = {
  }

  override def downloadIfNotExists(version: String, force: Boolean = false): Future[ReplyToActor] = {
    val d = getData(version)
    // Reply with whatever is held locally, reported as already existing
    Future.successful(new ReplyToActor(d, true))
  }

  override def downloadAllData(): Future[Map[String, Seq[OntapUpdateImageMetadata]]] = Future.successful(Map())

  /**
   * The version string is used unchanged as the file name, so version "9.8" maps to file "9.8".
   */
  override def fileName(version: String): String = version

  override def convertToRawData(data: Map[String, Seq[OntapUpdateImageMetadata]]): Seq[Seq[OntapUpdateImageMetadata]] = Seq()
}
