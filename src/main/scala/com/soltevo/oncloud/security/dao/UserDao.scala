/*
 * Access to users: by public id through the base DAO, by email (the login name), the user of the current request, and how
 * many users a tenant has. The user scheduled tasks run as ("system_sched", see
 * RequestContext.headless) comes with the schema, so removing all users leaves it in place.
 */
package com.soltevo.oncloud.security.dao

import com.soltevo.oncloud.common.dao.{BaseEntityDaoImpl, Persistence}
import com.soltevo.oncloud.security.model.User

class UserDao extends BaseEntityDaoImpl[User] {

  /**
   * The user the current request runs for; throws when the request has none (headless flows).
   */
  def currentUser(): User = requestContext.currentUser

  /**
   * Removes the users a setup created (setup runs this before it starts over).
   */
  override def removeAll(): Unit = Persistence.inTransaction { em =>
    getAll().filterNot(_.publicId == UserDao.SchedulerPublicId).foreach(user => em.remove(em.merge(user)))
  }

  /**
   * The user with this email (the login name); None when there is none.
   */
  def getByEmail(email: String): Option[User] =
    executeQueryString[User]("SELECT u FROM User u WHERE u.email = :email", Seq("email" -> email))

  def numberOfUsersByTenantId(tenantPublicId: String): Long = Persistence.inTransaction { em =>
    em.createQuery("SELECT COUNT(u) FROM User u WHERE u.tenant.publicId = :tenantId", classOf[java.lang.Long])
      .setParameter("tenantId", tenantPublicId)
      .getSingleResult
  }
}

object UserDao {
  final val SchedulerPublicId = "system_sched"
}
