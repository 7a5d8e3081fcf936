/*
 * Builds the certificate route tree by chaining handlers with ~, each passing the request's
 * service and credentials to one ZapiProtocol call. The describe and CSR results go through
 * toJson, while the install and delete results are returned unconverted.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.zapi.ZapiRoutes
import spray.routing.Directives

/**
 * Certificate service routes.
 */
trait CertificateRoutes extends Directives with ZapiRoutes {
  val zapiService: ZapiProtocol

  val certificateRoutes =
    zapiGet() { r => r.service.describeCertificates(r.creds) map toJson } ~
      zapiPost("generate-csr") { r: ZapiRequestParamsWithEntity[GenerateCsrRequest] => r.service.generateCsr(r.creds, r.entity) map toJson } ~
      zapiPost("install-client-certificate") { r: ZapiRequestParamsWithEntity[InstallClientCertificateRequest] => r.service.installClientCertificate(r.creds, r.entity) } ~
      zapiPost("install-server-ca-certificate") { r: ZapiRequestParamsWithEntity[InstallServerCaCertificateRequest] => r.service.installKeyManagerCaCertificate(r.creds, r.entity) } ~
      pathPrefix(Segment) { commonName =>
        zapiDelete() { r => r.service.deleteCertificate(r.creds, commonName) }
      }
}
