/*
 * Looks up on-premises working environment records by running named queries, binding each argument
 * to a named query parameter; single-result lookups give an Option, while the tenant and
 * discoverer lookups give a Seq.
 */
package com.soltevo.oncloud.onpremise.dao

import com.soltevo.oncloud.common.dao.BaseEntityDaoImpl
import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment

class OnPremWorkingEnvironmentDao extends BaseEntityDaoImpl[OnPremWorkingEnvironment] {

  /**
   * It has no declared return type, so it takes whatever executeSingleResultQuery returns for this
   * entity.
   */
  def onPremWorkingEnvByClusterSerialNumber(clusterSerialNumber: String) = executeSingleResultQuery("ON_PREM_WE_BY_CLUSTER_SERIAL_NUMBER", "clusterSerialNumber" -> clusterSerialNumber)

  def onPremWorkingEnvByName(name: String): Option[OnPremWorkingEnvironment] = executeSingleResultQuery("ON_PREM_WE_BY_NAME", "name" -> name)

  def onPremWorkingEnvByClusterName(clusterName: String): Option[OnPremWorkingEnvironment] = executeSingleResultQuery("ON_PREM_WE_BY_CLUSTER_NAME", "clusterName" -> clusterName)

  /**
   * The public tenant id is bound under the parameter name tenantId.
   */
  def onPremWorkingEnvByNameAndTenantId(name: String, tenantPublicId: String): Option[OnPremWorkingEnvironment] = executeSingleResultQuery("ON_PREM_WE_BY_NAME_AND_TENANT", "name" -> name, "tenantId" -> tenantPublicId)

  def onPremWorkingEnvByTenantId(tenantPublicId: String): Seq[OnPremWorkingEnvironment] = executeListQuery("ON_PREM_WE_BY_TENANT_ID", "tenantId" -> tenantPublicId)

  /**
   * The user id is bound under the parameter name userId.
   */
  def onPremWorkingEnvByDiscovererUser(discovererUserId: String): Seq[OnPremWorkingEnvironment] = executeListQuery("ON_PREM_WE_BY_DISCOVERED_USER_ID", "userId" -> discovererUserId)

}
