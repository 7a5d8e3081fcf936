/*
 * Immutable wrapper holding an ordered sequence of DNS server strings.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureDnsServers(dnsServers: Seq[String])
