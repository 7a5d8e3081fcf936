/*
 * Shows a long-running change of a working environment among its active actions while it runs.
 * addAction registers a task in the task registry under a child of the current request (the
 * message is its action name) and attaches the working environment to it, which is what the
 * describe flow's activeActions reads; removeAction deregisters the task last added.
 */
package com.soltevo.oncloud.workingenvironment.actions

import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.common.{BaseClient, RequestContext}
import com.soltevo.oncloud.simplicator.common.utils.RandomUtils
import com.soltevo.oncloud.tasks.TaskRegistry

trait ActiveActions extends BaseClient with DaoFactory {

  lazy val activeActionsRegistry = new TaskRegistry

  private var actionContexts = List.empty[RequestContext]

  def addAction(message: String, workingEnvironmentId: String): Unit = {
    val context = requestContext.copy(requestId = RandomUtils.nextId(), actionName = message, parentId = Some(requestContext.requestId), auditEnabled = true)
    synchronized {
      actionContexts = context :: actionContexts
    }
    activeActionsRegistry.register(context).foreach { _ =>
      activeActionsRegistry.update(context, makeVsaWorkingEnvironmentDao().getByPublicId(workingEnvironmentId))
    }
  }

  def removeAction(): Unit = synchronized {
    actionContexts match {
      case context :: rest =>
        actionContexts = rest
        activeActionsRegistry.deregister(context)
      case Nil =>
    }
  }
}
