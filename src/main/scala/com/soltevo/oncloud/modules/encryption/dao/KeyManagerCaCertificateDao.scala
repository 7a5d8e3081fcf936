/*
 * Data access for KeyManagerCaCertificate entities, relying wholly on the inherited base DAO
 * methods.
 */
package com.soltevo.oncloud.modules.encryption.dao

import com.soltevo.oncloud.common.dao.BaseEntityDaoImpl
import com.soltevo.oncloud.modules.encryption.model.KeyManagerCaCertificate

class KeyManagerCaCertificateDao extends BaseEntityDaoImpl[KeyManagerCaCertificate]
