/*
 * Gives ClusterCredentials persistence through the inherited generic entity DAO, adding nothing.
 */
package com.soltevo.oncloud.nps.dao

import com.soltevo.oncloud.common.dao.BaseEntityDaoImpl
import com.soltevo.oncloud.nps.model.ClusterCredentials

class ClusterCredentialsDao extends BaseEntityDaoImpl[ClusterCredentials] {

}
