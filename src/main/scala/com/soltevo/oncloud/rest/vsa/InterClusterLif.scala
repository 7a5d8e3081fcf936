/*
 * Holds an inter-cluster interface's details and builds one from a Messages.Lif, copying its
 * fields across.
 */
package com.soltevo.oncloud.rest.vsa

import com.soltevo.oncloud.simplicator.client.zapi.Messages

case class InterClusterLif(name: String, address: String, port: String, node: String, status: String, isPeered: Boolean)

object InterClusterLif {
  /**
   * Status is stored as its toString text, and isPeered is always false for values built here.
   */
  def apply(lif: Messages.Lif): InterClusterLif = InterClusterLif(lif.interfaceName, lif.address, lif.port, lif.node, lif.status.toString, isPeered = false)
}
