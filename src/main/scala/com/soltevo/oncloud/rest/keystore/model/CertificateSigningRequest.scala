/*
 * Request body holding one common name, typed as DnsName, for a certificate signing request.
 */
package com.soltevo.oncloud.rest.keystore.model

import com.soltevo.oncloud.rest.validation.PatternValidators.DnsName
import com.wordnik.swagger.annotations.ApiModelProperty

case class CertificateSigningRequest(
      @(ApiModelProperty @scala.annotation.meta.field)
      commonName: DnsName
   )
