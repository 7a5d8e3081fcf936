/*
 * Stores a generated key pair, its signing request and any issued certificate as a JPA entity in
 * the oncloud catalog. The private key column goes through a custom Hibernate encrypted-string
 * type, and a named delete query prunes other rows.
 */
package com.soltevo.oncloud.modules.encryption.model

import javax.persistence.{Entity, NamedQueries, NamedQuery, Table}

import com.soltevo.oncloud.common.model.BaseEntity
import org.hibernate.annotations.Type

import scala.annotation.meta.field
import scala.beans.BeanProperty

object CertificationInfo {
  def apply(publicKey: String, privateKey: String, csr: String) = {
    new CertificationInfo(publicKey, privateKey, csr, null, false)
  }

  /**
   * Passing a certificate marks the record active, while the three-argument form leaves
   * certificate null and active false.
   */
  def apply(publicKey: String, privateKey: String, csr: String, delegateCertification: String) = {
    new CertificationInfo(publicKey, privateKey, csr, delegateCertification, true)
  }

  final val REMOVE_ALL_BUT_ACTIVE = "REMOVE_ALL_BUT_ACTIVE"
}

@Entity
@Table(catalog = "oncloud")
@NamedQueries(Array(
  new NamedQuery(name = CertificationInfo.REMOVE_ALL_BUT_ACTIVE,
    query = "DELETE FROM CertificationInfo ci WHERE ci.publicId <>:publicId")
))
case class CertificationInfo(@BeanProperty var publicKey: String,
                             @BeanProperty @(Type @field)(`type` = "com.soltevo.oncloud.common.db.EncryptedStringType") var privateKey: String,
                             @BeanProperty var csr: String,
                             @BeanProperty var certificate: String,
                             @BeanProperty var active: Boolean) extends BaseEntity {

  /**
   * JPA needs this no-argument constructor to build instances when loading rows.
   */
  def this() = this(null, null, null, null, false)
}
