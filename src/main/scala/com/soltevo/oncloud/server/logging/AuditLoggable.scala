/*
 * Gives each mixing class a log4j logger named after its runtime class.
 */
package com.soltevo.oncloud.server.logging

import org.apache.log4j.{LogManager, Logger}

trait AuditLoggable {
  val logger: Logger = LogManager.getLogger(this.getClass);
}
