/*
 * Serves the storage calls of ZapiProtocol under /zapi: aggregates, disks, volumes and their moves,
 * NFS export policies and rules, and CIFS shares with their access control. Each route passes the
 * request's credentials, and its body, path segment or query value, to one call of the service;
 * text results go back as they are, others as JSON.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.zapi.ZapiRoutes
import spray.routing.{Directives, Route}

/**
 * Joined after networkRoutes in ZapiServerRoutes; no top-level name here starts another (volumes
 * and volume-moves differ at the seventh character), so each prefix takes only its own requests.
 */
trait StorageRoutes extends Directives with ZapiRoutes {

  val zapiService: ZapiProtocol

  /**
   * Fixed names ("disks", "giveback-status") come before the segment that names an aggregate.
   */
  val storageRoutes: Route =
    pathPrefix("aggregates") {
      // The bare path lists or creates aggregates; giveback-status below is the one listing here
      // whose result is not passed through toJson.
      pathEnd {
        zapiGet() { r => r.service.describeAggregates(r.creds) map toJson } ~
          zapiPost[CreateAggregateRequest]() { r => r.service.createAggregate(r.creds, r.entity) }
      } ~
        zapiPost[AddDisksToAggregateRequest]("disks") { r => r.service.addDisksToAggregate(r.creds, r.entity) } ~
        zapiGet("giveback-status") { r => r.service.describeAggregateGivebackStatus(r.creds) } ~
        pathPrefix(Segment) { aggregateName =>
          // The segment is the aggregate name: DELETE /aggregates/aggr1 calls deleteAggregate with
          // aggr1, and a PUT with no body to /aggregates/aggr1/offline calls offlineAggregate with
          // it.
          pathEnd {
            zapiDelete() { r => r.service.deleteAggregate(r.creds, aggregateName) }
          } ~
            zapiNoArgPut("offline") { r => r.service.offlineAggregate(r.creds, aggregateName) }
        }
    } ~
      pathPrefix("disks") {
        // Kept apart from aggregates/disks: POST disks/assign assigns disks, while POST
        // aggregates/disks adds disks to an aggregate.
        pathEnd {
          zapiGet() { r => r.service.describeDisks(r.creds) map toJson }
        } ~
          zapiPost[AssignDisksRequest]("assign") { r => r.service.assignDisks(r.creds, r.entity) }
      } ~
      pathPrefix("volumes") {
        // Every volume change names its volume in the body, never in the path; with no Segment
        // matcher here, /volumes/vol1 finds no route under this prefix.
        pathEnd {
          zapiGet() { r => r.service.describeClusterVolumes(r.creds) map toJson } ~
            zapiPost[CreateVolumeRequest]() { r => r.service.createVolume(r.creds, r.entity) } ~
            zapiPut[ModifyVolumeRequest]() { r => r.service.modifyVolume(r.creds, r.entity) } ~
            zapiDeleteWithEntity[RemoveVolumeRequest]() { r => r.service.destroyVolume(r.creds, r.entity) }
        } ~
          zapiGet("capacity") { r => r.service.describeClusterVolumesCapacity(r.creds) map toJson } ~
          zapiPost[CloneVolumeRequest]("clone") { r => r.service.cloneVolume(r.creds, r.entity) } ~
          zapiPost[MoveVolumeRequest]("move") { r => r.service.moveVolume(r.creds, r.entity) } ~
          zapiPut[UnmountVolumeRequest]("unmount") { r => r.service.unmountVolume(r.creds, r.entity) } ~
          zapiPut[StopVolumeRequest]("offline") { r => r.service.stopVolume(r.creds, r.entity) } ~
          zapiPut[VolumeAutosizeRequest]("autosize") { r => r.service.setVolumeAutosize(r.creds, r.entity) } ~
          zapiPut[VolumeEfficiencyRequest]("efficiency") { r => r.service.setVolumeEfficiency(r.creds, r.entity) }
      } ~
      path("volume-moves") {
        // A listing only; moves are started with a POST to volumes/move.
        zapiGet() { r => r.service.describeVolumeMoves(r.creds) map toJson }
      } ~
      pathPrefix("export-policies") {
        pathEnd {
          // DELETE also names the policy in its body; assigning a policy is a PUT to
          // export-policies/assign.
          zapiGet() { r => r.service.describeExportPolicies(r.creds) map toJson } ~
            zapiPost[CreateExportPolicyRequest]() { r => r.service.createExportPolicy(r.creds, r.entity) } ~
            zapiDeleteWithEntity[DeleteExportPolicyRequest]() { r => r.service.deleteExportPolicy(r.creds, r.entity) }
        } ~
          zapiPut[AssignExportPolicyRequest]("assign") { r => r.service.assignExportPolicy(r.creds, r.entity) }
      } ~
      path("export-rules") {
        // Creating and deleting rules also use this path, each with a body; only the GET reads the
        // svm-name query.
        zapiGetWithOptionalQuery("svm-name") { (r, svmName) => r.service.describeExportRules(r.creds, svmName) map toJson } ~
          zapiPost[CreateExportRuleRequest]() { r => r.service.createExportRule(r.creds, r.entity) } ~
          zapiDeleteWithEntity[DeleteExportRuleRequest]() { r => r.service.deleteExportRule(r.creds, r.entity) }
      } ~
      pathPrefix("cifs-shares") {
        pathEnd {
          // No GET here: shares are listed per SVM under svms/{svm}/cifs-shares in SvmRoutes, and
          // deletion takes the whole CifsShare as its body.
          zapiPost[CifsShare]() { r => r.service.createCifsShare(r.creds, r.entity) } ~
            zapiDeleteWithEntity[CifsShare]() { r => r.service.deleteShareVolume(r.creds, r.entity) }
        } ~
          path("acl") {
            // Create, modify and delete all send a CifsShareAccessControlInfo body; an ACL is read
            // through svms/{svm}/cifs-shares/{share}/acl instead.
            zapiPost[CifsShareAccessControlInfo]() { r => r.service.createShareVolumeAccessControl(r.creds, r.entity) } ~
              zapiPut[CifsShareAccessControlInfo]() { r => r.service.modifyShareVolumeAccessControl(r.creds, r.entity) } ~
              zapiDeleteWithEntity[CifsShareAccessControlInfo]() { r => r.service.deleteShareVolumeAccessControl(r.creds, r.entity) }
          }
      }
}
