/*
 * Wraps a log4j logger named by the given class string.
 */
package com.soltevo.oncloud.server.logging

import org.apache.log4j.LogManager

case class CloudSyncLoggable(loggerClass: String = getClass.toString) {
  val logger = LogManager.getLogger(loggerClass)
}
