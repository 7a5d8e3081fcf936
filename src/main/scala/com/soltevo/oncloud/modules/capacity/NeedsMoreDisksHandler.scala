/*
 * Handles the action-required item that asks for more disks on an aggregate by checking the
 * action's type name and passing the aggregate name and disk count to an aggregate flow. The same
 * two parameters also feed the audit record, together with the working environment's public id and
 * name. Any other action type, or a matching type whose parameters are null, is rejected.
 */
package com.soltevo.oncloud.modules.capacity

import com.soltevo.oncloud.operations.volumes.strategies.AggregateFlowDelegator
import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.rest.action.ActionRequired.ActionRequiredType.NeedsMoreDisks
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

class NeedsMoreDisksHandler extends ActionRequiredHandler {

  /**
   * Starts with an uppercase letter, so the patterns below compare against its value instead of
   * binding a new variable.
   */
  val NeedsMoreDisksActionName = NeedsMoreDisks.toString
  val handlerName = "NeedsMoreDisksHandler"

  override def auditActionName: String = "Automatically Add Disks To Aggregate"

  override def auditParams(vsa: VsaWorkingEnvironment, ar: ActionRequired): Map[String, String] = ar match {
    case ActionRequired(NeedsMoreDisksActionName, params, _) if params != null =>
      val aggName = params.aggregateName
      val disksNeeded = params.numOfDisks
      Map("aggregateName" -> aggName, "numberOfDisks" -> disksNeeded.toString, "workingEnvironmentId" -> vsa.publicId,
        "workingEnvironmentName" -> vsa.name)
    // Also reached when the type name matches but the parameters are null, so the error message
    // can show the right type while still failing.
    case ActionRequired(actionType, _, _) => throw new UnsupportedOperationException(s"Wrong action type: $actionType for handler $handlerName")
  }

  /**
   * Lazy, so the delegator is only built on the first handled action.
   */
  lazy val aggregateFlowDelegator = new AggregateFlowDelegator

  override def handle(vsa: VsaWorkingEnvironment, action: ActionRequired): Future[String] = action match {
    case ActionRequired(NeedsMoreDisksActionName, params, _) if params != null =>
      val aggName = params.aggregateName
      val disksNeeded = params.numOfDisks
      logger.info(s"Handling $action Automatically for $vsa")
      aggregateFlowDelegator.addDisksToAggregateFlow(vsa, aggName, disksNeeded)
    // The error is wrapped in a failed Future instead of thrown, so callers see it through the
    // Future like any other failure.
    case ActionRequired(actionType, _, _) => Future.failed(new UnsupportedOperationException(s"Wrong action type: $actionType for handler $handlerName"))
  }
}
