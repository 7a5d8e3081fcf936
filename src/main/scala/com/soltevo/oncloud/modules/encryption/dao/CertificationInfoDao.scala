/*
 * Reads CertificationInfo records split by their active flag, treats inactive ones as pending CSRs
 * for public-key lookup, and bulk-deletes through a named query.
 */
package com.soltevo.oncloud.modules.encryption.dao

import com.soltevo.oncloud.common.dao.{BaseEntityDaoImpl, Persistence}
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.modules.encryption.model.CertificationInfo

class CertificationInfoDao extends BaseEntityDaoImpl[CertificationInfo] {

  /**
   * If several records are active, the first one returned by getAll wins; if none is active, the
   * result is None.
   */
  def activeCertificationInfo(): Option[CertificationInfo] = getAll.find(_.active)

  def pendingCertificationInfos(): Seq[CertificationInfo] = getAll.filterNot(_.active)

  def deleteCertificationInfosButActive(publicId: String): Int =
    Persistence.inTransaction { em =>
      val query = em.createNamedQuery("REMOVE_ALL_BUT_ACTIVE")
      query.setParameter("publicId", publicId)
      // Returns the number of rows the update removed, as JPA's executeUpdate reports it.
      query.executeUpdate()
    }

  def certificationInfoByPublicKey(publicKey: String): CertificationInfo =
    pendingCertificationInfos.find(_.publicKey == publicKey)
      .getOrElse(throw new ResourceNotFoundException("Could not find a matching certificate signing request (CSR) for the provided certificate."))
}
