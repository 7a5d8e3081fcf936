/*
 * Starts doer only when an Expand whose name exactly equals fieldName is found, case-sensitively
 * and with no "*" wildcard; fill hands doer that entry's nested expands.
 */
package com.soltevo.oncloud.rest.expands

import scala.concurrent.{ExecutionContext, Future}

object ExpandFiller {

  def fill[T](fieldName: String, expands: Seq[Expand], doer: (Seq[Expand]) => Future[T])
             (implicit ec: ExecutionContext): Future[Option[T]] =
    expands.find(_.name == fieldName)
      .fold[Future[Option[T]]](Future.successful(None))(e => doer(e.expands).map(Some(_)))

  /**
   * doer is by-name, so its future is created only on a match.
   */
  def fillNoRecur[T](fieldName: String, expands: Seq[Expand], doer: => Future[T])
                    (implicit ec: ExecutionContext): Future[Option[T]] =
    expands.find(_.name == fieldName)
      .fold[Future[Option[T]]](Future.successful(None))(_ => doer.map(Some(_)))

}
