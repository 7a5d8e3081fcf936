/*
 * Builds AWS tags for a VSA working environment's volumes and snapshots. snapshotTags merges the
 * volume's own tags with environment tags, then adds fixed tool, device-type, instance and name
 * tags; volumeDevice supplies the attachment device.
 */
package com.soltevo.oncloud.operations.workingenvironments

import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.simplicator.client.aws._
import com.soltevo.oncloud.workingenvironment.execution.vsa.DeviceTypes
import com.soltevo.oncloud.workingenvironment.model._

object VsaWorkingEnvironmentOperations {

  def resourceTags(workingEnvironment: VsaWorkingEnvironment): Map[String, String] = {
    Map("WorkingEnvironment" -> workingEnvironment.name, "WorkingEnvironmentId" -> workingEnvironment.publicId)
  }

  def volumeNameTag(volume: Messages.Volume, weName: String): String = {
    s"${DeviceTypes.read(volumeDevice(volume))}::$weName"
  }

  def snapshotTags(workingEnvironment: VsaWorkingEnvironment, volume: Messages.Volume, instanceId: String): Map[String, String] = {
    val result: Map[String, String] = resourceTags(workingEnvironment)
    val device = volumeDevice(volume)
    // On duplicate keys the right-hand map wins, so the environment and fixed tags replace volume
    // tags; volume tags starting with aws: are dropped.
    volume.tags.filterNot(_._1.startsWith("aws:")) ++ result ++ Map(
      "Tool" -> "CloudManager", "Type" -> DeviceTypes.read(device).toString, "InstanceId" -> instanceId, "Name" -> volumeNameTag(volume, workingEnvironment.name)
    )
  }

  def volumeDevice(volume: Messages.Volume): String = {
    // An unattached volume throws ResourceNotFoundException, so volumeNameTag and snapshotTags
    // fail too.
    val map = volume.attachment.fold(throw new ResourceNotFoundException(s"No attachment to volume: ${volume.volumeId}")) {
      (attachment) => attachment.device
    }
    map
  }
}
