/*
 * Memoizes file downloads and bucket listings as futures in one process-wide cache. The actual
 * reads go to a reader chosen when the instance is built. Each public method hands its read to get
 * as an unevaluated block, so the read runs only on a cache miss.
 */
package com.soltevo.oncloud.config.server

import java.io.File

import com.google.common.cache.{Cache, CacheBuilder}
import com.soltevo.oncloud.common.ServiceLoggable
import com.soltevo.oncloud.common.manifest._
import com.soltevo.oncloud.config.server.ConfigActorServer._
import com.soltevo.oncloud.simplicator.client.aws.Messages.ObjectInfo

import scala.concurrent.{ExecutionContext, Future}

object CachingFileReader {

  case class Callee(name: String, args: Seq[Any], folder: String, fileExtension: String)

  /**
   * Shared by every instance and keyed by operation name, arguments, folder and extension. Entries
   * expire a day after being stored and at most 5000 are kept. Storing the Future lets concurrent
   * callers share one in-flight read.
   */
  private val responseCache: Cache[Callee, Future[Any]] = CacheBuilder.newBuilder.expireAfterWrite(1, java.util.concurrent.TimeUnit.DAYS).maximumSize(5000).build()
}

class CachingFileReader(val fileExtension: String = "json", val folder: String = "occm/cot-3.0.0/") {

  import java.util.concurrent.Callable

  import CachingFileReader._

  val fileReader: FileReader with ServiceLoggable = if (ic) new LocalFileReader(fileExtension) else new S3FileReader(fileExtension, folder)

  def evictAll() = responseCache.invalidateAll()

  def downloadFileContent(name: String, generateUniqueName: Boolean = true, forceDeletion: Boolean = true)(implicit ec: ExecutionContext): Future[ConfigServiceFileData] = {
    get(fileReader.downloadFileContent(name, generateUniqueName, forceDeletion), "readFile", name)
  }

  def downloadFile(name: String, generateUniqueName: Boolean = true)(implicit ec: ExecutionContext): Future[File] = {
    get(fileReader.downloadFile(name, generateUniqueName), "downloadFile", name)
  }

  def filterBucket(filter: String)(implicit ec: ExecutionContext): Future[Seq[ObjectInfo]] = {
    // The whole folder listing is cached once, with no arguments in its key, and each filter is
    // applied afterwards to that shared listing.
    get[Seq[ObjectInfo]](fileReader.listFiles(folder), "listBucket").map(_.filter(_.name.contains(filter)))
  }

  // Returns the cached future for this call, creating it on a miss; a failed future is evicted so the next call retries
  private def get[T](method: => Future[T], name: String, args: Any*): Future[T] = {
    val callee: Callee = Callee(name, args, folder, fileExtension)
    responseCache.get(callee,
      new Callable[Future[T]] {
        private val executionContext = ConfigActorServer.ec

        // Eviction runs on the server's own context rather than on the caller's implicit one.
        override def call(): Future[T] = method.andThen { case x => if (x.isFailure) responseCache.invalidate(callee) }(executionContext)
      }
    ).asInstanceOf[Future[T]]
  }
}
