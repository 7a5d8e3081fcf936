/*
 * Immutable value holding encryption settings, built from key-manager and certificate response
 * types.
 */
package com.soltevo.oncloud.rest2.vsa

import com.soltevo.oncloud.rest.encryption.CertificateResponse
import com.soltevo.oncloud.rest2.encryption.KeyManagerResponse

/**
 * Only the two flags default to false, so callers must always pass both sequences, empty if none.
 */
case class EncryptionProperties(ontapEncryption: Boolean = false, awsVolumeEncryption: Boolean = false, keyManagers: Seq[KeyManagerResponse], encryptionCertificates: Seq[CertificateResponse])
