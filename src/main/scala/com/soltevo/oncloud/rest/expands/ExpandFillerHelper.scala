/*
 * Adds fill methods to any Seq[Expand] that start the caller's future only when a name matches
 * fieldName case-insensitively or a "*" entry exists; otherwise they return an already completed
 * None.
 */
package com.soltevo.oncloud.rest
package expands

import scala.concurrent.{ExecutionContext, Future}

object ExpandFillerHelper {

  implicit class ExpandHelper(expands: Seq[Expand]) {
    def fillNoRecur[T](fieldName: String, doer: => Future[T])
                      (implicit ec: ExecutionContext): Future[Option[T]] ={
      expands.find(e => e.name.toLowerCase == fieldName.toLowerCase || e.name == "*")
        .fold[Future[Option[T]]](Future.successful(None))(_ => doer.map(Some(_)))
    }

    /**
     * The matched entry's nested expands go to doer, so with "*" doer receives the wildcard's own
     * children.
     */
    def fill[T](fieldName: String, doer: (Seq[Expand]) => Future[T])
               (implicit ec: ExecutionContext): Future[Option[T]] ={
      expands.find(e => e.name.toLowerCase == fieldName.toLowerCase || e.name == "*")
        .fold[Future[Option[T]]](Future.successful(None))(e => doer(e.expands).map(Some(_)))
    }
  }

}
