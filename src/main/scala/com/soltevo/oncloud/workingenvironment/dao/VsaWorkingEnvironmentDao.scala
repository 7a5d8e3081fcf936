/*
 * Stores and looks up VsaWorkingEnvironment entities through the base DAO's named queries. Removal
 * also removes the linked cluster credentials and user working-environment links before the entity
 * row. A failed creation either deletes the entity or, when requestContext.fromOccm is set, only
 * flags it as failed.
 */
package com.soltevo.oncloud.workingenvironment.dao

import javax.persistence.Query

import com.soltevo.oncloud.common.dao.{BaseEntityDaoImpl, Persistence}
import com.soltevo.oncloud.nps.dao.ClusterCredentialsDao
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.userworkingenvironment.dao.UserWorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

class VsaWorkingEnvironmentDao extends BaseEntityDaoImpl[VsaWorkingEnvironment] {
  val userWorkingEnvironmentDao = new UserWorkingEnvironmentDao
  val clusterCredentialsDao = new ClusterCredentialsDao

  /**
   * Everything runs in one transaction, with dependents deleted first. An unknown publicId skips
   * the credentials step, and the final delete then matches no row.
   */
  override def removeByPublicId(publicId: String): Unit = Persistence.inTransaction { em =>
    getByPublicId(publicId).foreach(vsa => clusterCredentialsDao.removeByPublicId(vsa.clusterCredentials.publicId))
    userWorkingEnvironmentDao.removeByWorkingEnvironmentPublicId(publicId)

    val query: Query = em.createQuery("DELETE FROM VsaWorkingEnvironment where public_id = :publicId")
    query.setParameter("publicId", publicId)

    query.executeUpdate
  }

  /**
   * Does nothing when no entity has this publicId; otherwise persists failedToCreate = true
   * through save.
   */
  def setFailedToCreateFlag(publicId: String): Unit = {
    getByPublicId(publicId).foreach{ vsa =>
      vsa.failedToCreate = true
      save(vsa)
    }
  }

  /**
   * Requests with fromOccm keep the record but flag it; all other requests delete it along with
   * its dependents.
   */
  def removeWeOrSetFailedToCreateFlag(workingEnvironmentId: String): Unit = {
    if (requestContext.fromOccm)
      setFailedToCreateFlag(workingEnvironmentId)
    else
      removeByPublicId(workingEnvironmentId)
  }

  def workingEnvironmentByTenantId(tenantId : String): Seq[VsaWorkingEnvironment] =
    executeListQuery("WE_BY_CONSUMER_ID", "tenantId" -> tenantId)

  def workingEnvironmentByCreatorId(userId: String): Seq[VsaWorkingEnvironment] =
    executeListQuery("WE_BY_CREATOR_USER_ID", "userId" -> userId)

  /**
   * Reuses the creator query, but only checks whether a single result is defined.
   */
  def workingEnvironmentCreatorByUserExists(userId: String): Boolean =
    executeSingleResultQuery("WE_BY_CREATOR_USER_ID", "userId" -> userId).isDefined

  override def save(t: VsaWorkingEnvironment): VsaWorkingEnvironment = {
    super.save(t)
  }

  def workingEnvironmentByVpcId(vpcId: String): Option[VsaWorkingEnvironment] =
    executeSingleResultQuery("WE_BY_VPC_ID", "vpcId" -> vpcId)

  // Verify working environment name not exists
  def verifyNameNotExits(name: String) {
    val environments = executeListQuery("WE_NAME_EXISTS", "name" -> name)
    if (environments.nonEmpty) {
      throw new BadRequestException(s"Working Environment  with name '${name}' already exists, please choose another.")
    }
  }

  def workingEnvironmentByName(name: String): Option[VsaWorkingEnvironment] =
    executeSingleResultQuery("WE_BY_NAME", "name" -> name)
}
