/*
 * Contract for handlers that act on an ActionRequired for a VSA working environment. Each handler
 * supplies an audit name and parameters and a handle step that yields a Future string, and it may
 * override the handleability check and the review-only flag.
 */
package com.soltevo.oncloud.modules.capacity

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

trait ActionRequiredHandler extends BaseClient {
  def auditActionName: String

  def auditParams(vsa: VsaWorkingEnvironment, ar: ActionRequired): Map[String, String]

  def isCurrentlyHandleable(vsa: VsaWorkingEnvironment, ar: ActionRequired): Future[Boolean] = Future.successful(true)

  def handle(vsa: VsaWorkingEnvironment, actionRequired: ActionRequired): Future[String]

  def isReviewOnly(ar: ActionRequired) = false
}
