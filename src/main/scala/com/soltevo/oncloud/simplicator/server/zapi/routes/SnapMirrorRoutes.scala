/*
 * Defines the spray HTTP routes for SnapMirror operations. Each route maps a path and HTTP method
 * to a call on the request's service, passing its credentials and parsed entity. Most results are
 * mapped through JsonSupport.toJson. A class mixing this in must supply zapiService.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.zapi.ZapiRoutes
import spray.routing.Directives

trait SnapMirrorRoutes extends Directives with ZapiRoutes {

  val zapiService: ZapiProtocol

  /**
   * Alternatives joined by ~ are tried in order, and a request rejected by one falls through to
   * the next, so reordering can change which handler wins.
   */
  val snapMirrorRoutes = zapiGet("destinations") {
    r => r.service.describeSnapMirrorDestinations(r.creds) map JsonSupport.toJson
  } ~ zapiPost[SnapMirrorVolumeEndPoint]("initialize") {
    r => r.service.initializeSnapMirror(r.creds, r.entity) map JsonSupport.toJson
  } ~ pathEndOrSingleSlash {
    zapiPost[SnapMirrorRequest]() {
      r =>
        r.service.createSnapMirror(r.creds, r.entity) map JsonSupport.toJson
    }
  } ~ parameter("dest-svm-name") { destSvmName => zapiGetWithQuery("source-svm-name") {
    r => r.service.describeSnapMirrorsWithFilter(r.creds, SnapMirrorFilter(r.queryValue.get, destSvmName)) map JsonSupport.toJson
  }
  } ~ zapiGet() {
    r => r.service.describeSnapMirrors(r.creds) map JsonSupport.toJson
  } ~ zapiPost[SnapMirrorVolumeEndPoint]("break") {
    r => r.service.breakSnapMirror(r.creds, r.entity) map JsonSupport.toJson
  } ~ zapiPost[SnapMirrorVolumeEndPoint]("resync") {
    r => r.service.resyncSnapMirror(r.creds, r.entity) map JsonSupport.toJson
  } ~ zapiPost[SnapMirrorVolumeEndPoint]("update") {
    r => r.service.updateSnapMirror(r.creds, r.entity) map JsonSupport.toJson
  } ~ zapiPut[SnapMirrorModifyRequest]() {
    r => r.service.modifySnapMirror(r.creds, r.entity) map JsonSupport.toJson
  } ~ path("destroy") {
    // Unlike the other routes, destroy and release return the service result directly, without
    // mapping it through JsonSupport.toJson.
    zapiDeleteWithEntity[SnapMirrorEndPoint]() {
      r =>
        r.service.destroySnapMirror(r.creds, r.entity)
    }
  } ~ path("release") {
    zapiDeleteWithEntity[ReleaseSnapMirrorRequest]() {
      r =>
        r.service.releaseSnapMirror(r.creds, r.entity)
    }
  }
}
