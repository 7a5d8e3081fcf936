/*
 * Persists a key manager's name and address with a username field and value, as a JPA entity in
 * the oncloud catalog.
 */
package com.soltevo.oncloud.modules.encryption.model

import javax.persistence.{Entity, Table}

import com.soltevo.oncloud.common.OccmEnum
import com.soltevo.oncloud.common.model.BaseEntity

import scala.beans.BeanProperty

@Entity
@Table(catalog = "oncloud")
case class KeyManager(@BeanProperty var name: String,
                      @BeanProperty var address: String,
                      @BeanProperty var usernameField: String,
                      @BeanProperty var usernameValue: String) extends BaseEntity {
  def this() = this(null, null, null, null)
}

/**
 * Enumerates the allowed values for usernameField, which the entity itself stores as a plain
 * string.
 */
object UserNameField extends OccmEnum {
  type UserNameField = Value
  val CommonName, EmailAddress, OrganizationalUnitName = Value
}
