/*
 * Request body holding the common name used when the signing request is generated.
 */
package com.soltevo.oncloud.rest2.keystore.model

case class CertificateSigningRequest(commonName: String)
