/*
 * Exposes ZAPI system operations as spray routes: each path prefix binds credentials, and
 * optionally a request entity, to one service call, while unmatched POSTs go to a generic CLI
 * call.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.zapi.ZapiRoutes
import spray.routing._

trait SystemCliRoutes extends Directives with ZapiRoutes {

  val zapiService: ZapiProtocol

  /**
   * Alternatives joined by ~ are tried in order, so GET reads and PUT modifies low-durability
   * before any later branch is consulted.
   */
  val systemCliRoutes = pathPrefix("low-durability") {
    zapiGet() { ZapiRequestParams =>
      import ZapiRequestParams._
      service.lowDurability(creds) map toJson
    } ~
    zapiPut[ModifyLowDurabilityRequest]() {ZapiRequestParamsWithEntity =>
      import ZapiRequestParamsWithEntity._
      service.modifyLowDurability(creds, ZapiRequestParamsWithEntity.entity) map toJson
    }
  } ~
  pathPrefix("send-asup-type-all") {
    zapiPost[SendAsup]() {ZapiRequestParamsWithEntity =>
      import ZapiRequestParamsWithEntity._
      // Unlike the low-durability and CLI calls, these three POST results are completed without
      // mapping through toJson.
      service.sendOntapCloudAsup(creds, ZapiRequestParamsWithEntity.entity)
    }
  } ~
  pathPrefix("set-dont-frag-flag") {
    zapiPost[DontFragFlag]() {ZapiRequestParamsWithEntity =>
      import ZapiRequestParamsWithEntity._
      service.setDontFragFlag(creds, ZapiRequestParamsWithEntity.entity)
    }
  } ~
  pathPrefix("createPublicKey") {
    zapiPost[CreatePublicKeyFromUrlRequest]() {ZapiRequestParamsWithEntity =>
      import ZapiRequestParamsWithEntity._
      service.createPublicKeyFromUrl(creds, ZapiRequestParamsWithEntity.entity)
    }
  } ~
  zapiPost[SystemCliRequest]() {ZapiRequestParamsWithEntity =>
    import ZapiRequestParamsWithEntity._
    // Having no pathPrefix, this POST accepts any request the earlier branches reject, so it must
    // stay last or it would shadow them.
    service.systemCli(creds, ZapiRequestParamsWithEntity.entity) map toJson
  }
}
