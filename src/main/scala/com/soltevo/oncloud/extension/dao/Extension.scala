/*
 * An extension: a named external link (name, url, description) users can open from the product.
 */
package com.soltevo.oncloud.extension.dao

import javax.persistence.{Entity, Table}

import com.soltevo.oncloud.common.model.BaseEntity

import scala.annotation.meta.field
import scala.beans.BeanProperty

@Entity
@Table(catalog = "oncloud")
class Extension(@BeanProperty var name: String,
                @BeanProperty var url: String,
                @BeanProperty var description: String) extends BaseEntity {
  def this() = this(null, null, null)
}
