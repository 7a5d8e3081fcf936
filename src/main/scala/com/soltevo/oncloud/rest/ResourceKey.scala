/*
 * Builds keys naming the resources a REST request touches, from the request URI, path parameters
 * and body, and decides whether two such keys clash. ResourceKey.apply sends any path containing
 * "replication" to extractReplicationResourceKey; every other path gets a
 * WorkingEnvironmentResourceKey, where explicit arguments win and body values fill the gaps. Each
 * key prints as colon-bounded segments, and conflictsWith compares those strings by containment,
 * plus checks for the same replication pair or the same single action.
 */
package com.soltevo.oncloud.rest

import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.rest.volume.model.VolumeIdentifier
import javax.ws.rs.container.ContainerRequestContext
import org.joda.time.DateTime

import scala.util.{Success, Try}

case class SingleActionTask(actionName: String)

object ResourceKey extends ResourceKeyExtractor {

  def apply(actionName: String,
            ctx: ContainerRequestContext,
            weIdOption: Option[String],
            volIdOption: Option[VolumeIdentifier],
            singleActionTask: Option[SingleActionTask]): ResourceKey = {
    // This is a plain substring test, so a replication key is built for any such path, and
    // weIdOption, volIdOption and singleActionTask are ignored there.
    if (ctx.getUriInfo.getRequestUri.getPath.contains("replication")) {
      extractReplicationResourceKey(ctx)
    } else {
      val weIdO = weIdOption orElse extractNewWorkingEnvironmentNameFromEntity(ctx)
      val aggregateNameO = extractAggregateName(ctx)
      val volIdO = volIdOption orElse extractVolumeIdentifierFromEntity(ctx)
      // The volume segment prefers the identifier's name and falls back to a prefixed
      // managed-volume name; svm comes only from the identifier.
      val volNameO = volIdO.map(_.name) orElse extractNewManagedVolumeNameFromEntity(ctx)
      WorkingEnvironmentResourceKey(weId = weIdO, aggregate = aggregateNameO, svm =  volIdO.map(_.svmName), volume = volNameO, singleActionTask = singleActionTask)
    }
  }

}
case class SystemResourceKey() extends ResourceKey {
  /**
   * An empty string is contained in every key string, so this key conflicts with every other key.
   * It is not isEmpty, because that test looks for "::".
   */
  override def toString: String = ""
}
case class WorkingEnvironmentResourceKey(weId: Option[String] = None, aggregate: Option[String] = None, svm: Option[String] = None, volume: Option[String] = None, singleActionTask: Option[SingleActionTask] = None) extends ResourceKey {
  /**
   * For example, weId "we1" and volume "v1" give ":we1:v1:". With every field None the result is
   * "::".
   */
  override def toString: String = s":${Seq(weId, aggregate, svm, volume).flatten.mkString(":")}:"

  override def conflictsWith(resourceKey: ResourceKey): Boolean = {
    super.conflictsWith(resourceKey) || {
      // For any other key type the cast throws and yields None, so the check below falls back to
      // false.
      val destKey = Try {
        resourceKey.asInstanceOf[WorkingEnvironmentResourceKey]
      } match {
        case Success(key) => Some(key)
        case _ => None
      }
      // Two keys with the same weId (both None counts as equal) and the same defined single action
      // conflict even when aggregate, svm and volume differ.
      destKey.map(k => k.weId == this.weId && k.singleActionTask.isDefined && this.singleActionTask.isDefined &&
        k.singleActionTask == this.singleActionTask).fold(false)(identity)
    }
  }
}
case class ReplicationResourceKey(weId: Option[String] = None, aggregate: Option[String] = None, svm: Option[String] = None, volume: Option[String] = None,
                                  dstWeId: Option[String] = None, dstAggregate: Option[String] = None, dstSvm: Option[String] = None, dstVolume: Option[String] = None) extends ResourceKey {
  override def toString: String = s":${Seq(weId, aggregate, svm, volume, dstWeId, dstAggregate, dstSvm, dstVolume).flatten.mkString(":")}:"
}
case class DownloadFileResourceKey(fileName: String) extends ResourceKey {
  override def toString: String = s":$fileName:"
}

trait ResourceKey extends Loggable {
  def isEmpty: Boolean = {
    // True only when no segment was added, as with a WorkingEnvironmentResourceKey or
    // ReplicationResourceKey whose fields are all None.
    toString == "::"
  }

  def conflictsWith(resourceKey: ResourceKey): Boolean = {
    val sourceKey = this.toString
    val comparedKey = resourceKey.toString

    val isSameReplication = (this, resourceKey) match {
      // All four ids must be present. If any is None the yield never runs and the result is false.
      case (sourceReplicationKey: ReplicationResourceKey, comparedReplicationKey: ReplicationResourceKey) => (for {
        srcWe <- sourceReplicationKey.weId
        dstWe <- sourceReplicationKey.dstWeId
        otherSrc <- comparedReplicationKey.weId
        otherDest <- comparedReplicationKey.dstWeId
      } yield {
        srcWe == otherSrc && dstWe == otherDest
      }) getOrElse false
      case _ => false
    }
    logger.info(s"sourceKey: $sourceKey")
    logger.info(s"comparedKey: $comparedKey")
    logger.info(s"isSameReplication: $isSameReplication")

    // For example, ":we1:" is inside ":we1:aggr1:", so the two conflict. The bounding colons keep
    // ":we1:" from matching ":we10:".
    sourceKey.contains(comparedKey) || comparedKey.contains(sourceKey) || isSameReplication
  }
}

trait ResourceKeyExtractor extends Extractor with Loggable {

  val AGGREGATE_NAME = "aggregateName"
  val TARGET_AGGREGATE_NAME = "targetAggregateName"

  def extractNewWorkingEnvironmentNameFromEntity(ctx: ContainerRequestContext): Option[String] = {
    if (ctx.getUriInfo.getRequestUri.getPath.contains("working-environments")) {
      // The millisecond suffix makes keys from separate create calls differ unless they run in the
      // same millisecond.
      extractFromEntity(entityFromCtx(ctx),"name").map(name => s"we-$name-${DateTime.now().getMillis}")
    } else if (ctx.getUriInfo.getRequestUri.getPath.contains("recover")) {
      extractFromEntity(entityFromCtx(ctx), "publicId")
    } else {
      None
    }
  }

  def extractAggregateName(ctx: ContainerRequestContext): Option[String] = {
    val entity = entityFromCtx(ctx)

    // Lookup order: the path parameter, then aggregateName in the body, then targetAggregateName,
    // then the body's name, which is used only on aggregates paths.
    extractFromMultivaluedMap(ctx.getUriInfo.getPathParameters, AGGREGATE_NAME) orElse
      extractFromEntity(entity, AGGREGATE_NAME) orElse extractFromEntity(entity, TARGET_AGGREGATE_NAME) orElse {
      if (ctx.getUriInfo.getRequestUri.getPath.contains("aggregates")) {
        extractFromEntity(entity, "name")
      } else None
    }
  }

  def extractVolumeIdentifierFromEntity(ctx: ContainerRequestContext): Option[VolumeIdentifier] = {
    if (ctx.getUriInfo.getRequestUri.getPath.contains("volumes")) {
      val entity = entityFromCtx(ctx)

      // Both name and svmName must be found; if either is missing the result is None.
      for {
        volume <- extractFromEntity(entity, "name")
        theSvmName <- extractFromEntity(entity,"svmName")
      } yield new VolumeIdentifier {
        override val svmName: String = theSvmName
        override val name: String = volume
      }
    } else None
  }

  def extractNewManagedVolumeNameFromEntity(ctx: ContainerRequestContext): Option[String] = {
    if (ctx.getUriInfo.getRequestUri.getPath.contains("managed/aws/vsa/volumes")) {
      // The prefix keeps a new managed volume's name from matching a working-environment segment
      // that has the same text.
      extractFromEntity(entityFromCtx(ctx),"name").map(name => s"mngVol-$name")
    } else {
      None
    }
  }

  def extractReplicationResourceKey(ctx: ContainerRequestContext): ReplicationResourceKey = {
    val entity = entityFromCtx(ctx)
    val pathParams = ctx.getUriInfo.getPathParameters
    val sourceWeId = extractFromEntity(entity, "sourceWorkingEnvironmentId")
    val sourceSvmName = extractFromEntity(entity, "sourceSvmName")
    val sourceVolumeName = extractFromEntity(entity, "sourceVolumeName")

    val destWeId = extractFromEntity(entity, "destinationWorkingEnvironmentId") orElse extractFromMultivaluedMap(pathParams, "destinationWorkingEnvironmentId")
    val destAggregateName = extractFromEntity(entity, "destinationAggregateName")
    val destSvmName = extractFromEntity(entity, "destinationSvmName") orElse extractFromMultivaluedMap(pathParams, "destinationSvmName")
    val destVolumeName = extractFromEntity(entity, "destinationVolumeName") orElse extractFromMultivaluedMap(pathParams, "destinationVolumeName")

    // The source aggregate is never set, so the string of this key has no segment for it.
    ReplicationResourceKey(
      weId = sourceWeId,
      svm = sourceSvmName,
      volume = sourceVolumeName,
      dstWeId = destWeId,
      dstAggregate = destAggregateName,
      dstSvm = destSvmName,
      dstVolume = destVolumeName)
  }

}
