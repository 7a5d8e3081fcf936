/*
 * Memoizes the futures returned by a BaseS3FileReader's bucket listing and file downloads. All
 * instances share one cache in the companion object, so each key also holds the folder and file
 * extension.
 */
package com.soltevo.oncloud.metadata

import java.util.concurrent.{ Callable, TimeUnit }

import com.google.common.cache.CacheBuilder
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.operations.aws.credentials.AwsCognitoProvider
import com.soltevo.oncloud.simplicator.client.aws.Messages.S3ObjectInfo
import scala.concurrent.{ ExecutionContext, Future }
import CacheingS3FileReader._

class CacheingS3FileReader(val fileExtension: String = "json", val folder: String = "occm/cot/") extends Loggable {
  val fileReader: BaseS3FileReader = new BaseS3FileReader()(new AwsCognitoProvider(), folder) {
    override val fileExtension = CacheingS3FileReader.this.fileExtension
  }

  /**
   * Clears the entries of every instance, since the cache is shared.
   */
  def evictAll() {
    responseCache.invalidateAll()
  }

  def listBucket()(implicit ec: ExecutionContext): Future[Seq[S3ObjectInfo]] =
    get(fileReader.listBucket(fileReader.bucketName, folder), "listBucket")

  def readFile(name: String)(implicit ec: ExecutionContext): Future[String] =
    get(fileReader.downloadFileContent(name), "readFile", name)

  def filterBucket(filter: String)(implicit ec: ExecutionContext): Future[Seq[S3ObjectInfo]] =
    // Matches the filter as a substring of each object key in the cached listing.
    listBucket.map(x => x.filter(_.key.contains(filter)))

  // Caches the future per call; a failed future is dropped from the cache so the call can be retried
  private def get[T](method: => Future[T], name: String, args: Any*): Future[T] = {
    val callee = Callee(name, args, folder, fileExtension)
    val future = responseCache.get(callee, new Callable[Future[Any]] {
      override def call(): Future[Any] = method
    })
    // The eviction callback runs on the reader's context, not on the caller's implicit one. It
    // removes only this future, also when it fails before the cache has stored it.
    future.onComplete(x => if (x.isFailure) responseCache.asMap.remove(callee, future))(fileReader.ec)
    future.asInstanceOf[Future[T]]
  }
}

object CacheingS3FileReader {
  case class Callee(name: String, args: Seq[Any], folder: String, fileExtension: String)

  /**
   * Entries expire a day after being stored, and at most 5000 are kept; a pending future is shared
   * by every caller with the same key.
   */
  private val responseCache = CacheBuilder.newBuilder()
    .expireAfterWrite(1, TimeUnit.DAYS)
    .maximumSize(5000)
    .build[Callee, Future[Any]]()
}
