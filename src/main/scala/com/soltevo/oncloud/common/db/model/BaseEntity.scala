/*
 * Declares the integer key and public string identifier every entity exposes.
 */
package com.soltevo.oncloud.common.db.model

/**
  * The mixin to define the basic attributes of the entity class
  */
trait BaseEntity {
  def id: Int
  def publicId: String
}
