/*
 * Gives REST resources a builder for running a request as futures and answering it through a
 * JAX-RS AsyncResponse. A resource calls async or sync, then optionally validate, then run,
 * optionally andThen, and finishes with noContent or pipeContent. Each step copies its settings
 * into a new Thor2, and the finishing call hands that Thor2 to thoricute. thoricute registers the
 * request as a task, runs the validator and then the runner, deregisters the task, and may close
 * an audit group. It then resumes the AsyncResponse with a 202, 204 or 200 response, or with the
 * failure, or queues that result for polling after sending an immediate 202.
 */
package com.soltevo.oncloud.rest

import java.util.concurrent.TimeUnit
import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.core.{MultivaluedMap, Response}

import com.soltevo.oncloud.audit.AuditRestWriter
import com.soltevo.oncloud.common.SuperCool._
import com.soltevo.oncloud.common.exception.AsyncGeneralExceptionMapper
import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl}
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.rest.async.PendingAsyncResponseQueue
import com.soltevo.oncloud.server.OccmActorServer
import com.soltevo.oncloud.tasks.TaskRegistry
import org.jboss.resteasy.spi.ResteasyProviderFactory

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

abstract class BaseResource extends Loggable {
  /**
   * Lazy implicit context used by every future combinator in thoricute.
   */
  implicit lazy val ec: ExecutionContext = OccmActorServer.ec

  /**
   * r is a strict parameter, so it is computed before tryInFuture is called, and an exception
   * while computing it is thrown to the caller rather than captured in the future.
   */
  def ctf[R](r: R): Future[R] = {
    Future.tryInFuture(r)
  }

  import BaseResource._

  /**
   * Each resource instance owns its registry; thoricute registers the request before validation
   * and deregisters it once the action completes.
   */
  val registration: TaskRegistry = new TaskRegistry
  implicit lazy val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl

  /**
   * In async mode the response is built from the validation result, so the client is answered
   * before the runner finishes.
   */
  def async(ar: AsyncResponse): AsyncAskRunAskValidate = {
    ar.setTimeout(6, TimeUnit.MINUTES)
    new AsyncAskRunAskValidate(new Thor2(ar = ar, resource = this, isAsync = true))
  }

  def sync(ar: AsyncResponse) : SyncAskRunAskValidate= {
    ar.setTimeout(6, TimeUnit.MINUTES)
    new SyncAskRunAskValidate(new Thor2(ar = ar, resource = this, isAsync = false))
  }

  protected def thoricute[V, R, U, M](thor: Thor2[V, R, U, M]): Future[Any] = {

    // Option turns missing ResourceKey context data (null) into None before it is passed to
    // register.
    val resourceKeyO = Option(ResteasyProviderFactory.getContextData(classOf[ResourceKey]))

    // register the task, then run the optional validator
    val av = (registration.register(requestContext, resourceKeyO) flatMap { _ =>
      (thor.validator map { _() } flipFlop) map { validation =>
        validation
      }
    })

    // run the action with the validation result (null when there is no validator), then deregister the task
    val ar = av flatMap { v =>
      (v fold thor.runner(null.asInstanceOf[V]))(thor.runner) map { action =>
        action
      }
    } andThenFuture {
      // On failure the exception message is passed to deregister; a success deregisters with no
      // message.
      case Failure(f) =>
        registration.deregister(requestContext, Some(f.getMessage))
      case _ =>
        registration.deregister(requestContext)
    }

    // The audit group receives the action future, not the response future, so it follows the
    // runner even in async mode.
    if(requestContext.auditEnabled) {
      AuditRestWriter.groupTaken()
      auditGroupFacade.endFutureAuditGroup(requestContext, ar)
    }

    // Future.andThen runs pf after ar completes and yields a future with ar's own result; pf's
    // return value and any exception it throws do not change that result.
    val destinationFuture = thor.andThenOption map {
      pf => ar andThen {
        pf
      }
    }

    // When the returned future completes, its result is passed to the result mapper (if any)
    // and the mapped value is used to build the response, which is sent to the client
    // by calling "resume". Async requests complete with the validation result instead of the action's.
    val returnFuture: Future[Any] = if (thor.isAsync) av map { _.fold[Any](())(v => v) } else ar

    val ar2 =
      // Queue mode is chosen per request: async must be enabled, and AuditRestWriter must not see
      // the request as creating an audit instance.
      if (requestContext.async.isEnabled && !AuditRestWriter.isCreationActionRequest()) {
        // It means the caller supports async response and the caller's request does not look like to create
        // an audit instance. Switch to the response queue/polling mode from here.
        thor.ar.resume(Response.accepted.header(InjectionFilter.REQUEST_ID_RESPONSE_HEADER, requestContext.requestId).build())
        // Both branches offer resume for a value and for a Throwable, so the completion code below
        // works the same in either mode.
        new AnyRef {
          def resume(response: AnyRef): Boolean = {
            queueResponse(response, Response.Status.OK.getStatusCode)
          }
          def resume(e: Throwable): Boolean = {
            queueResponse(AsyncGeneralExceptionMapper.toResponse(e), Response.Status.INTERNAL_SERVER_ERROR.getStatusCode)
          }
          // A Response keeps its own status and entity. Any other value is queued as the entity
          // with defaultStatus, which is 200 for results and 500 for failures. The method always
          // reports true.
          private def queueResponse(response: AnyRef, defaultStatus: Int): Boolean = {
            response match {
              case r: Response =>
                PendingAsyncResponseQueue.putPendingResponse(requestContext.async.sessionId, requestContext.requestId, r.getStatus, r.getEntity())
              case _ =>
                PendingAsyncResponseQueue.putPendingResponse(requestContext.async.sessionId, requestContext.requestId, defaultStatus, response)
            }
            true
          }
        }
      } else {
        thor.ar
      }

    returnFuture onComplete {
      case Success(v) =>
        // Without a mapper the body is empty: 202 for async, 204 for sync.
        ar2.resume(thor.resultMapper.fold {
          if (thor.isAsync) {
            Response.accepted.build()
          } else {
            Response.noContent.build()
          }
        } { mapper =>
          // In async mode v is the validation value, or () when no validator was given. Example: a
          // sync mapper returning None gives 204, and one returning a list gives 200 with that
          // list.
          val mv = mapper(v.asInstanceOf[U])
          if (thor.isAsync) {
            Response.accepted.entity(mv).build()
          } else {
            if (mv == null || mv == None) {
              Response.noContent.build()
            } else {
              Response.ok(mv).build()
            }
          }
        })

      // In direct mode the Throwable goes to AsyncResponse.resume, which leaves it to JAX-RS
      // exception mapping; in queue mode it is stored.
      case Failure(t) => ar2.resume(t)

    }
    // The builders below ignore this future; it is ar, with the andThen callback attached when one
    // was given.
    destinationFuture getOrElse {
      ar
    }
  }
  /**
   * Keys are upper-cased, so parameters that differ only in case collapse into one entry and the
   * one iterated last wins: name=[a] and NAME=[b] yield a single NAME entry. Empty params give an
   * empty map.
   */
  protected def buildFilters(params: MultivaluedMap[String, String]) = {
    // build the filters map. convert all API parameters to upper case, from here down API parameters become case insensitive.
    val filtersMap = mutable.Map.empty[String, List[String]]
    val itr = params.entrySet().iterator()
    while (itr.hasNext) {
      val entry = itr.next()
      filtersMap += (entry.getKey.toUpperCase -> entry.getValue.asScala.to[List])
    }
    filtersMap.toMap
  }
}

/**
 * Builder steps; each returns a new object with a fresh Thor2, so no step changes an earlier one.
 */
object BaseResource {

  class AsyncAskRunAskValidate(private val thor: Thor2[Nothing, Nothing, Nothing, Nothing]) {

    /**
     * The by-name validator is wrapped in a thunk, so it is not evaluated until thoricute calls it
     * after task registration.
     */
    def validate[V](validator: => Future[V]): AsyncAskRunAfterValidate[V] = {
      new AsyncAskRunAfterValidate(new Thor2(ar = thor.ar, resource = thor.resource, validator = Some(() => validator), isAsync = thor.isAsync))
    }

    /**
     * The runner ignores the validation argument. U is Unit because async mode answers with the
     * validation result, which is () without a validator.
     */
    def run[R](runner: => Future[R]): AskFinishType[Nothing, R, Unit] = {
      new AskFinishType(new Thor2[Nothing, R, Unit, Nothing](ar = thor.ar, resource = thor.resource, runner = (v) => runner, isAsync = thor.isAsync))
    }
  }

  class AsyncAskRunAfterValidate[V](thor: Thor2[V, Nothing, Nothing, Nothing]) {

    /**
     * U equals V here because in async mode the response entity comes from the validation value,
     * not from the runner's R.
     */
    def run[R](runner: V => Future[R]): AskFinishTypeWithPipeContent[V, R, V] = {
      new AskFinishTypeWithPipeContent[V, R, V](new Thor2(ar = thor.ar, resource = thor.resource, validator = thor.validator, runner = runner, isAsync = thor.isAsync))
    }

    def run[R](runner: => Future[R]): AskFinishTypeWithPipeContent[V, R, V] = {
      new AskFinishTypeWithPipeContent[V, R, V](new Thor2(ar = thor.ar, resource = thor.resource, validator = thor.validator, runner = (v) => runner, isAsync = thor.isAsync))
    }
  }

  class AskFinishType[+V, R, U](thor: Thor2[V, R, U, Nothing]) {

    /**
     * Stores pf as the only callback; calling andThen again replaces the earlier one.
     */
    def andThen(pf: PartialFunction[Try[R], Any]): AskFinishType[V, R, U] = {
      new AskFinishType(new Thor2(ar = thor.ar, resource = thor.resource, validator = thor.validator, runner = thor.runner, andThenOption = Some(pf), isAsync = thor.isAsync))
    }

    /**
     * No mapper is set, so the response is an empty 202 (async) or 204 (sync).
     */
    def noContent(): Unit = {
      thor.resource.thoricute(new Thor2(ar = thor.ar, resource = thor.resource, validator = thor.validator, runner = thor.runner, andThenOption = thor.andThenOption, isAsync = thor.isAsync))
    }

    /**
     * The response goes out through the AsyncResponse when the future completes. The return value
     * is always null of type M.
     */
    def pipeContent[M](mapper: U => M): M = {
      thor.resource.thoricute(new Thor2(ar = thor.ar, resource = thor.resource, validator = thor.validator, runner = thor.runner, andThenOption = thor.andThenOption,
        resultMapper = Some(mapper), isAsync = thor.isAsync))
      null.asInstanceOf[M]
    }
  }

  class AskFinishTypeWithPipeContent[+V, R, U](thor: Thor2[V, R, U, Nothing]) extends AskFinishType[V, R, U](thor) {

    private def selfMapper(u: U): U = u

    /**
     * With the identity mapper, the unmapped value becomes the entity.
     */
    def pipeContent(): U = {
      pipeContent(selfMapper _)
      null.asInstanceOf[U]
    }

    /**
     * Overridden so that the returned builder keeps pipeContent().
     */
    override def andThen(pf: PartialFunction[Try[R], Any]): AskFinishTypeWithPipeContent[V, R, U] = new AskFinishTypeWithPipeContent(
      new Thor2(ar = thor.ar, resource = thor.resource, validator = thor.validator, runner = thor.runner, andThenOption = Some(pf), isAsync = thor.isAsync)
    )
  }

  class SyncAskRunAskValidate(private val thor: Thor2[Nothing, Nothing, Nothing, Nothing]) {
    def validate[V](validator: => Future[V]): SyncAskRunAfterValidate[V] = {
      new SyncAskRunAfterValidate(new Thor2(ar = thor.ar, resource = thor.resource, validator = Some(() => validator), isAsync = thor.isAsync))
    }

    /**
     * In sync mode U is R, so the entity is the runner's result.
     */
    def run[R](runner: => Future[R]) = new AskFinishTypeWithPipeContent[Nothing, R, R](new Thor2[Nothing, R, R, Nothing](ar = thor.ar, resource = thor.resource, runner = (v) => runner, isAsync = thor.isAsync))
  }

  class SyncAskRunAfterValidate[V](thor: Thor2[V, Nothing, Nothing, Nothing]) {
    def run[R](runner: V => Future[R]) =
      new AskFinishTypeWithPipeContent[V, R, R](new Thor2(ar = thor.ar, resource = thor.resource, validator = thor.validator, runner = runner, isAsync = thor.isAsync))

    def run[R](runner: => Future[R]) =
      new AskFinishTypeWithPipeContent[V, R, R](new Thor2(ar = thor.ar, resource = thor.resource, validator = thor.validator, runner = (v) => runner, isAsync = thor.isAsync))
  }

  // Carries everything a request needs: the optional validator, the runner fed with its result,
  // the optional result mapper and the optional callback run after the action completes.
  class Thor2[VALIDATION_RESPONSE, ACTION_RESPONSE, UNMAPPED_API_RESPONSE, MAPPED_API_RESPONSE]
  (
    val ar: AsyncResponse,
    val resource : BaseResource,
    val validator: Option[() => Future[VALIDATION_RESPONSE]] = None,
    val runner: VALIDATION_RESPONSE => Future[ACTION_RESPONSE] = null,
    val resultMapper: Option[UNMAPPED_API_RESPONSE => MAPPED_API_RESPONSE] = None,
    val andThenOption: Option[PartialFunction[Try[ACTION_RESPONSE], Any]] = None,
    val isAsync: Boolean
  )
}
