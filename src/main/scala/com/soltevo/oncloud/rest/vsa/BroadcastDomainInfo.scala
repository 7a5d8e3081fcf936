/*
 * Carries a broadcast domain name, its IP space and its MTU.
 */
package com.soltevo.oncloud.rest.vsa

case class BroadcastDomainInfo(broadcastDomain: String, ipSpace: String, mtu: Int)
