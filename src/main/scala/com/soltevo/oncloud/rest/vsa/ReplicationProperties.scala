/*
 * Holds two string sequences, peers and replication targets, kept side by side.
 */
package com.soltevo.oncloud.rest.vsa

case class ReplicationProperties(peers: Seq[String], replicationTargets: Seq[String])
