/*
 * Builds JAX-RS responses for an AsyncResponse through a fluent chain: sync or async starts a
 * Thor2, validate optionally adds a validator, run adds the action, andThen adds a callback, and
 * noContent or pipeContent hands the finished Thor2 to thoricute. Each step builds a new Thor2
 * that copies the earlier fields. thoricute runs the validator and then the action. It resumes the
 * AsyncResponse once, right after validation in async mode (202) and after the action in sync mode
 * (204 or 200).
 */
package com.soltevo.oncloud.rest2

import java.util.concurrent.TimeUnit

import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl}
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.server.OccmActorServer

import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.core.Response
import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

object BaseResource {

  /**
   * Holds the state of one chain. runner defaults to null, and thoricute calls it unconditionally,
   * so every chain that reaches thoricute goes through a run method first.
   */
  class Thor2[VALIDATION_RESPONSE,ACTION_RESPONSE,UNMAPPED_API_RESPONSE,MAPPED_API_RESPONSE](
      val ar: AsyncResponse
      ,val resource: BaseResource
      ,val validator: Option[() => Future[VALIDATION_RESPONSE]] = None
      ,val runner: (VALIDATION_RESPONSE => Future[ACTION_RESPONSE]) = null
      ,val resultMapper: Option[UNMAPPED_API_RESPONSE => MAPPED_API_RESPONSE] = None
      ,val andThenOption: Option[PartialFunction[Try[ACTION_RESPONSE], Any]] = None
      ,val isAsync:Boolean) {

  }

  class AskFinishType[+V,R,U](thor: Thor2[V,R,U,Nothing]) {

    /**
     * Replaces any earlier callback, so only the last andThen in a chain takes effect.
     */
    def andThen(pf: PartialFunction[Try[R], Any]):AskFinishType[V,R,U] = new AskFinishType(new Thor2(thor.ar
      ,thor.resource
      ,thor.validator
      ,thor.runner
      ,andThenOption = Some(pf)
      ,isAsync = thor.isAsync))

    def noContent(): Unit = {
      //sync/async depends on whether user defined validation function
      thor.resource.thoricute(new Thor2(thor.ar
        ,thor.resource
        ,thor.validator
        ,thor.runner
        ,andThenOption = thor.andThenOption
        ,isAsync = thor.isAsync))
    }

    /**
     * The real response goes out through ar inside thoricute. The value returned is always null
     * and only lets the calling method keep its declared return type.
     */
    def pipeContent[M](mapper: U => M): M = {
      thor.resource.thoricute(new Thor2(thor.ar
        ,thor.resource
        ,thor.validator
        ,thor.runner
        , Some(mapper)
        ,thor.andThenOption
        ,thor.isAsync))
      null.asInstanceOf[M]
    }
  }

  class AskFinishTypeWithPipeContent[+V,R,U](thor: Thor2[V,R,U,Nothing]) extends AskFinishType[V,R,U](thor) {

    /**
     * Uses the identity mapper, so the response entity is the raw value of the future that
     * thoricute answers with.
     */
    def pipeContent(): U = {
      pipeContent(selfMapper)
      null.asInstanceOf[U]
    }

    private def selfMapper(u:U):U = u

    override def andThen(pf: PartialFunction[Try[R], Any]):AskFinishTypeWithPipeContent[V,R,U] =
      new AskFinishTypeWithPipeContent(new Thor2(thor.ar
        ,thor.resource
        ,thor.validator
        ,thor.runner
        ,andThenOption = Some(pf)
        ,isAsync = thor.isAsync))

  }

  class AsyncAskRunAfterValidate[V](thor: Thor2[V,Nothing,Nothing,Nothing]) {
    /**
     * U is V here because async mode answers with the validation result, not the action result.
     */
    def run[R](runner: V => Future[R]):AskFinishTypeWithPipeContent[V,R,V] =
      new AskFinishTypeWithPipeContent(new Thor2(thor.ar
        ,thor.resource
        ,thor.validator
        ,runner
        ,isAsync = thor.isAsync))

    def run[R](runner: => Future[R]):AskFinishTypeWithPipeContent[V,R,V] =
      new AskFinishTypeWithPipeContent(new Thor2(thor.ar
        ,thor.resource
        ,thor.validator
        ,_ => runner
        ,isAsync = thor.isAsync))
  }

  class AsyncAskRunAskValidate(private val thor: Thor2[Nothing,Nothing,Nothing,Nothing]) {
    def validate[V](validator: => Future[V]):AsyncAskRunAfterValidate[V] =
      new AsyncAskRunAfterValidate(new Thor2(thor.ar
        ,thor.resource
        ,validator = Some(() => validator)
        ,isAsync = thor.isAsync))

    /**
     * With no validator the runner gets null and ignores it. U is Unit because async mode then
     * answers with an already completed Unit future.
     */
    def run[R](runner: => Future[R]):AskFinishType[Nothing,R,Unit] =
      new AskFinishType(new Thor2(thor.ar
        ,thor.resource
        ,runner = (_: Any) => runner
        ,isAsync = thor.isAsync
      ))

  }

  class SyncAskRunAfterValidate[V](thor: Thor2[V,Nothing,Nothing,Nothing]) {
    /**
     * U is R here because sync mode waits for and answers with the action result.
     */
    def run[R](runner: V => Future[R]):AskFinishTypeWithPipeContent[V,R,R] =
      new AskFinishTypeWithPipeContent(new Thor2(thor.ar
        ,thor.resource
        ,thor.validator
        ,runner
        ,isAsync = thor.isAsync))

    def run[R](runner: => Future[R]):AskFinishTypeWithPipeContent[V,R,R] =
      new AskFinishTypeWithPipeContent(new Thor2(thor.ar
        ,thor.resource
        ,thor.validator
        ,_ => runner
        ,isAsync = thor.isAsync))
  }

  class SyncAskRunAskValidate(private val thor: Thor2[Nothing,Nothing,Nothing,Nothing]) {
    def validate[V](validator: => Future[V]):SyncAskRunAfterValidate[V] =
      new SyncAskRunAfterValidate(new Thor2(thor.ar
        ,thor.resource
        ,validator = Some(() => validator)
        ,isAsync = thor.isAsync))

    def run[R](runner: => Future[R]):AskFinishTypeWithPipeContent[Nothing,R,R] =
      new AskFinishTypeWithPipeContent(new Thor2(thor.ar
        ,thor.resource
        ,runner = (_: Any) => runner
        ,isAsync = thor.isAsync))
  }
}

abstract class BaseResource extends Loggable{
  import BaseResource._

  import com.soltevo.oncloud.futures._
  /**
   * Execution context for every Future combinator used below, including the onComplete in
   * thoricute.
   */
  implicit val ec = OccmActorServer.ec
  //Handy function to convert result or exception into failed/successful future in order to keep consistent code style
  def ctf[R](r: R):Future[R] = Future.tryInFuture(r)
  implicit lazy val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl()

  /**
    * Switch to asynchronous mode
    */
  def async(ar: AsyncResponse) : AsyncAskRunAskValidate = {
    // Sets a six-minute timeout on the AsyncResponse, whether the request is sync or async.
    ar setTimeout (6, TimeUnit.MINUTES)
    new AsyncAskRunAskValidate(new Thor2(ar, this, isAsync = true))
  }

  /**
    * Switch to synchronous mode
    */
  def sync(ar: AsyncResponse) : SyncAskRunAskValidate = {
    ar setTimeout (6, TimeUnit.MINUTES)
    new SyncAskRunAskValidate(new Thor2(ar, this, isAsync = false))
  }

  //Invoke this method only when you finished composing the Future.
  protected def thoricute[V,R,U,M](thor:Thor2[V,R,U,M]):Future[Any] = {
    val validationFuture = thor.validator map { _() }
    // Without a validator the runner starts at once with null. With one, the runner starts only
    // after validation succeeds, and a failed validation also fails the action future.
    val actionFuture:Future[R] = validationFuture.fold(thor.runner(null.asInstanceOf[V])) { _ flatMap thor.runner }
    // When auditing is enabled for the request context, the audit group is closed on the action
    // future, in async mode as well.
    if(requestContext.auditEnabled) auditGroupFacade endFutureAuditGroup(requestContext,actionFuture)

    // The callback is attached to the action future, not to the future used for the response.
    val andThenFuture = thor.andThenOption map { pf => actionFuture andThen pf }
    // In async mode the client gets an answer as soon as validation ends, or at once if there is
    // no validator, while the action keeps running. Sync mode waits for the action.
    val returnFuture = if(thor.isAsync) { validationFuture.getOrElse(Future.successful(())) }else{ actionFuture }

    returnFuture onComplete {
      // With no mapper the body is empty: 202 in async mode, 204 in sync mode.
      case Success(v) => thor.ar resume thor.resultMapper.fold{
        if (thor.isAsync) Response.accepted().build() else Response.noContent().build()
      }{ mapper =>
        // Cast to Any => Any because the value's type depends on the mode: the validation result
        // in async mode, the action result in sync mode.
        val mv = mapper.asInstanceOf[Any => Any](v)
        if(thor.isAsync){
          //if mapper defined and is async request, put the result JSON into entity
          Response.accepted().entity(mv).build()
        }else{
          //if mapper defined and is sync request, just return the result JSON
          mv match {
            // A null or None result becomes 204. Any other value, including Some, is sent as a 200
            // entity.
            case null | None => Response.noContent().build()
            case _ => Response.ok(mv).build()
          }
        }
      }
      // On failure the AsyncResponse is resumed with the throwable, so the container builds the
      // error response.
      case Failure(t) => thor.ar resume t
    }

    // Returns the future with the callback attached if there is one, otherwise the action future.
    andThenFuture getOrElse actionFuture
  }
}
