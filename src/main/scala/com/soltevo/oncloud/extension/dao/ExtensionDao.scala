/*
 * Generic entity access to the stored extensions.
 */
package com.soltevo.oncloud.extension.dao

import com.soltevo.oncloud.common.dao.BaseEntityDaoImpl

class ExtensionDao extends BaseEntityDaoImpl[Extension]
