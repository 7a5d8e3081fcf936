/*
 * Runs scheduled start and stop operations on a VSA working environment in two steps. A
 * ScheduledVSAStart or ScheduledVSAStop message first checks the VSA's current status through a
 * validator that completes as a future. Only on success does the actor send itself the matching
 * execute message, whose request context enables audit, names the VSA as subject and declares
 * STARTING or STOPPING. Execute messages build the start or stop flow and pass it to execute with
 * an action name and the VSA's public id, while subscription-expiry suspension goes straight to
 * the stop flow without a status check.
 */
package com.soltevo.oncloud.modules.schedule

import akka.actor.{OccmActor, Props, WorkingEnvResourceKeyType}
import com.soltevo.oncloud.audit.AuditGroupCreation
import com.soltevo.oncloud.common.{OccmActorMessage, RequestContext}
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.flow.{StartVsaFlow, StopVsaFlow}
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.rest.VsaCaptainValidatorFactory
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.{ON, DEGRADED, OFF, STARTING, STOPPING}
import com.soltevo.oncloud.workingenvironment.model.{WorkingEnvironmentStatus, VsaWorkingEnvironment}
import scala.util.{Failure, Success}

object StartStopVsaActor {

  case class ScheduledVSAStart(override val requestContext: RequestContext, vsa: VsaWorkingEnvironment) extends OccmActorMessage

  case class ScheduledVsaStartExecute(override val requestContext: RequestContext, vsa: VsaWorkingEnvironment) extends OccmActorMessage

  case class ScheduledVSAStop(override val requestContext: RequestContext, vsa: VsaWorkingEnvironment) extends OccmActorMessage

  case class ScheduledVSAStopExecute(override val requestContext: RequestContext, vsa: VsaWorkingEnvironment) extends OccmActorMessage

  case class SuspendVSAStopExecute(override val requestContext: RequestContext, vsa: VsaWorkingEnvironment) extends OccmActorMessage

  def props(): Props = Props(classOf[StartStopVsaActor])

}

class StartStopVsaActor extends OccmActor with Loggable with Persistence.DaoFactory {

  import BaldurActor._
  import StartStopVsaActor._
  import context.dispatcher

  def receive: Receive = {
    // Receiving an execute message directly starts the flow with no status check, so it should
    // only be sent after validation has passed.
    case ScheduledVsaStartExecute(rc, vsa) =>
      execute(rc, starter(vsa).startFlow, START_VSA_ACTION_NAME, Map("workingEnvironmentId" -> vsa.publicId),
        keyType = Some(WorkingEnvResourceKeyType))
    case ScheduledVSAStopExecute(rc, vsa) =>
      // Scheduled stops run the stop flow with snapshots turned off.
      execute(rc, stopper(vsa).startFlow(takeSnapshots = false), STOP_VSA_ACTION_NAME, Map("workingEnvironmentId" -> vsa.publicId),
        keyType = Some(WorkingEnvResourceKeyType))
    // Start is allowed only from OFF; any other status fails the validator future, and the
    // schedule is skipped with a warning.
    case ScheduledVSAStart(rc: RequestContext, vsa: VsaWorkingEnvironment) =>
      validateStatus(vsa, Seq(OFF)) andThen {
        //andThen instead of onComplete: the returned future keeps the validation result
        case Success(_) =>
          // The callback runs later on the dispatcher, so the start is queued back to this actor
          // as a message instead of being run inside the callback.
          self ! ScheduledVsaStartExecute(rc.copy(
            auditEnabled = true,
            subjectWorkingEnvironment = Some(vsa),
            definesStatus = Some(STARTING)
          ), vsa)
        case Failure(_) => logger.warn("Scheduled start operation ignored - VSA " + vsa.publicId + " is not stopped")
      }
    case ScheduledVSAStop(rc: RequestContext, vsa: VsaWorkingEnvironment) =>
      // Stop accepts both ON and DEGRADED, so a degraded VSA can still be stopped on schedule.
      validateStatus(vsa, Seq(ON, DEGRADED)) andThen {
        case Success(_) =>
          self ! ScheduledVSAStopExecute(rc.copy(
            auditEnabled = true,
            subjectWorkingEnvironment = Some(vsa),
            definesStatus = Some(STOPPING)
          ), vsa)
        case Failure(_) => logger.warn("Scheduled stop operation ignored - VSA " + vsa.publicId + " is not started")
      }

    //Invoked when doing 'suspend' due to subscription expiry.
    // No status validation is done here.
    case SuspendVSAStopExecute(rc, vsa) =>
      // Audit is enabled here too, but the context gets no subject environment or defining status,
      // and the audit parameters also carry the environment name.
      execute(rc.copy(auditEnabled = true), stopper(vsa).startFlow(takeSnapshots = false), "Suspend ONTAP Cloud due to subscription expiry",
        Map(AuditGroupCreation.WORKING_ENVIRONMENT_NAME -> vsa.name, "workingEnvironmentId" -> vsa.publicId))

    // Any other message is dropped silently.
    case _ =>
  }

  def stopper(vsa: VsaWorkingEnvironment): StopVsaFlow = VsaFlowFactory.vsaStopper(vsa)

  def starter(vsa: VsaWorkingEnvironment): StartVsaFlow = VsaFlowFactory.vsaStarter(vsa)

  /**
   * Statuses are passed to the validator by their toString names, and apply() returns the future
   * that the scheduled handlers chain on.
   */
  def validateStatus(vsa: VsaWorkingEnvironment, statuses: Seq[WorkingEnvironmentStatus.WorkingEnvironmentStatus]) =
    VsaCaptainValidatorFactory.create(statuses.map(_.toString), vsa).apply()

}
