/*
 * Grants one user access to one working environment, named by its public id and its type (VSA or
 * ON_PREM); the rows belong to the user through the user_id column.
 */
package com.soltevo.oncloud.userworkingenvironment.model

import javax.persistence.{Entity, Table}

import com.soltevo.oncloud.common.model.BaseEntity

import scala.beans.BeanProperty

@Entity
@Table(catalog = "oncloud")
class UserWorkingEnvironment(@BeanProperty var workingEnvironmentPublicId: String,
                             @BeanProperty var workingEnvironmentType: String) extends BaseEntity {

  def this() = this(null, null)
}
