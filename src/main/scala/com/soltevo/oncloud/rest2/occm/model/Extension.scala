/*
 * Converts extensions between API shapes and the dao entity: requests become entities through
 * toEntity, and entities become flat string responses through fromEntity.
 */
package com.soltevo.oncloud.rest2.occm.model

import com.soltevo.oncloud.extension.dao
import com.soltevo.oncloud.rest2.validation.PatternValidators._
import com.soltevo.oncloud.rest2.validation._

case class ExtensionRequest(name: ExtensionName, url: Uri, description: Option[String]) {
  /**
   * A missing description is passed to the entity as null.
   */
  def toEntity = new dao.Extension(name, url, description.orNull)
}

case class ExtensionResponse(publicId: String, name: String, url: String, description: String)

object ExtensionResponse {
  def fromEntity(extension: dao.Extension) = ExtensionResponse(
    extension.publicId, extension.name, extension.url, extension.description)
}
