/*
 * Lists the cloud (VSA) working environments a user may see, chosen by the user's role the same
 * way as the on-prem ones: a Cloud Manager admin sees all (or one tenant's), a tenant admin the
 * environments of his tenant, a working-environment admin those granted to him. The valid ones are
 * those whose status is ON. calculateStatus asks the environment's describe flow.
 */
package com.soltevo.oncloud.workingenvironment

import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.common.utils.option._
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import com.soltevo.oncloud.zapi.ZapiClient
import org.apache.commons.lang.StringUtils

import scala.collection.JavaConversions._
import scala.concurrent.Future

trait VsaWorkingEnvironmentGeneral extends ZapiClient with DaoFactory {

  def calculateStatus(vsa: VsaWorkingEnvironment): Future[WorkingEnvironmentStatusExtended] =
    VsaFlowFactory.vsaDescriber(vsa).calculateStatus()

  def vsaWorkingEnvironmentsOfSpecificUser(tenantPublicId: Option[String], user: User): Seq[VsaWorkingEnvironment] = {
    val tenantId = tenantPublicId.filterNot(StringUtils.isEmpty)
    user.role.name match {
      case "Cloud Manager Admin" =>
        tenantId.fold(makeVsaWorkingEnvironmentDao.getAll())(makeVsaWorkingEnvironmentDao.workingEnvironmentByTenantId)
      case "Tenant Admin" => makeVsaWorkingEnvironmentDao.workingEnvironmentByTenantId(user.getTenantPublicIdForPermissionCheck)
      case "Working Environment Admin" => user.workingEnvironments.toSeq.flatMap { userWe =>
        makeVsaWorkingEnvironmentDao.getByPublicId(userWe.workingEnvironmentPublicId)
      }
      case roleName => throw new RuntimeException(s"User does not have a valid role: $roleName")
    }
  }

  def validVsaWorkingEnvironmentsOfSpecificUser(tenantPublicId: Option[String], user: User): Future[Seq[VsaWorkingEnvironment]] =
    Future.traverse(vsaWorkingEnvironmentsOfSpecificUser(tenantPublicId, user)) { vsa =>
      calculateStatus(vsa).map(status => (status.status == WorkingEnvironmentStatus.ON).option(vsa)).recover { case _: Exception => None }
    }.map(_.flatten)
}
