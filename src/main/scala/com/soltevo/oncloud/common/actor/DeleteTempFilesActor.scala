/*
 * Actor that, on a DeleteTempFiles message, reads the configured count of temp files to keep and
 * passes it to keepSpecificNumOfFiles for the temp directory.
 */
package com.soltevo.oncloud.common.actor

import akka.actor.{OccmActor, Props}
import com.soltevo.oncloud.common.OccmActorMessage
import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.simplicator.common.utils.FileUtils.keepSpecificNumOfFiles
import com.soltevo.oncloud.config.OCCMContextImplicit._

object DeleteTempFilesActor {

  val DELETE_TEMP_FILES_SERVICE = "DeleteTempFilesService"

  def props() = Props(new DeleteTempFilesActor)

  case class DeleteTempFiles(requestContext: RequestContext) extends OccmActorMessage
}

class DeleteTempFilesActor extends OccmActor {
  import DeleteTempFilesActor._

  override def receive = {

    // The request context is not used, and no reply is sent to the sender.
    case DeleteTempFiles(_) =>
      implicit val as = context.system
      // The system and dispatcher serve ConfigDao and the Future map, so the file work runs
      // asynchronously after receive returns.
      implicit val ec = as.dispatcher
      (new ConfigDao(as)).getInt(ConfigPaths.TEMP_FILE_NUM_TO_KEEP).map(keepSpecificNumOfFiles(OCCMProperties.tempDirectory,_,true))
        .failed.foreach(e => as.log.error(e, "Failed to delete temp files"))

    // any other message is silently ignored
    case _ =>
  }
}
