/*
 * Carries the active certificate and key managers passed on to updateVsaClientCertificateAction.
 */
package com.soltevo.oncloud.modules.encryption

import com.soltevo.oncloud.modules.encryption.model.{CertificationInfo, KeyManager}

case class UpdateVsaClientCertificateValidationResponse(activeCertificateInfo: CertificationInfo, keyManagers: Seq[KeyManager])
