/*
 * Defines a closed set of three device kinds: boot, root and data. On an instance the boot disk is
 * attached as the first device (sda or xvda), the ONTAP root disk as the second (sdb or xvdb), and
 * every other device holds data.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

object DeviceTypes {
  /**
   * Sealed, so pattern matches on DeviceType get exhaustiveness checks.
   */
  sealed trait DeviceType
  case object boot extends DeviceType
  case object root extends DeviceType
  case object data extends DeviceType

  /**
   * Reads the kind from a device name such as /dev/sda1, /dev/xvdb or xvdg.
   */
  def read(device: String): DeviceType =
    device.stripPrefix("/dev/").replaceFirst("^(xvd|sd)", "").takeWhile(_.isLetter) match {
      case "a" => boot
      case "b" => root
      case _ => data
    }
}
