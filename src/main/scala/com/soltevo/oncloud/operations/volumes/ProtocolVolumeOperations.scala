/*
 * Holds the base traits for protocol-specific volume work. Every implementation gets logging and a
 * working environment operations object. The create and delete variants each declare one
 * asynchronous method that a concrete protocol class implements.
 */
package com.soltevo.oncloud.operations.volumes

import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.operations.workingenvironments.GeneralWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.storage.model.StorageRequest
import com.soltevo.oncloud.simplicator.client.zapi.Messages.ZapiCredentials

import scala.concurrent.Future

trait ProtocolVolumeOperations extends Loggable {
  val generalWorkingEnvironmentOperations = new GeneralWorkingEnvironmentOperations()
}

trait ProtocolCreateVolumeOperations extends ProtocolVolumeOperations {
  /**
   * Like the field above, each instance that mixes in this trait builds its own object when it is
   * constructed.
   */
  val generalVolumeOperations = new GeneralVolumeOperations()

  def createVolume(credentials: ZapiCredentials,
                   storageRequest: StorageRequest,
                   suitableAggregateName: String,
                   weName: String): Future[String]
}

trait ProtocolDeleteVolumeOperations extends ProtocolVolumeOperations {
  def deleteVolumeProtocolData(credentials: ZapiCredentials,
                               svmName: String,
                               weName: String,
                               volumeName: String): Future[String]
}
