/*
 * Maps node HTTP requests onto ZapiProtocol calls: a path whose first segment names a node reaches
 * per-node operations, and other requests fall through to the node listing.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{NodeTakeoverRequest, ShutdownNodeRequest}
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.zapi.ZapiRoutes
import spray.routing.{Directives, Route}

trait NodeRoutes extends Directives with ZapiRoutes {

  /**
   * Abstract, so whichever class mixes in this trait must supply it.
   */
  val zapiService: ZapiProtocol

  val nodeRoutes: Route =
    // The first path segment is bound as node, which vm-instance-info, reboot and giveback pass to
    // the service.
    pathPrefix(Segment) { node ⇒
      zapiGet("vm-instance-info") { r ⇒
        r.service.describeVirtualMachineAccountIdInfo(r.creds, node) map JsonSupport.toJson
      } ~ zapiNoArgPut("reboot") { r ⇒
        r.service.rebootNode(r.creds, node)
      } ~ zapiPut[ShutdownNodeRequest]("shutdown") { r ⇒
        r.service.shutdownNode(r.creds, r.entity) map JsonSupport.toJson
      } ~ zapiPut[NodeTakeoverRequest]("takeover") { r ⇒
        r.service.nodeTakeover(r.creds, r.entity)  map JsonSupport.toJson
      } ~ zapiNoArgPut("giveback") {r ⇒
        r.service.nodeGiveback(r.creds, node)
      }
    } ~ zapiGet() {r ⇒
      r.service.describeNodes(r.creds) map JsonSupport.toJson
    }
}
