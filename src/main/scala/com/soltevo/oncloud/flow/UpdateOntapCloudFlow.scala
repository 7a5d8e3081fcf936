/*
 * Updates a system image by picking one of three paths from the request's update type, all ending
 * in one shared sequence on the executor. External files and local images enter that sequence
 * directly. Provider-supplied images must first pass an eligibility check and, if absent, are
 * fetched from S3 before a URL is generated for them. The shared sequence reboots with snapshots,
 * records the current image and version, applies the image, then reboots, validates, updates the
 * subscription and takes snapshots again.
 */
package com.soltevo.oncloud.flow

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.flow.executor.UpdateOntapCloudBaseExecutor
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.rest.vsa.{UpdateSystemImageRequest, UpdateSystemImageType}
import com.soltevo.oncloud.rest.vsa.UpdateSystemImageType._
import com.soltevo.oncloud.update.EligibilityResponseType._
import com.soltevo.oncloud.workingenvironment.execution.vsa.NodeOperations.HaNode

import scala.concurrent.Future

class UpdateOntapCloudFlow(executor: UpdateOntapCloudBaseExecutor,
                           request: UpdateSystemImageRequest) extends BaseClient {

  def startFlow(): Future[String] = {
    // The audit entry is written before the type name is parsed, so any requested type is audited.
    executor.updateAudit(request.updateType, request.updateParameter)
    UpdateSystemImageType.withName(request.updateType) match {
      case EXTERNAL_FILE =>
        updateOrSetFlow(executor.downloadUnpack)(request.updateParameter)

      case OCCM_PROVIDED =>
        for {
          eligibility <- executor.eligibilityChecksPayGoBYOL()
          _ <- eligibility match {
            case VALID if executor.imageExists(request.updateParameter) =>
              // The generated URL, not the image name, becomes the parameter passed to
              // downloadUnpack.
              executor.generateUrlForImage(request.updateParameter).flatMap(updateOrSetFlow(executor.downloadUnpack)(_))

            case VALID =>
              val result = for {
                _ <- executor.downloadImageFromS3(request.updateParameter)
                path <- executor.generateUrlForImage(request.updateParameter)
                _ <- updateOrSetFlow(executor.downloadUnpack)(path)
              } yield Success()
              result

            // Any result other than VALID ends the flow through the executor's failure path.
            case x =>
              executor.failWithEligibilityResponse(x.toString)
          }
        } yield Success()

      case LOCAL_IMAGE =>
        updateOrSetFlow(executor.setDefaultImage)(request.updateParameter)
    }
  }

  /**
   * The image step receives the nodes fetched once here, so every reboot and the image step act on
   * the same node list.
   */
  protected def updateOrSetFlow(downloadOrSetImage: (Seq[HaNode], String) => Future[String])
                               (updateParameterValue: String): Future[String] = {
    for {
      _ <- executor.updateExternalResources()

      nodes <- executor.getNodes

      _ <- executor.reboot(takeSnapshots = true)(nodes)

      // capture system state
      previousSystemImage <- executor.currentSystemImage
      previousOntapVersion <- executor.currentClusterVersion

      // get and set image
      _ <- downloadOrSetImage(nodes, updateParameterValue)

      _ <- executor.reboot(takeSnapshots = false)(nodes)

      _ <- executor.validateUpdateSuccess(previousSystemImage)

      newOntapVersion <- executor.currentClusterVersion

      _ <- executor.updateSubscriptionIfNeeded(previousOntapVersion, newOntapVersion)

      _ <- executor.reboot(takeSnapshots = true)(nodes)

    } yield Success()
  }

  def validateFlow: Future[UpdateSystemImageType] = {
    executor.updateValidation(request)
  }
}
