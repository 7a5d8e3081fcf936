/*
 * Access to the user-to-working-environment grants.
 */
package com.soltevo.oncloud.userworkingenvironment.dao

import com.soltevo.oncloud.common.dao.{BaseEntityDaoImpl, Persistence}
import com.soltevo.oncloud.userworkingenvironment.model.UserWorkingEnvironment

class UserWorkingEnvironmentDao extends BaseEntityDaoImpl[UserWorkingEnvironment] {

  /**
   * Drops every user's grant to the working environment; returns the number of grants removed.
   */
  def removeByWorkingEnvironmentPublicId(workingEnvironmentPublicId: String): Int = Persistence.inTransaction { em =>
    em.createQuery("DELETE FROM UserWorkingEnvironment uwe WHERE uwe.workingEnvironmentPublicId = :publicId")
      .setParameter("publicId", workingEnvironmentPublicId)
      .executeUpdate()
  }
}
