/*
 * The debug log of the calls the simplicator and the server make to outside services: one log4j
 * logger for each of them (api, azure, ipa, mediator) under the parent logger "simplicator.debug",
 * whose level the configured debug log level sets. "off" silences them, "debug" logs each call and
 * its outcome, and "verbose" also logs the bodies that services answer with.
 */
package com.soltevo.oncloud.simplicator.server.debug

import org.apache.log4j.{Level, Logger}

object DebugLogger {

  private val parent = Logger.getLogger("simplicator.debug")

  class DebugChannel(name: String) {
    val logger: Logger = Logger.getLogger(s"simplicator.debug.$name")

    def isDebugEnabled(): Boolean = logger.isDebugEnabled

    /**
     * A request and the response to it; the response's first line only unless verbose.
     */
    def debug(request: String, response: String): Unit = if (logger.isDebugEnabled) {
      logger.debug(request)
      logger.debug(if (logger.isTraceEnabled) response else response.linesWithSeparators.take(1).mkString.trim)
    }
  }

  class IpaChannel extends DebugChannel("ipa") {
    def successJson(url: String, content: String, response: String): Unit = {
      logger.debug(s"[Request] $url $content")
      logger.trace(s"[Response] $url $response")
    }

    def failureJson(url: String, content: String, error: Throwable): Unit =
      logger.debug(s"[ResponseError] $url $content", error)
  }

  val api = new DebugChannel("api")
  val azure = new DebugChannel("azure")
  val mediator = new DebugChannel("mediator")
  val ipa = new IpaChannel

  def off(): Unit = parent.setLevel(Level.OFF)

  def debug(): Unit = parent.setLevel(Level.DEBUG)

  def verbose(): Unit = parent.setLevel(Level.TRACE)
}
