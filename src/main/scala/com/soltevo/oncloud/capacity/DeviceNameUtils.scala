/*
 * Device names of an instance's disks. AWS and ONTAP name the same disk differently (/dev/sdg,
 * /dev/xvdg, xvdg), so devices are compared by the letters after the sd or xvd prefix. New data
 * disks of an AWS instance get the free names from /dev/xvdg on (the devices before are the boot,
 * root and system disks), /dev/xvdg to /dev/xvdz and then /dev/xvdaa, /dev/xvdab and so on. For
 * Azure, builds every candidate name from 1 up to the cap, drops those already taken and keeps
 * the requested count.
 */
package com.soltevo.oncloud.capacity

object DeviceNameUtils {

  private def letters(device: String): String =
    device.stripPrefix("/dev/").replaceFirst("^(xvd|sd)", "").takeWhile(_.isLetter)

  def isDeviceEqual(device: String, otherDevice: String): Boolean = letters(device) == letters(otherDevice)

  def isDeviceContained(device: String, devices: Seq[String]): Boolean = devices.exists(isDeviceEqual(device, _))

  def nextDeviceNames(existingDeviceNames: Set[String], numOfDisks: Int): Set[String] = {
    val suffixes = ('g' to 'z').map(_.toString) ++ ('a' to 'z').flatMap(first => ('a' to 'z').map(second => s"$first$second"))
    suffixes.iterator.map(suffix => s"/dev/xvd$suffix")
      .filterNot(name => isDeviceContained(name, existingDeviceNames.toSeq))
      .take(numOfDisks).toSet
  }
}

/**
  * Hands out Azure data disk names of the form datadiskN that are not yet in use.
  */
object AzureDeviceNameUtils {

  def nextDeviceNames(existingDeviceLuns: Set[String], numOfDisks: Int, maxNumberOfAllowedDisks: Int): Set[String] = {
    val allLuns = (1 to maxNumberOfAllowedDisks).map(i => s"datadisk$i")
    val sugLuns = allLuns.diff(existingDeviceLuns.toSeq)
    // Lowest free numbers come first and the result may be short: cap 3, existing datadisk2,
    // request 5 yields datadisk1 and datadisk3.
    val newLuns = sugLuns.take(numOfDisks)
    newLuns.toSet
  }

}
