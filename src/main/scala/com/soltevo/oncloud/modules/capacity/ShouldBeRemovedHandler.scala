/*
 * Deletes an aggregate automatically, but only after it has been flagged for removal for longer
 * than a configured grace period. isCurrentlyHandleable records when each
 * working-environment/aggregate pair is first seen in a shared in-memory map, prunes stale
 * entries, and reports readiness once the grace period has passed. handle checks the same map
 * again, runs the validation and delete flows, and then drops the entry. The map belongs to this
 * instance and is guarded by its monitor, so handle fails unless isCurrentlyHandleable on the same
 * instance recorded the pair earlier.
 */
package com.soltevo.oncloud.modules.capacity

import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.utils.TimeUtils
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.modules.capacity.ShouldBeRemovedHandler.PendingMapKey
import com.soltevo.oncloud.operations.volumes.strategies.AggregateFlowDelegator
import com.soltevo.oncloud.rest.action.{ActionRequired, ActionRequiredParameters}
import com.soltevo.oncloud.rest.{CaptainValidator, VsaCaptainValidatorFactory}
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}
import org.joda.time.DateTime

import scala.concurrent.Future
import scala.concurrent.duration._

object ShouldBeRemovedHandler {

  /**
   * Keying on both the environment public id and the aggregate name keeps same-named aggregates on
   * different environments on separate timers.
   */
  case class PendingMapKey(vsaId: String, aggregate: String)

}

class ShouldBeRemovedHandler extends ActionRequiredHandler {
  val configDao = new ConfigDao(actorSystem)
  val ShouldBeRemovedActionName = ActionRequired.ActionRequiredType.ShouldBeRemoved.toString
  val handlerName: String = "ShouldBeRemovedHandler"

  lazy val aggregateFlowDelegator = new AggregateFlowDelegator

  def auditActionName: String = "Automatically Delete Empty Aggregate"

  /**
   * Holds the time each pair was first seen; the immutable map is replaced inside synchronized
   * blocks rather than mutated.
   */
  var aggregatesPendingDeletion = Map[PendingMapKey, DateTime]()

  // Audit parameters
  def auditParams(vsa: VsaWorkingEnvironment, ar: ActionRequired) = ar match {
    // ShouldBeRemovedActionName starts with an uppercase letter, so the pattern compares the
    // action type against its value instead of binding a new variable.
    case ActionRequired(ShouldBeRemovedActionName, params: ActionRequiredParameters, _) =>
      val aggregateName = params.aggregateName

      Map(
        "aggregateName" -> aggregateName,
        "workingEnvironmentId" -> vsa.publicId,
        "workingEnvironmentName" -> vsa.name
      )

    // Any other action type throws directly here rather than returning a failed result.
    case ActionRequired(actionType, _, _) =>
      throw new UnsupportedOperationException(s"Wrong action type: $actionType for handler $handlerName")
  }

  /**
   * Yields a validation that passes only while the working environment status is ON;
   * deleteAggregate hands it to the validation flow.
   */
  protected def validateStatusOn(vsa: VsaWorkingEnvironment): Future[CaptainValidator.ValidationResult] = {
    VsaCaptainValidatorFactory.create(
      Seq(WorkingEnvironmentStatus.ON.toString), vsa
    ).apply()
  }

  /**
   * Keeps only entries younger than the threshold, so an entry exactly as old as the threshold is
   * dropped.
   */
  protected def cleanupPendingDeletionMap(mapRetainThreshold: FiniteDuration): Unit = {
    val now = DateTime.now
    synchronized {
      aggregatesPendingDeletion = aggregatesPendingDeletion.filter {
        case (_, firstSeen) => TimeUtils.timeBetween(firstSeen, now) < mapRetainThreshold
      }
    }
  }

  /**
   * Whether this ActionRequired can be currently handled.
   *
   * @return true if currently handleable, false otherwise
   */
  override def isCurrentlyHandleable(vsa: VsaWorkingEnvironment, action: ActionRequired): Future[Boolean] = {
    def shouldHandle(
                      deletionGracePeriod: FiniteDuration,
                      autoVsaCapacityManagementInterval: FiniteDuration
                    ): Boolean = action match {
      case ActionRequired(ShouldBeRemovedActionName, params: ActionRequiredParameters, _) =>
        val aggregateName = params.aggregateName
        // Entries are forgotten after the grace period plus two management intervals. For example,
        // with a 60-minute grace period and a 10-minute interval, an entry older than 80 minutes
        // is pruned, and the next sighting restarts its timer.
        cleanupPendingDeletionMap(deletionGracePeriod.plus(2 * autoVsaCapacityManagementInterval))
        // get the time the action was added to map
        val firstFoundO = synchronized {
          aggregatesPendingDeletion.get(PendingMapKey(vsa.publicId, aggregateName))
        }
        val now = DateTime.now

        // A first sighting always answers false, so an aggregate is never handled on the check
        // that first records it.
        firstFoundO.fold {
          // if not found, add to map with current time
          synchronized {
            aggregatesPendingDeletion = aggregatesPendingDeletion.updated(
              PendingMapKey(vsa.publicId, aggregateName), now
            )
          }
          logger.info(s"aggregate $aggregateName from $vsa was added to pending deletion list")
          false
        } { firstFound =>
          // calculate the diff between the above time and current time
          // if diff > grace period, pass
          val handleable = TimeUtils.timeBetween(firstFound, now) > deletionGracePeriod
          logger.debug(
            s"aggregate $aggregateName from $vsa ${if (handleable) "is ready to be handled" else "cannot be handled yet"}"
          )
          handleable
        }
      case ActionRequired(actionType, _, _) =>
        logger.warn(s"Wrong action type: $actionType for handler $handlerName")
        false
    }

    // Both durations are read in sequence, and a failure in either read fails the returned future.
    for {
      deletionGracePeriod <- configDao.getDuration(ConfigPaths.AUTO_VSA_CAPACITY_MANAGEMENT_DELETE_AGGREGATE_GRACE_PERIOD)
      autoVsaCapacityManagementInterval <- configDao.getDuration(ConfigPaths.AUTO_VSA_CAPACITY_MGMT_INTERVAL)
    } yield {
      shouldHandle(deletionGracePeriod, autoVsaCapacityManagementInterval)
    }
  }

  def handle(vsa: VsaWorkingEnvironment, action: ActionRequired): Future[String] = {
    // Runs the validation flow to obtain the aggregate, then deletes it, so deletion only starts
    // if validation succeeds.
    def deleteAggregate(aggregateName: String): Future[String] = {
      val weStatusValidation = validateStatusOn(vsa)
      for {
        aggregate <- aggregateFlowDelegator.deleteAggregateValidationFlow(vsa, aggregateName, weStatusValidation)
        _ <- aggregateFlowDelegator.deleteAggregateFlow(vsa, aggregate)
      } yield {
        Success
      }
    }

    // handle never adds or prunes entries, and it rereads the grace period, so a changed setting
    // applies here too.
    configDao.getDuration(ConfigPaths.AUTO_VSA_CAPACITY_MANAGEMENT_DELETE_AGGREGATE_GRACE_PERIOD).flatMap { deletionGracePeriod =>
      action match {
        case ActionRequired(ShouldBeRemovedActionName, params: ActionRequiredParameters, _) =>
          val aggregateName = params.aggregateName
          logger.info(s"Handling $action Automatically for $vsa")
          // get the time the action was added to map
          val firstFoundO = synchronized {
            aggregatesPendingDeletion.get(PendingMapKey(vsa.publicId, aggregateName))
          }
          val now = DateTime.now

          // A missing entry fails the request, for example when it was pruned or never recorded by
          // isCurrentlyHandleable.
          firstFoundO.fold[Future[String]](
            Future.failed(new BadRequestException(s"aggregate $aggregateName is not in pending deletion"))
          ) { firstFound =>
            // calculate the diff between the above time and current time
            val timeSinceFound = TimeUtils.timeBetween(firstFound, now)
            if (timeSinceFound > deletionGracePeriod) {
              logger.info(
                s"aggregate $aggregateName from $vsa was added to pending deletion list more than $deletionGracePeriod ago, deleting"
              )
              for {
                _ <- deleteAggregate(aggregateName)
              } yield {
                // The entry is removed only after deletion succeeds. If deletion fails, the pair
                // keeps its original time and can be retried without waiting out a new grace
                // period.
                synchronized {
                  aggregatesPendingDeletion -= PendingMapKey(vsa.publicId, aggregateName)
                  Success
                }
              }
            } else {
              Future.failed(new BadRequestException(s"aggregate $aggregateName is not ready to be handled"))
            }
          }

        // Other action types fail the future here, unlike auditParams, which throws.
        case ActionRequired(actionType, _, _) =>
          Future.failed(new UnsupportedOperationException(s"Wrong action type: $actionType for handler $handlerName"))
      }
    }
  }
}
