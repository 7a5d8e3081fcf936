/*
 * Serves replication metadata for client lookups through two asynchronous GET endpoints that hand
 * all work to a SnapMirrorPolicies instance. Each handler hands its suspended AsyncResponse to the
 * inherited sync builder, optionally adds a validation step, runs the lookup and ends the chain
 * with pipeContent.
 */
package com.soltevo.oncloud.rest.replication

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.MediaType

import com.soltevo.oncloud.replication.SnapMirrorPolicies
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest.replication.model.SnapMirrorPolicyResponse
import com.soltevo.oncloud.rs.RequiresStatus
import com.soltevo.oncloud.simplicator.client.zapi.Messages.SnapshotRequest
import com.wordnik.swagger.annotations.{Api, ApiOperation, ApiParam}

import scala.collection.JavaConversions._

@Path("/replication/metadata")
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
@Api(value = "/replication:metadata", description = "Replication metadata operations")
class ReplicationMetadataResource extends BaseResource {

    /**
     * Declared as a def, so every reference creates a new SnapMirrorPolicies; the policies
     * endpoint below calls it twice and so uses two separate instances.
     */
    def snapMirrorPolicies: SnapMirrorPolicies = new SnapMirrorPolicies()

    @GET
    @Path("/snapmirror-policies/{sourceWorkingEnvironmentId}/{targetWorkingEnvironmentId}")
    @ApiOperation(value = "retrieves SnapMirror policies based on source and destination ONTAP Cloud", response = classOf[SnapMirrorPolicyResponse], responseContainer = "List")
    def describeSnapmirrorPolicies(@PathParam(value = "sourceWorkingEnvironmentId") @ApiParam(value = "Public Id of source working environment") sourceWorkingEnvironmentId: String,
                                   @PathParam(value = "targetWorkingEnvironmentId") @ApiParam(value = "Public Id of destination working environment") targetWorkingEnvironmentId: String,
                                   @Suspended @ApiParam(access = "internal", required = false) ar: AsyncResponse) = {
        // Only the target working environment id goes to validateSupportedVersion; the source id
        // is used solely by the policy lookup in run.
        sync(ar)
                .validate(snapMirrorPolicies.validateSupportedVersion(targetWorkingEnvironmentId))
                .run(snapMirrorPolicies.snapmirrorPolicies(sourceWorkingEnvironmentId, targetWorkingEnvironmentId))
                .pipeContent
    }

    @GET
    @Path("/snapshot-labels/{workingEnvironmentId}/{svmName}/{volumeName}")
    @RequiresStatus(values = Array[String]("ON", "DEGRADED"))
    @ApiOperation(value = "return list of snapshot labels from the volume matching lables in the passed list", response = classOf[String], responseContainer = "List")
    def snapshotsLabelFlags(@PathParam(value = "workingEnvironmentId") @ApiParam(value = "Public Id of working environment") workingEnvironmentId: String,
                            @PathParam(value = "svmName") @ApiParam(value = "SVM name") svmName: String,
                            @PathParam(value = "volumeName") @ApiParam(value = "Volume name") volumeName: String,
                            @QueryParam(value = "labels") labels: java.util.List[String],
                            @Suspended @ApiParam(access = "internal", required = false) ar: AsyncResponse) = {
        // Unlike the policies endpoint, no validate step runs here; svmName and volumeName are
        // packed into a SnapshotRequest for the label lookup.
        sync(ar)
                .run(snapMirrorPolicies.snapshotLabels(workingEnvironmentId, SnapshotRequest(svmName, volumeName), labels))
                .pipeContent
    }
}
