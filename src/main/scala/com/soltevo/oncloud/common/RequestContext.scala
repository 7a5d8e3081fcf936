/*
 * Holds a per-thread request context that records the caller, request id, action name and the
 * audit and caching flags of the current flow, plus helpers to create, swap and derive it. The
 * companion stores it in an InheritableThreadLocal, so every thread falls back to a headless
 * "Standalone" context when nothing was set. A flow starts with apply or headless, installs the
 * result with set or withRequestContext, and derives variants through copy,
 * withNewRequestContextFromBase or auditCacheless. CallerInfo and AsyncInfo describe who called
 * and whether an async session is attached.
 */
package com.soltevo.oncloud.common

import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.common.utils.RandomUtils
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.WorkingEnvironmentStatus

object RequestContext {
  // Contains the request context for the current thread. There should an entry here in every point in the code. We enforce that by setting the default to standalone.
  private val tls: InheritableThreadLocal[RequestContext] = new InheritableThreadLocal[RequestContext] {

    override def initialValue: RequestContext = {
      // This runs on the first get in a thread with no value, and again after clear, so each such
      // thread gets a new headless context with its own fresh request id.
      RequestContext.headless("Standalone")
    }
  }

  def apply(): RequestContext = {
    tls.get()
  }

  def set(requestContext: RequestContext): Unit = {
    tls.set(requestContext)
  }

  def copy(): RequestContext = {
    // Nothing is stored back: the duplicate has the same field values as the current context and
    // leaves the thread-local untouched.
    tls.get().copy()
  }

  def clear(): Unit = {
    tls.remove()
  }

  /**
    * Executes the given block with the given request context set, restoring to the previous one once the block completes.
    * This method should be used in the rare cases that the context needs to be modified (e.g. working environment creation, which is the start of a new flow).
    */
  def withRequestContext[T](requestContext: RequestContext)(block: => T): T = {
    // The previous value is captured before the swap and restored in finally, so it comes back
    // even when the block throws, and nested calls unwind in order.
    val original = tls.get()
    set(requestContext)
    try {
      block
    } finally {
      set(original)
    }
  }

  implicit def toOccmContext(requestContext: RequestContext): OccmContext ={
    // Without a user, the audit name falls back to an empty string.
    OccmContext(requestContext.actionName,requestContext.callerInfo.user.fold("")(_.fullName),requestContext.requestId,requestContext.auditEnabled)
  }

  /**
    * Copies the given base context, allows overriding some fields (audit/caching), then executes the given block with the copied context.
    * This method should be used for activities that are somewhat expected to run within the context of the original flow but require different
    * handling for some aspects. E.g. low-level infra objects which require auditing but we want to prevent the auto-cleaner from cleaning up (so disable caching).
    * Or infra activity which just shouldn't get audited at all.
    */
  def withNewRequestContextFromBase[T](base: RequestContext, cacheEnabled: Boolean, auditEnabled: Boolean)(block: => T): T = {
    // Only the two flags change; the request id and caller stay the same, unlike auditCacheless,
    // which also issues a new id.
    withRequestContext(base.copy(cacheEnabled = cacheEnabled, auditEnabled = auditEnabled)) {
      block
    }
  }

  /**
    * Creates a new request context, to be set at the beginning of a flow/request.
    */
  def apply(actionName: String,
            subjectWorkingEnvironment: Option[WorkingEnvironment],
            callerInfo: CallerInfo,
            cacheEnabled: Boolean,
            auditEnabled: Boolean,
            referrer: Option[String],
            async: AsyncInfo,
            definesStatus: Option[WorkingEnvironmentStatus]) = {
    // Each call issues a fresh request id and leaves parentId as None.
    new RequestContext(newRequestId, actionName, subjectWorkingEnvironment, callerInfo, cacheEnabled, auditEnabled, referrer, async, definesStatus, None)
  }

  /**
    * Creates a new request context when no user is involved (infra tasks, ACE/ACI connections, etc.).
    */
  def headless(actionName: String, requestId: String = newRequestId, cacheEnabled: Boolean = false, auditEnabled: Boolean = true, isSched: Boolean = false) = {
    val user = if (isSched) {
      // The user lookup happens only for scheduled tasks and may yield None, giving a System
      // caller with no user; the defaults turn caching off and auditing on.
      new UserDao().getByPublicId("system_sched")
    } else None
    new RequestContext(requestId, actionName, None, CallerInfo.System(user), cacheEnabled, auditEnabled, None, AsyncInfo(), None, None)
  }

  /**
    * Given an original request context, creates another context for auditing purposes only, such that the auditing activity won't pollute the original context, either
    * in terms of cached models for the original action (e.g. volume) or other actions run under the original flow (chef stuff).
    */
  def auditCacheless(original: RequestContext) = {
    // The caller, action and parentId are kept, while the id is replaced and both flags are forced
    // off.
    original.copy(requestId = newRequestId, cacheEnabled = false, auditEnabled = false)
  }

  private def newRequestId: String = {
    RandomUtils.nextId()
  }
}

/**
  * Meant to hold contextual information about the request being handled. Only immutable information should be included here.
  * This object should not be instantiated directly, rather through a RequestContext method.
  */
case class RequestContext(requestId: String,
                          actionName: String,
                          subjectWorkingEnvironment: Option[WorkingEnvironment],
                          callerInfo: CallerInfo,
                          cacheEnabled: Boolean,
                          auditEnabled: Boolean,
                          referrer: Option[String],
                          async: AsyncInfo = AsyncInfo(),
                          definesStatus: Option[WorkingEnvironmentStatus],
                          parentId:Option[String]) {

  /**
    * Convenience method to throwing an exception in case the current request is not running within a user's context.
    */
  def currentUser: User = {
    // Headless contexts built without a user make this throw.
    callerInfo.user.getOrElse(throw new RuntimeException("Attempting to retrieve the current user in a flow not initiated by a user"))
  }

  /**
    * Check whether request comes from swagger UI, occm UI or an occm test. Useful to allow us to test some feature only from e.g. swagger UI.
    */
  def fromSwagger: Boolean = referrer.exists(_.contains("occm/api-doc"))

  /**
   * The referrer is checked by substring, and a missing referrer gives false.
   */
  def fromOccmUi: Boolean = referrer.exists(_.contains("occmui"))

  def fromTest: Boolean = referrer.exists(_.contains("occmtest"))

  def fromOccm: Boolean = fromSwagger || fromOccmUi || fromTest
}

object CallerInfo {
  val Anonymous: CallerInfo = CallerInfo("Anonymous", None, None)

  def apply(user: User): CallerInfo = CallerInfo(user.fullName, Some(user.publicId), Some(user))
  /**
   * The public id comes from the user, so it is None whenever the user is None.
   */
  def System(user:Option[User]): CallerInfo = CallerInfo("System", user.map(_.publicId), user)
}

case class CallerInfo(name: String, userPublicId: Option[String], user: Option[User])

case class AsyncInfo(sessionId: String = null) {
  /**
   * With the default null session id, async handling counts as disabled.
   */
  def isEnabled = sessionId != null
}

trait WorkingEnvironment {
  def publicId: String
  def tenantId: String
  def name: String
}
