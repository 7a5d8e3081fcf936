/*
 * Adds the path prefix and file extension for mediator update metadata.
 */
package com.soltevo.oncloud.update

trait MediatorUpdateS3Operations extends UpdateS3Operations {
  lazy val MEDIATOR_UPDATE_PREFIX = "ontap/mediator-update"
  lazy val METADATA_FILE_EXTENSION = "json"
}
