/*
 * Caches metadata in memory as a map from version to a parsed value, and fetches missing entries
 * from the S3 metadata bucket on demand. A GetMetadata request runs downloadIfNotExists, sends the
 * resulting Option to the requester, and, only after a fresh download, posts UpdateLocalMetadata
 * to itself. Refresh and GetAllMetadata download every version and post UpdateMetaData to replace
 * the whole map. Future callbacks send messages to self rather than assigning dataHolder, so every
 * change to the map happens inside receive.
 */
package com.soltevo.oncloud.update.metadataActors

import akka.actor.{ActorRef, OccmActor}
import com.soltevo.oncloud.common._
import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl}
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.metadata.InvalidMetadataException
import com.soltevo.oncloud.modules.operations.aws.AwsModule
import com.soltevo.oncloud.simplicator.client.aws.Messages.S3ObjectInfo
import com.soltevo.oncloud.update.CloudOntapUpdateS3Operations
import com.soltevo.oncloud.update.metadataActors.BaseMetadataActor.{GetAllMetadata, GetMetadata, Refresh, UpdateLocalMetadata, UpdateMetaData}

import scala.async.Async.{async, await}
import scala.collection.immutable.Map
import scala.concurrent.{ExecutionContext, Future}
import scala.reflect.ClassTag

/**
  * Base class for all metadata actors. Provides core features such as downloading data
  * from S3, and keeping the data in memory.
  *
  */
abstract class BaseMetadataActor[T, U <: Map[String, T]](implicit t: ClassTag[T]) extends OccmActor with Loggable {

    // all metadata actors store data in a map where the key is the version and the value is metadata as T
    type DataContainer = Map[String, T]

    /**
     * Dispatcher used as the implicit context for every Future callback in this actor.
     */
    implicit val ec = context.system.dispatcher

    /**
     * Reassigned only by update and replace, which receive calls; downloads reach it only through
     * messages to self.
     */
    var dataHolder: DataContainer = Map()

    /**
     * Because this is a def, every access builds a new operations object with a fresh
     * AuditGroupFacadeImpl and AwsModule. filterFiles, for example, builds two of them on one
     * line.
     */
    def ontapUpdateS3Operations = new CloudOntapUpdateS3Operations {
        implicit val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl

        override lazy val awsModule: AwsModule = AwsModule()(actorSystem)
    }

    /**
      * enables a future reply to be sent to the requesting actor
      */
    implicit def FutureOfReplyTo(future: Future[ReplyToActor]): FutureReplyToActor = new FutureReplyToActor(future)

    class FutureReplyToActor(f: Future[ReplyToActor]) {
        def replyTo(replie: Option[ActorRef])(implicit ec: ExecutionContext): Future[UpdateActorWithData[T]] = f.map(_.replyTo(replie))
    }

    /**
     * dataExisted true means the value came from the cache, or is the fallback after a failed
     * download, so it must not be written back.
     */
    class ReplyToActor(data: Option[T], dataExisted: Boolean) {

        def replyTo(replie: Option[ActorRef]): UpdateActorWithData[T] = {
            replie.foreach(actor => {
                // The requester receives the Option itself, so a miss with no cached fallback
                // arrives as None.
                actor ! data
            })
            new UpdateActorWithData(data, dataExisted)
        }
    }

    class UpdateActorWithData[K](data: Option[K], dataExisted: Boolean) {

        /**
         * Posts a cache write only for freshly downloaded data; cached values and None payloads
         * post nothing.
         */
        def updateIfNeeded(context: RequestContext, version: String): Unit = {
            if (!dataExisted)
                data.foreach(data => self ! UpdateLocalMetadata(context, data, version))
        }

    }

    /**
     * The same infix chaining as FutureOfReplyTo, for replies whose payload is not T, such as the
     * Seq[T] from downloadAllIfEmpty.
     */
    implicit def FutureOfReplyToAsOtherData(future: Future[ReplyToActorAsOtherData[_]]): FutureReplyToActorAsOtherData = new FutureReplyToActorAsOtherData(future)

    class FutureReplyToActorAsOtherData(f: Future[ReplyToActorAsOtherData[_]]) {
        def replyTo(replie: Option[ActorRef])(implicit ec: ExecutionContext): Future[UpdateActorWithData[_]] = f.map(_.replyTo(replie))
    }

    class ReplyToActorAsOtherData[K](data: Option[K], dataExisted: Boolean) {

        def replyTo(replie: Option[ActorRef]): UpdateActorWithData[K] = {
            replie.foreach(actor => {
                actor ! data
            })
            new UpdateActorWithData(data, dataExisted)
        }
    }

    /**
     * Lets updateIfNeeded be chained directly on the Future returned by replyTo.
     */
    implicit def FutureOfUpdate(future: Future[UpdateActorWithData[_]]): FutureUpdateActorWithData = new FutureUpdateActorWithData(future)

    class FutureUpdateActorWithData(f: Future[UpdateActorWithData[_]]) {
        def updateIfNeeded(context: RequestContext, version: String)(implicit ec: ExecutionContext): Future[Unit] = f.map(_.updateIfNeeded(context, version))
    }

    def update(msg: UpdateLocalMetadata[T]): Unit = {
        // Adds or overwrites the single entry for msg.version and leaves the other versions
        // untouched.
        dataHolder = dataHolder updated(msg.version, msg.data)
    }

    def replace(msg: UpdateMetaData[U]): Unit = {
        // Replaces the whole map, so any version that is not in msg.data is dropped.
        dataHolder = msg.data
    }

    def getData(version: String): Option[T] = dataHolder.get(version)

    def hasData: Boolean = dataHolder.nonEmpty

    /**
      * Generate the file name based on provided version number
      *
      * @param version version identifier (global or cloud provider version)
      * @return file name for metadata
      */
    def fileName(version: String): String

    /**
      * Returns all data managed by this metadata actor. Actual implementation will download
      * metadata from S3 and convert it into T.
      *
      * @return all data managed by this metadata actor in a map with version as the key
      */
    def downloadAllData(): Future[DataContainer]

    /**
     * The order follows the map's iteration order, not version order.
     */
    def convertToRawData(data: DataContainer): Seq[T] = data.values.toSeq

    def getAsRawData: Seq[T] = convertToRawData(dataHolder)

    /**
      * Based on provided file name, download metadata from this file. The actual implementation
      * will specify the type in parsing the data.
      *
      * @param fileName file name on S3
      * @return instance of metadata
      */
    def fetchFileFromAWS(fileName: String)(implicit t: ClassTag[T], ec: ExecutionContext): Future[T] = {
        logger.info(s"downloading $fileName")
        // Parses the JSON file into T using the ClassTag.
        ontapUpdateS3Operations.awsModule.vsaMetadataReader.vsaMetadataFinder.fromJson[T](fileName)
    }

    def refresh(): Future[DataContainer] = {
        logger.info("Refreshing data")
        val dataF = downloadAllData()
        dataF.map(data => {
            // The map is replaced only later, when receive handles this message, so callers must
            // use the returned data instead of reading dataHolder.
            self ! UpdateMetaData(requestContext, data)
            data
        })
    }

    def downloadContent(fileName: String): Future[String] = {
        // get a new execution context to run future operations
        implicit val ec = context.system.dispatcher
        ontapUpdateS3Operations.awsModule.vsaMetadataReader.vsaMetadataFinder.downloadFileContent(fileName)
    }

    def filterFiles(filter: String): Future[Seq[S3ObjectInfo]] = {
        // get a new execution context to run future operations
        implicit val ec = context.system.dispatcher
        async {
            val info = await(fetchS3ObjectInfo(ontapUpdateS3Operations.awsModule.vsaMetadataReader.vsaMetadataFinder.rootBucket, ontapUpdateS3Operations.awsModule.vsaMetadataReader.vsaMetadataFinder.s3Folder))
            // A listing failure becomes None here and then fails the future. Keys are matched by
            // substring anywhere in the key, not only by prefix.
            info.getOrElse(throw InvalidMetadataException(s"failed to filter files")).filter(o => o.key.contains(filter))
        }
    }

    def fetchS3ObjectInfo(name: String, folder: String): Future[Option[Seq[S3ObjectInfo]]] = {
        implicit val ec = context.system.dispatcher
        async {
            Some(await(ontapUpdateS3Operations.awsModule.fetchS3ObjectInfo(name, folder)))
        }.recover {
            case _ => None
        }
    }

    def downloadIfNotExists(version: String, force: Boolean = false): Future[ReplyToActor] = {
        implicit val ec = context.system.dispatcher
        val d = getData(version)
        val filename = fileName(version)

        // Example: when v1 is cached and force is false, the reply is (Some(v1), true) with no
        // download. With force true, or on a miss, the data is fetched and replied as (Some(new),
        // false), so the cache gets updated.
        if (d.isDefined && !force) {
            logger.info(s"Data for $version was found")
            Future.successful(new ReplyToActor(d, true))
        } else {
            async {
                logger.info(s"going to download data for $version")
                val data = await(fetchFileFromAWS(filename))
                new ReplyToActor(Some(data), false)
            }.recover {
                case e: Throwable => {
                    logger.warn(s"Failed to download ontap metadata file $filename with exception $e")
                    // Falls back to the cached value, which is None on a plain miss, and marks it
                    // as existing so a failure never writes to the cache.
                    new ReplyToActor(d, true)
                }
            }
        }
    }

    def downloadAllIfEmpty(): Future[ReplyToActorAsOtherData[Seq[T]]] = {
        val current = dataHolder
        async {
            // If the map is empty, the refreshed data is used directly, because refresh's replacement
            // has not been applied yet.
            val raw = if (current.nonEmpty)
                convertToRawData(current)
            else
                convertToRawData(await(refresh()))

            // dataExisted is true because refresh has already posted the cache update.
            new ReplyToActorAsOtherData(Some(raw), true)
        }.recover {
            case e: Throwable =>
                logger.warn(s"Failed to download all metadata with exception $e")
                new ReplyToActorAsOtherData[Seq[T]](None, true)
        }
    }

    override def receive = {
        case msg: UpdateLocalMetadata[T] =>
            update(msg)
        case GetMetadata(requestContext, replie, version) =>
            // Reply first, then post the cache write if needed. Both steps run in future callbacks
            // after this handler returns.
            downloadIfNotExists(version) replyTo replie updateIfNeeded(requestContext, version)
        case GetAllMetadata(_, replie) =>
            // No updateIfNeeded here; the cache is filled through refresh's UpdateMetaData.
            downloadAllIfEmpty() replyTo replie
        case Refresh(_) =>
            // The returned future is discarded, so no reply is sent; only the map replacement
            // follows.
            refresh()
        case msg: UpdateMetaData[U] =>
            replace(msg)
    }
}

object BaseMetadataActor extends Loggable {

    /**
     * The default version key for GetMetadata when the caller names none.
     */
    val GLOBAL = "global"
    val COT_FILE_PREFIX = "cot."

    case class GetMetadata(requestContext: RequestContext, replyTo: Option[ActorRef], version: String = GLOBAL) extends OccmActorMessage

    case class GetAllMetadata(requestContext: RequestContext, replyTo: Option[ActorRef]) extends OccmActorMessage

    case class Refresh(requestContext: RequestContext) extends OccmActorMessage

    /**
     * If version is omitted, the entry is stored under the key "".
     */
    case class UpdateLocalMetadata[T](requestContext: RequestContext, data: T, version: String = "") extends OccmActorMessage

    case class UpdateMetaData[T](requestContext: RequestContext, data: T)(implicit tag: ClassTag[T]) extends OccmActorMessage

}
