/*
 * Holds several key manager ids and one key manager CA certificate id.
 */
package com.soltevo.oncloud.rest2.vsa

case class OntapEncryption(keyManagerIds: Seq[String], keyManagerCaCertificateId: String)
