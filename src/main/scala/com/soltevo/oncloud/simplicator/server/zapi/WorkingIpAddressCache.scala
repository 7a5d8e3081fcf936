/*
 * Maps the exact address string a client sent to the addresses the server should use for it, and
 * falls back to splitting that string on commas until an entry is registered. Both methods lock
 * the same instance, so reads and writes of the shared map never interleave.
 */
package com.soltevo.oncloud.simplicator.server.zapi

import scala.collection.mutable

/**
 *  Client of ZAPI service API may pass in a list of IP addresses (delimited by comma) where a single IP address is
 *  expected. When multiple IP addresses are passed in, the server chooses one that works.
 *
 *  Clients may also rely on the server to choose the IP address for them.
 *
 *  In any case, clients need to be able to call ZAPI service subsequently with the same IP address all the time.
 *  This cache maps the IP address string passed in by the client to the array of IP addresses that should be used
 *  for it, so that subsequent calls work with the IP address that was registered.
 */
class WorkingIpAddressCache {
  /**
   * Keys are the raw client strings with no normalization, so "a,b" and "b,a" are separate
   * entries.
   */
  private val ipAddressCache = new mutable.HashMap[String, Array[String]]()

  /**
   * If the IP address string passed in has been registered before, return the array of IP addresses cached;
   * otherwise split the IP address string by comma.
   *
   * @param ipStr IP address string passed in by the client.
   * @return the IP addresses to try for the given string.
   */
  def addressArray(ipStr: String): Array[String] = this.synchronized {
    ipAddressCache.getOrElse(ipStr, ipStr.split(","))
  }

  /**
   * Cache the IP address string passed in by the client with the array of IP addresses to use for it.
   *
   * @param ipStr IP address string passed in by the client.
   * @param ipAddresses The IP addresses to use for this string.
   */
  def register(ipStr: String, ipAddresses: Array[String]) = this.synchronized {
    // Registering the same string again replaces the earlier addresses.
    ipAddressCache.update(ipStr, ipAddresses)
  }
}
