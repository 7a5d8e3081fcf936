/*
 * Builds every candidate name from 1 up to the cap, drops those already taken and keeps the
 * requested count.
 */
package com.soltevo.oncloud.capacity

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
