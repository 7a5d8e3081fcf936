/*
 * Access to the roles, which the schema defines; the code looks them up by public id (the admin
 * role is "Role-1").
 */
package com.soltevo.oncloud.security.dao

import com.soltevo.oncloud.common.dao.BaseEntityDaoImpl
import com.soltevo.oncloud.security.model.Role

class RoleDao extends BaseEntityDaoImpl[Role]
