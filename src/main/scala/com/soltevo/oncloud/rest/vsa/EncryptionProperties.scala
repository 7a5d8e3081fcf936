/*
 * Describes encryption settings: ONTAP and per-cloud volume encryption flags, key managers,
 * certificates and an optional AWS key.
 */
package com.soltevo.oncloud.rest.vsa

import com.soltevo.oncloud.rest.encryption.{CertificateResponse, KeyManagerResponse}

/**
 * Only the two sequences lack defaults, so callers must always supply key managers and
 * certificates.
 */
case class EncryptionProperties(
                                 ontapEncryption: Boolean = false,
                                 awsVolumeEncryption: Boolean = false,
                                 azureVolumeEncryption: Boolean = false,
                                 keyManagers: Seq[KeyManagerResponse],
                                 encryptionCertificates: Seq[CertificateResponse],
                                 awsEncryptionKey: Option[AwsEncryptionKey] = None
                               )
