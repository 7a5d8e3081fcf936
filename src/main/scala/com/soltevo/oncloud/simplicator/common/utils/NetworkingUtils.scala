/*
 * IPv4 address arithmetic on CIDR blocks.
 */
package com.soltevo.oncloud.simplicator.common.utils

import org.apache.commons.net.util.SubnetUtils

object NetworkingUtils {

  /**
   * The address offset places after the network address of cidr: ("10.0.1.0/24", 1) gives
   * "10.0.1.1", the subnet's router.
   */
  def ipInCidr(cidr: String, offset: Int): String = {
    val info = new SubnetUtils(cidr).getInfo
    val address = info.asInteger(info.getNetworkAddress) + offset
    Seq(24, 16, 8, 0).map(shift => (address >>> shift) & 0xff).mkString(".")
  }
}
