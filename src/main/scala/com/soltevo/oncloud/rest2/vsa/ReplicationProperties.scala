/*
 * Pairs two string lists: peers and replication targets, either possibly empty.
 */
package com.soltevo.oncloud.rest2.vsa

case class ReplicationProperties(
                                  peers: Seq[String],
                                  replicationTargets: Seq[String])
