/*
 * Handles the action-required case where an aggregate needs more disks than the limit allows, by
 * moving a volume out of that aggregate to free space. isCurrentlyHandleable decides whether to
 * act now, and handle then either starts the move or records that no solution exists. The
 * noSolutionFound map is shared between these calls and is read and written only inside
 * synchronized blocks on the handler instance. A recorded aggregate is refused for up to
 * mapRetainThreshold, because stale entries are pruned at the start of each isCurrentlyHandleable
 * call.
 */
package com.soltevo.oncloud.modules.capacity

import com.soltevo.oncloud.action.{ActionsRequiredOperations, ActionsRequiredOperationsImpl}
import com.soltevo.oncloud.common.SuperCool
import com.soltevo.oncloud.common.utils.TimeUtils
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.modules.capacity.AutoVsaCapacityManager.CannotHandleException
import com.soltevo.oncloud.modules.capacity.MoreDisksNeededButDiskLimitExceededHandler.NoSolutionMapKey
import com.soltevo.oncloud.operations.volumes.VsaVolumeOperations
import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.rest.vsa.VolumeMoveRequest
import com.soltevo.oncloud.simplicator.client.zapi.Messages
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.zapi.ZapiClient

import org.joda.time.DateTime

import scala.concurrent.Future
import scala.concurrent.duration.{DurationInt, FiniteDuration}

class MoreDisksNeededButDiskLimitExceededHandler extends ActionRequiredHandler with ZapiClient {
  val MoreDisksNeededButDiskLimitExceededActionName = ActionRequired.ActionRequiredType.MoreDisksNeededButDiskLimitExceeded.toString
  val handlerName = "MoreDisksNeededButDiskLimitExceededHandler"

  val actionsRequiredOperations: ActionsRequiredOperations = new ActionsRequiredOperationsImpl
  val vsaVolumeOperations = new VsaVolumeOperations

  override def auditActionName = "Automatically Move Volume"

  /**
   * Audit parameters exist only for this handler's action type with non-null parameters; any other
   * action throws rather than returning an empty map.
   */
  override def auditParams(vsa: VsaWorkingEnvironment, ar: ActionRequired): Map[String, String] = ar match {
    case ActionRequired(MoreDisksNeededButDiskLimitExceededActionName, params, _) if params != null =>
      val aggregateName = params.aggregateName
      Map("aggregateName" -> aggregateName,
        "workingEnvironmentId" -> vsa.publicId,
        "workingEnvironmentName" -> vsa.name)
    case ActionRequired(actionType, _, _) =>
      throw new UnsupportedOperationException(s"Wrong action type: $actionType for handler $handlerName")
  }

  /**
   * Age limit for no-solution entries: with 24 hours, an entry first seen 23 hours ago is kept and
   * one seen 25 hours ago is dropped.
   */
  val mapRetainThreshold: FiniteDuration = 24.hours
  // When no solution is found for a Vsa/aggregate we keep track of the time it was detected,
  // so that later requests for that Vsa/aggregate are not handled.
  // Entries older than mapRetainThreshold are cleaned up from time to time.
  var noSolutionFound = Map[NoSolutionMapKey, DateTime]()

  /**
   * Reads the clock outside the lock, then rebuilds the map in one synchronized step, keeping only
   * entries younger than mapRetainThreshold.
   */
  protected def cleanupNoSolutionFoundMap() = {
    val now = DateTime.now()
    synchronized {
      noSolutionFound = noSolutionFound.filter { case (_, firstSeen) =>
        TimeUtils.timeBetween(firstSeen, now) < mapRetainThreshold
      }
    }
  }

  /**
    * Review-only when no volume move parameters are given.
    */
  override def isReviewOnly(ar: ActionRequired): Boolean = ar.parameters.volumeMoveParameters.isEmpty

  /**
    * @return true iff the action can be handled now: without volume move parameters, when no recent
    *         no-solution entry exists; with them, when no volume move is in progress
    */
  override def isCurrentlyHandleable(vsa: VsaWorkingEnvironment, action: ActionRequired): Future[Boolean] = action match {
    case ActionRequired(MoreDisksNeededButDiskLimitExceededActionName, params, _) if params != null =>
      val aggregateName = params.aggregateName
      val volMoveParamsO = params.volumeMoveParameters
      // remove the no-solution entries that are older than the retain threshold
      cleanupNoSolutionFoundMap()
      // Without move parameters the answer depends only on whether a recent no-solution entry
      // exists for this VSA and aggregate. With them, any such entry is cleared and the answer
      // depends on whether a volume move is already running.
      volMoveParamsO.fold {
        // only say yes if no no-solution is found
        synchronized {
          noSolutionFound.get(NoSolutionMapKey(vsa.publicId, aggregateName))
        }.fold {
          logger.debug(s"aggregate $aggregateName from $vsa can be handled")
          Future.successful(true)
        } { _ =>
          logger.debug(s"aggregate $aggregateName from $vsa cannot be handled yet")
          Future.successful(false)
        }
      } { _ =>
        logger.debug(s"aggregate $aggregateName from $vsa can be handled")
        // volume move parameters are present, so drop any earlier no-solution entry
        synchronized {
          noSolutionFound -= NoSolutionMapKey(vsa.publicId, aggregateName)
        }
        // A running volume move gives false with a warning, since only one move is attempted at a
        // time; true is the fallback when no move is reported.
        SuperCool.FutureOpt(vsaVolumeOperations.volumeMoveInProgress(vsa.zapiCredentials))
          .mapFold(true) { (volMove: Messages.VolumeMove) =>
            logger.warn(s"Cannot move volume to free space in aggregate $aggregateName. Volume move operation is in progress for volume ${volMove.volumeName}")
            false
          }
      }
    // Unlike auditParams, an unexpected action type here yields false instead of throwing, so the
    // caller just skips it.
    case ActionRequired(actionType, _, _) =>
      logger.warn(s"Wrong action type: $actionType for handler $handlerName for $vsa")
      Future.successful(false)
  }

  /**
    * trigger volume move to make room in the aggregate for expansion
    */
  override def handle(vsa: VsaWorkingEnvironment, action: ActionRequired): Future[String] = action match {
    case ActionRequired(MoreDisksNeededButDiskLimitExceededActionName, params, _) if params != null =>
      val aggregateName = params.aggregateName
      val disksNeeded = params.numOfDisks
      val volMoveParamsO = params.volumeMoveParameters
      logger.info(s"Handling $action Automatically for $vsa")
      // locate a volume that should be moved
      volMoveParamsO.fold[Future[String]] {
        // Recording the timestamp makes isCurrentlyHandleable refuse this VSA and aggregate until
        // the entry ages out or move parameters arrive. The failed future with
        // CannotHandleException reports the outcome to the caller.
        logger.warn(s"No volume can be moved to free space in aggregate $aggregateName from $vsa")
        synchronized {
          noSolutionFound = noSolutionFound.updated(NoSolutionMapKey(vsa.publicId, aggregateName), DateTime.now())
        }
        Future.failed(CannotHandleException(s"No volume can be moved to free space in aggregate $aggregateName"))
      } { volMoveParams =>
        logger.debug(s"can move volume ${volMoveParams.volumeName} to free space in aggregate $aggregateName from $vsa")
        for {
          // A lookup that finds no volume throws inside map, so the whole for-comprehension fails
          // before any move is requested.
          volume <- vsaVolumeOperations.volume(vsa.zapiCredentials, volMoveParams.svmName, volMoveParams.volumeName)
            .map(_.getOrElse(throw new RuntimeException(s"Could not find source volume ${volMoveParams.volumeName} to move")))
          // The move request carries the target aggregate, the number of disks needed and whether
          // the target aggregate is new; the move result is not used, and completion yields
          // Success.
          dummy1 <- vsaVolumeOperations.moveAction(vsa, volume,
            VolumeMoveRequest(volMoveParams.targetAggregateName, disksNeeded, volMoveParams.isNewTargetAggregate),
            volMoveParams.homeNode)
        } yield Success
      }
    // Other action types fail the future rather than throwing synchronously.
    case ActionRequired(actionType, _, _) =>
      Future.failed(new UnsupportedOperationException(s"Wrong action type: $actionType for handler $handlerName"))
  }

}

object MoreDisksNeededButDiskLimitExceededHandler {
  /**
   * Keys pair the VSA's public id with the aggregate name, so aggregates with the same name on
   * different VSAs are tracked separately.
   */
  case class NoSolutionMapKey(vsaId: String, aggregate: String)
}
