/*
 * Looks up Tenant rows through the inherited base DAO. It offers a check for whether a name exists
 * and a fetch by public id that throws when the tenant is missing.
 */
package com.soltevo.oncloud.tenant.dao

import com.soltevo.oncloud.common.dao.BaseEntityDaoImpl
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.tenant.model.Tenant

class TenantDao extends BaseEntityDaoImpl[Tenant]{

  // check if a tenant name exists
  def tenantNameExists(name: String): Boolean = {
    // The name is bound as a parameter, not spliced into the HQL.
    executeQueryString[Tenant]("FROM Tenant WHERE name =:name", Seq("name" -> name)).isDefined
  }

  // get a tenant by public id
  def tenantByPublicId(tenantPublicId: String): Tenant = {
    getByPublicId(tenantPublicId)
      .getOrElse(throw new ResourceNotFoundException(s"Tenant with public id: ${tenantPublicId} doesn't exist"))
  }
}
