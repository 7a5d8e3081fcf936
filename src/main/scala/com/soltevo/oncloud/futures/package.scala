/*
 * Future helpers shared by the whole program: the Success marker (as a value and as a completed
 * future), sequential traversal, Try-to-Future conversion, andThenFuture (an andThen that waits for
 * its side effect), always (a cleanup after either outcome) and the Future companion additions
 * retry and tryInFuture.
 */
package com.soltevo.oncloud

import scala.concurrent.{CanAwait, ExecutionContext, Future, Promise}
import scala.concurrent.duration.Duration
import scala.language.implicitConversions
import scala.util.{Failure, Try}

package object futures {

  /**
   * The result of an action that has nothing else to return; callable with or without parentheses.
   */
  def Success(): String = "Success"

  /**
   * A future already completed with Success, written FSuccess, FSuccess() or FSuccess[T](). The type
   * parameter, or the future type FSuccess is expected as, is the type of the value the future holds:
   * Success for String (the default where nothing fixes the type) and Any, () for Unit. No other
   * type has a success value, so FSuccess expected as, say, a Future[Seq[String]] does not compile.
   */
  object FSuccess extends Future[String] {
    private val completed: Future[String] = Future.successful(Success())

    def apply[T]()(implicit value: SuccessValue[T]): Future[T] = Future.successful(value.value)

    implicit def asUnitFuture(fSuccess: FSuccess.type): Future[Unit] = apply[Unit]()

    def onComplete[U](f: Try[String] => U)(implicit executor: ExecutionContext): Unit = completed.onComplete(f)
    def isCompleted: Boolean = true
    def value: Option[Try[String]] = completed.value
    def ready(atMost: Duration)(implicit permit: CanAwait): this.type = this
    def result(atMost: Duration)(implicit permit: CanAwait): String = completed.result(atMost)
  }

  type FResult = Future[String]

  /**
   * The value a successful action without a result of its own holds, by the type it is read as.
   */
  class SuccessValue[T](val value: T)

  object SuccessValue extends OtherSuccessValues {
    implicit val success: SuccessValue[String] = new SuccessValue(Success())
  }

  trait OtherSuccessValues {
    implicit val unit: SuccessValue[Unit] = new SuccessValue(())
    implicit val any: SuccessValue[Any] = new SuccessValue(Success())
  }

  /**
   * Runs f on each element only after the future of the previous element has completed successfully,
   * so at most one runs at a time; the results keep the order of the elements and the first failure
   * stops the traversal.
   */
  def serializeFutures[A, B](elements: Iterable[A])(f: A => Future[B])(implicit ec: ExecutionContext): Future[List[B]] =
    elements.foldLeft(Future.successful(List.empty[B])) { (previous, element) =>
      previous.flatMap(results => f(element).map(_ :: results))
    }.map(_.reverse)

  def tryToFuture[T](t: Try[T]): Future[T] = Future.fromTry(t)

  implicit class FutureOps[T](val future: Future[T]) extends AnyVal {
    /**
     * Like andThen, but the returned future completes only after the future that the side effect
     * returns has completed; it then holds this future's own result, whatever the side effect's outcome.
     */
    def andThenFuture(pf: PartialFunction[Try[T], Future[Any]])(implicit ec: ExecutionContext): Future[T] = {
      val done = Promise[T]()
      future.onComplete { result =>
        Try(pf.applyOrElse(result, (_: Try[T]) => Future.successful(()))).getOrElse(Future.successful(()))
          .onComplete(_ => done.complete(result))
      }
      done.future
    }

    /**
     * Runs cleanup once this future has completed, whatever its outcome, and waits for it when it is
     * a future itself; the result is this future's own.
     */
    def always(cleanup: => Any)(implicit ec: ExecutionContext): Future[T] =
      andThenFuture { case _ =>
        cleanup match {
          case f: Future[_] => f
          case _ => Future.successful(())
        }
      }
  }

  implicit class FutureValueOps[T](val future: Future[T]) extends AnyVal {
    /**
     * Once this future has succeeded, its value is replaced by b; a failure stays as it is.
     */
    def ^^^[B](b: => B)(implicit ec: ExecutionContext): Future[B] = future.map(_ => b)
  }

  implicit class FutureCompanionOps(val companion: Future.type) extends AnyVal {
    /**
     * Evaluates action once, and again after each failure, at most retries more times; the last
     * failure is the result.
     */
    def retry[T](action: => Future[T], retries: Int)(implicit ec: ExecutionContext): Future[T] =
      action.recoverWith { case _ if retries > 0 => retry(action, retries - 1) }

    /**
     * Evaluates body at once and holds its value, or the exception it threw, in a completed future.
     * A second argument list may map that exception: Future.tryInFuture { ... } { t => new X(t) }.
     */
    def tryInFuture[T](body: => T): TriedFuture[T] = new TriedFuture(Try(body))
  }

  class TriedFuture[T](tried: Try[T]) extends Future[T] {
    private val completed = Future.fromTry(tried)

    def apply(mapFailure: Throwable => Throwable): Future[T] = tried match {
      case Failure(t) => Future.failed(mapFailure(t))
      case _ => completed
    }

    def onComplete[U](f: Try[T] => U)(implicit executor: ExecutionContext): Unit = completed.onComplete(f)
    def isCompleted: Boolean = true
    def value: Option[Try[T]] = completed.value
    def ready(atMost: Duration)(implicit permit: CanAwait): this.type = this
    def result(atMost: Duration)(implicit permit: CanAwait): T = tried.get
  }
}
