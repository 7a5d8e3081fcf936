/*
 * Persists one CA certificate string for key managers as a JPA entity, with a no-argument
 * constructor for loading.
 */
package com.soltevo.oncloud.modules.encryption.model

import javax.persistence.{Entity, Table}

import com.soltevo.oncloud.common.model.BaseEntity

import scala.beans.BeanProperty

@Entity
@Table(catalog = "oncloud")
case class KeyManagerCaCertificate(@BeanProperty var certificate: String) extends BaseEntity {
  def this() = this(null)
}
