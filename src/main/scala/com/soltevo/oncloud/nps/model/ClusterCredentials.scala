/*
 * The user name and password of a storage cluster's management account, kept in their own row
 * that a working environment owns; the password is stored encrypted. A copy is a new row (new
 * public id), which is how a password change replaces the credentials.
 */
package com.soltevo.oncloud.nps.model

import javax.persistence.{Entity, Table}

import com.soltevo.oncloud.common.model.BaseEntity
import org.hibernate.annotations.Type

import scala.beans.BeanProperty

@Entity
@Table(catalog = "oncloud")
case class ClusterCredentials(@BeanProperty var userName: String,
                              @BeanProperty @(Type @scala.annotation.meta.field)(`type` = "com.soltevo.oncloud.common.db.EncryptedStringType") var password: String) extends BaseEntity {

  def this() = this(null, null)

  override def toString = s"ClusterCredentials(userName=$userName, password=******)"
}
