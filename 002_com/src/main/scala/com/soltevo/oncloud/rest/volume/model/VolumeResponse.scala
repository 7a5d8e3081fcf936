/*
 * Requires implementers to expose two string values, name and svmName, together.
 */
package com.soltevo.oncloud.rest.volume.model

trait VolumeIdentifier {
  val name: String
  val svmName: String
}
