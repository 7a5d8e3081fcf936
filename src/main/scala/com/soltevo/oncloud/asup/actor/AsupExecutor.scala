/*
 * Does the ASUP work behind the actor. download streams a new ASUP file to the async response.
 * send uploads one to the configured url unless the instance runs in the AWS IC cloud. Both build
 * the file in a fresh temp directory and remove it with andThen once the transfer Future
 * completes, whether it succeeded or failed.
 */
package com.soltevo.oncloud.asup.actor

import com.soltevo.oncloud.asup.AsupUtility
import com.soltevo.oncloud.common.utils.SupportServicesConfig
import com.soltevo.oncloud.common.{BaseClient, RequestContext}
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.modules.operations.aws.AwsActorClient
import com.soltevo.oncloud.modules.support.utils.FileDownloader
import com.soltevo.oncloud.simplicator.common.utils.FileUtils
import javax.ws.rs.container.AsyncResponse

import scala.concurrent.Future

class AsupExecutor extends AwsActorClient with BaseClient {

  lazy val asupUtility = new AsupUtility
  lazy val supportServicesConfig = new SupportServicesConfig(awsClient())

  def download(ar: AsyncResponse, requestContext: RequestContext) = {
    logger.info("Downloading ASUP file")
    val tmpDir = FileUtils.createTempDir()
    // A download is always treated as user triggered.
    val userTriggered = true
    FileDownloader.download(asupUtility.asupFile(tmpDir, userTriggered), "OnCloud-Asup-Finished", ar, requestContext).andThen {
      case _ => FileUtils.recursiveDelete(tmpDir)
    }
  }

  def send(requestContext: RequestContext, triggeredByUser: Boolean): Future[Any] = {
    def sendAsup(requestContext: RequestContext, triggeredByUser: Boolean): FResult = {
      for {
        asupConfig <- asupUtility.load()
        _ = logger.info(s"Sending ASUP to ${asupConfig.url} with ${requestContext.requestId} - ${if (triggeredByUser) "user triggered" else "scheduled"}")
        tmpDir = FileUtils.createTempDir()
        file <- asupUtility.asupFile(tmpDir, triggeredByUser).andThen {
          case scala.util.Failure(_) => FileUtils.recursiveDelete(tmpDir)
        }
        // andThen deletes tmpDir but keeps the send's own outcome, so a failed upload still fails
        // the for-comprehension.
        _ <- asupUtility.send(asupConfig.url, file, triggeredByUser).andThen {
          case _ => FileUtils.recursiveDelete(tmpDir)
        }
      } yield Success()
    }

    // When runningInIcCloud is true the result is still Success(), so a caller cannot tell a
    // skipped send from a completed one.
    val isOccmIcCloud = supportServicesConfig.runningInIcCloud
    for {
      inIcCloud <- isOccmIcCloud
      _ <- {
        if (inIcCloud) {
          logger.info("Sending ASUP is disabled in AWS IC cloud, skipping")
          FSuccess()
        } else {
          sendAsup(requestContext, triggeredByUser)
        }
      }
    } yield Success()
  }
}
