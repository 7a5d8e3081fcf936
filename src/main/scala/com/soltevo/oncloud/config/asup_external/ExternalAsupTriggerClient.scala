/*
 * Checks for and clears a per-system trigger object in the EXTERNAL_ASUP_TRIGGER location. The
 * reader and deleter are lazy, so neither is built until the first check or delete.
 */
package com.soltevo.oncloud.config.asup_external

import com.soltevo.oncloud.common.ServiceLoggable
import com.soltevo.oncloud.common.configuration.ConfigPaths._
import com.soltevo.oncloud.config.server.{S3FileDeleter, S3FileReader}

import scala.concurrent.{ExecutionContext, Future}

class ExternalAsupTriggerClient(systemId: String) extends ServiceLoggable {

  lazy val reader: S3FileReader = new S3FileReader("obj", "", EXTERNAL_ASUP_TRIGGER)
  lazy val deleter: S3FileDeleter = new S3FileDeleter("obj", "", EXTERNAL_ASUP_TRIGGER)

  // A trigger exists when an object named after this system is present
  def isTriggered(implicit ec: ExecutionContext): Future[Boolean] = {
    // An empty prefix lists every entry; for systemId "abc", only an entry named "abc.obj" counts
    // as a trigger.
    reader.listFiles("").map(_.exists(_.name == s"$systemId.obj"))
  }

  /**
   * The key is passed through as given and is not derived from systemId.
   */
  def deleteTrigger(key: String)(implicit ec: ExecutionContext): Future[String] = deleter.deleteFile(key)

}
