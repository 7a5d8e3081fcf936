/*
 * Keeps at most one Server in an Option field: boot constructs and stores it, and shutdown stops
 * the stored server, or only logs if none is held.
 */
package com.soltevo.oncloud.simplicator.server

import com.soltevo.oncloud.common.ConfigFactory
import com.soltevo.oncloud.logging.SimplicatorLoggable

class SimplicatorJettyService extends SimplicatorLoggable {

  var server: Option[Server] = None

  def boot() {
    logger.info("Initiating startup sequence")
    server = Some(new Server)
    logger.info("Simplicator is up")
    logger.debug("Simplicator Spray client configuration: " + ConfigFactory.load)
  }

  def shutdown() {
    server match {
      case Some(srv) =>
        logger.info("Initiating shutdown sequence")
        srv.stop()
        logger.info("Simplicator is down")
      case None =>
        logger.info("Simplicator is already down")
    }
    // Cleared after either branch, so a repeated shutdown takes the None path instead of stopping
    // the same server twice.
    server = None
  }
}
