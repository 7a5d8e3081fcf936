/*
 * One setting of the legacy configuration table: a key and its text value (oncloud.config,
 * columns config_key and config_value).
 */
package com.soltevo.oncloud.config

import javax.persistence.{Column, Entity, Table}

import com.soltevo.oncloud.common.model.BaseEntity

import scala.annotation.meta.field
import scala.beans.BeanProperty

@Entity
@Table(catalog = "oncloud")
case class Config(@BeanProperty @(Column @field)(unique = true, nullable = false) var configKey: String,
                  @BeanProperty @(Column @field)(length = 4000) var configValue: String) extends BaseEntity {
  def this() = this(null, null)
}
