/*
 * Fetches lists of S3 object info for keys of the form "<name>-<folder>" through the AWS module,
 * and collects them into a map from each key to its list.
 */
package com.soltevo.oncloud.update.metadataActors

import akka.actor.Props
import com.soltevo.oncloud.simplicator.client.aws.Messages.S3ObjectInfo
import scala.async.Async._
import scala.concurrent.{ExecutionContext, Future}
import scala.reflect.ClassTag

class S3ObjectInfoActor extends BaseMetadataActor[Seq[S3ObjectInfo], Map[String, Seq[S3ObjectInfo]]] {
  override def fetchFileFromAWS(fname: String)(implicit t: ClassTag[Seq[S3ObjectInfo]], ec: ExecutionContext): Future[Seq[S3ObjectInfo]] = async {
    logger.info(s"downloading $fname")
    // The key is split back into name and folder before the fetch.
    val (name, folder) = S3ObjectInfoActor.breakInfoKey(fname)
    await(ontapUpdateS3Operations.awsModule.fetchS3ObjectInfo(name, folder))
  }

  override def downloadAllData(): Future[Map[String, Seq[S3ObjectInfo]]] = async {
    val keys = dataHolder.keys.toList
    // Future.traverse keeps results in the order of the keys, so the zip lines them up; any single
    // failed fetch fails the whole map.
    val data = await(Future.traverse(keys)(fetchFileFromAWS(_)))
    keys.zip(data).toMap
  }

  override def fileName(version: String): String = version
}

object S3ObjectInfoActor {
  val ACTOR_NAME = "CloudOntapS3ObjectInfo"

  def props(): Props = Props(new S3ObjectInfoActor())

  // Keys have the form "<name>-<folder>"
  def s3ObjectInfoKey(name: String, folder: String): String = s"$name-$folder"

  def breakInfoKey(key: String): (String, String) = {
    // Only the first two pieces are kept, so "a-b-c" gives ("a", "b"); a key with no dash throws
    // on items(1).
    val items = key.split("-")
    (items(0), items(1))
  }
}
