/*
 * Runs actor messages that carry a request context under that context and its MDC, and offers
 * execute, which wraps an asynchronous action in an audit group and a task registration. Execute
 * starts the audit when the context enables it, registers the task under a key built from keyType
 * and parameters, then runs the action. Afterwards it deregisters the task, passing the failure
 * message if there was one, and ends the audit with the action's outcome.
 */
package akka.actor

import com.soltevo.oncloud.common.audit.model._
import com.soltevo.oncloud.common.utils.option._
import com.soltevo.oncloud.common.{OccmActorMessage, RequestContext}
import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl}
import com.soltevo.oncloud.futures.{FutureOps, tryToFuture}
import com.soltevo.oncloud.logging.MDCUtils
import com.soltevo.oncloud.patch.OccmVersion
import com.soltevo.oncloud.rest._
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.tasks.TaskRegistry

import scala.concurrent.Future
import scala.util.{Failure, Try}

/**
 * Sealed, so the match on keyType in execute covers every case.
 */
sealed trait ResourceKeyType

object WorkingEnvResourceKeyType extends ResourceKeyType
object SystemResourceKeyType extends ResourceKeyType
object DownloadFileResourceKeyType extends ResourceKeyType

trait OccmActor extends Actor with MDCUtils {

  /**
   * One registry per actor instance, shared by every execute call on that actor.
   */
  val registration = new TaskRegistry

  /**
   * As a def, each access builds a new AuditGroupFacadeImpl unless a subclass overrides it.
   */
  def auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl

  // Messages carrying a request context are handled with that context and its MDC in place
  protected[akka] override def aroundReceive(receive: Receive, msg: Any): Unit = msg match {
    case occmMsg: OccmActorMessage =>
      RequestContext.withRequestContext(occmMsg.requestContext) {
        withMDC(occmMsg.requestContext) {
          super.aroundReceive(receive, msg)
        }
      }
    case _ => super.aroundReceive(receive, msg)
  }

  def execute[T](rc: RequestContext, action: => Future[T], actionName: String, parameters: Map[String, String] = Map.empty, keyType: Option[ResourceKeyType] = None): Future[T] = {
    implicit val agf = auditGroupFacade
    implicit val ec = context.system.dispatcher

    def startAudit(agf: AuditGroupFacade, rc: RequestContext, actionName: String): Future[Unit] = {
      if (rc.auditEnabled) {
        // The working environment and tenant ids come only from these parameter keys, and their
        // names are looked up through the facade.
        val weid = parameters.get("workingEnvironmentId")
        val tenantId = parameters.get("tenantId")
        val auditGroupReq = AddAuditGroupRequest(None, rc.requestId, AuditActionStatus.Received, actionName, OccmVersion.currentVersion.toString)
        val user = rc.callerInfo.user.map(u => u.publicId)
        val name = Some(rc.callerInfo.name)
        val weName = weid.flatMap(auditGroupFacade.workingEnvironmentName)
        val tName = tenantId.flatMap(auditGroupFacade.tenantName)
        // An empty parameter map records no parameters JSON at all.
        val json = if (parameters.isEmpty) None else Some(JsonSupport.toJson(parameters))
        val req = auditGroupReq.copy(userId = user, userName = name, tenantId = tenantId, tenantName = tName,
          workingEnvironmentId = weid, workingEnvironmentName = weName, actionParameters = json)
        agf.startAuditGroup(req, rc.parentId)
      } else {
        Future.successful()
      }
    }

    def endAudit(result: Try[T]): Future[Unit] = {
      if (rc.auditEnabled) {
        auditGroupFacade.endFutureAuditGroup(rc, tryToFuture(result)).map(_ => ())
      } else {
        Future.successful()
      }
    }

    // Resource key under which the task is registered, chosen by keyType
    def buildResourceKey = {
      def buildWEKey = {
        // With only workingEnvironmentId "we1" present, the key holds Some("we1") and three Nones;
        // if the key reports itself empty, no key is used.
        val resourceKey = WorkingEnvironmentResourceKey(parameters.get("workingEnvironmentId"), parameters.get("aggregateName"), parameters.get("svmName"), parameters.get("volumeName"))
        (!resourceKey.isEmpty).option(resourceKey)
      }

      keyType match {
        case Some(key) => key match {
          case WorkingEnvResourceKeyType => buildWEKey
          // Without a fileName parameter, no download key is built.
          case DownloadFileResourceKeyType => parameters.get("fileName").map(fileName => DownloadFileResourceKey(fileName))
          case SystemResourceKeyType => Some(SystemResourceKey())
        }
        case None => None
      }
    }

    // The action is by-name, so it only starts after the audit start and the registration succeed;
    // if either fails, the action never runs.
    val executionF: Future[T] = for {
      _ <- startAudit(agf, rc, actionName)
      _ <- registration.register(rc, buildResourceKey)
      body <- action
    } yield body

    // Deregistration happens on both success and failure, and the audit ends with the same result.
    executionF andThenFuture {
      case Failure(f) => registration.deregister(rc, actionError = Some(f.getMessage))
      case _ => registration.deregister(rc)
    } andThenFuture { case result => endAudit(result) }
  }

}
