/*
 * DAO for entities that can be listed by tenant.
 */
package com.soltevo.oncloud.common.dao

import com.soltevo.oncloud.common.model.BaseEntity

trait BaseWorkingEnvironmentDao[T <: BaseEntity] extends BaseEntityDao[T] {
  def getByTenantId: Seq[T]
}
