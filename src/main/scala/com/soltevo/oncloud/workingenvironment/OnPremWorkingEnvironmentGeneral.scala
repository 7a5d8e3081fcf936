/*
 * Lists the on-prem working environments a user may see, chosen by the user's role, then keeps
 * only those whose ZAPI credentials answer an SVM query. onPremWorkingEnvironmentsOfSpecificUser
 * reads the DAO synchronously. validOnPremWorkingEnvironmentsOfSpecificUser checks each result
 * concurrently and drops the ones that fail.
 */
package com.soltevo.oncloud.workingenvironment

import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.zapi.ZapiClient
import org.apache.commons.lang.StringUtils
import scala.collection.JavaConversions._
import scala.concurrent.Future

trait OnPremWorkingEnvironmentGeneral extends ZapiClient with DaoFactory {
  def onPremWorkingEnvironmentsOfSpecificUser(tenantPublicId: Option[String])(implicit user: User): Seq[OnPremWorkingEnvironment] = {
    // A missing id and an empty string both become None, so an empty tenant id means no tenant
    // filter.
    val tenantId: Option[String] = tenantPublicId.flatMap { id =>
      if (StringUtils.isEmpty(id)) None else Some(id)
    }

    user.role.name match {
      case "Cloud Manager Admin" =>
        // Without a tenant id this role gets every environment; with one, only that tenant's.
        tenantId.fold(makeOnPremWorkingEnvironmentDao.getAll())(t => makeOnPremWorkingEnvironmentDao.onPremWorkingEnvByTenantId(t))

      case "Tenant Admin" => makeOnPremWorkingEnvironmentDao.onPremWorkingEnvByTenantId(user.getTenantPublicIdForPermissionCheck)

      case "Working Environment Admin" => user.workingEnvironments.flatMap { userWE =>
        makeOnPremWorkingEnvironmentDao.getByPublicId(userWE.workingEnvironmentPublicId)
      }

      // Any other role name throws instead of returning an empty list.
      case roleName => throw new RuntimeException(s"User does not have a valid role: ${roleName}")
    }
  }

  /**
    * Filter out the onPremWorkingEnvironments which cannot be accessed
    *
    * @param tenantPublicId     An optional tenant public id to filter with.
    *                           Only system admins are allowed to specify this parameter,
    *                           for other users it will be ignored
    */
  def validOnPremWorkingEnvironmentsOfSpecificUser(tenantPublicId: Option[String])(implicit user: User): Future[Seq[OnPremWorkingEnvironment]] = {
    // traverse keeps the input order, and flatten removes the None results of unreachable
    // environments.
    Future.traverse(onPremWorkingEnvironmentsOfSpecificUser(tenantPublicId))(validOnPremWorkingEnvironment).map(_.flatten)
  }

  /**
    * Check whether the on-prem working environment is valid
    *
    * @return None if the onPremWorkingEnvironment cannot be accessed
    */
  def validOnPremWorkingEnvironment(onPremWorkingEnvironment: OnPremWorkingEnvironment): Future[Option[OnPremWorkingEnvironment]] = {
    zapiClient.describeSvms(onPremWorkingEnvironment.zapiCredentials).map { _ =>
      Some(onPremWorkingEnvironment)
    }.recover { case e: Exception =>
      None
    }
  }

}
