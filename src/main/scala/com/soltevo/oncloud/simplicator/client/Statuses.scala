/*
 * Whether the simplicator at a URI answers: reachable when it gives any HTTP answer, unreachable
 * when no connection can be made or no answer comes within the timeout.
 */
package com.soltevo.oncloud.simplicator.client

import java.net.{HttpURLConnection, URL}

import com.fasterxml.jackson.core.`type`.TypeReference

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

object Statuses extends Enumeration {
  type Status = Value
  val REACHABLE, UNREACHABLE = Value

  class StatusType extends TypeReference[Statuses.type]

  def status(uri: String, timeout: FiniteDuration = 5.seconds)(implicit ec: ExecutionContext): Future[Status] = Future {
    Try {
      val connection = new URL(uri).openConnection().asInstanceOf[HttpURLConnection]
      connection.setConnectTimeout(timeout.toMillis.toInt)
      connection.setReadTimeout(timeout.toMillis.toInt)
      try connection.getResponseCode finally connection.disconnect()
    }.map(_ => REACHABLE).getOrElse(UNREACHABLE)
  }
}
