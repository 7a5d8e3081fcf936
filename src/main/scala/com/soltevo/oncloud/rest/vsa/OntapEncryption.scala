/*
 * Pairs key manager IDs with the ID of their CA certificate.
 */
package com.soltevo.oncloud.rest.vsa

case class OntapEncryption(keyManagerIds: Seq[String], keyManagerCaCertificateId: String)
