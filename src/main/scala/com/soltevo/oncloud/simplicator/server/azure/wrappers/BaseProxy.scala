/*
 * Gives each proxy an implicit conversion that waits on a Java future inside a Scala Future.
 */
package com.soltevo.oncloud.simplicator.server.azure.wrappers

import scala.concurrent.{ExecutionContext, Future}

abstract class BaseProxy()(implicit ec: ExecutionContext) {
  implicit def JavaFutureToScalaFuture[T](jFuture: java.util.concurrent.Future[T]): Future[T] = Future(jFuture.get())
}
