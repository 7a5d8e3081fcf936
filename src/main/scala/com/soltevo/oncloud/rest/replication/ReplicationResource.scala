/*
 * Exposes REST endpoints under /replication that create, inspect and manage SnapMirror replication
 * relationships between working environments, and defines the JSON request and response models
 * they use. Each endpoint takes a suspended JAX-RS AsyncResponse and drives it through a builder
 * inherited from BaseResource: async or sync, an optional validate step, run, then noContent or
 * pipeContent. Lookups and pre-checks go through ReplicationSetup, and most actions go through
 * ReplicationOperations; the create and reverse endpoints instead act on the value their validate
 * step produces. Every action on an existing relationship names it by destination working
 * environment id, destination SVM name and destination volume name. Companion objects near the end
 * turn Lif and CronJobSchedule values into response models.
 */
package com.soltevo.oncloud.rest.replication

import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.{Consumes, Path, Produces, _}

import com.soltevo.oncloud.annotations.ExcludeCache
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.replication.{ReplicationOperations, ReplicationOperationsImpl}
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.replication.model._
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.snapmirror._
import com.wordnik.swagger.annotations._

/**
 * Every route below is relative to /replication, and all of them consume and produce JSON.
 */
@Path("/replication")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/replication", description = "Replication operations")
class ReplicationResource extends BaseResource {

  /**
   * Declared as a def, so every reference builds a fresh ReplicationSetupImpl; one request that
   * calls it several times gets several instances. Because it is a public def, a subclass can
   * override it to supply another implementation.
   */
  def replicationSetup: ReplicationSetup = new ReplicationSetupImpl
  /**
   * Also a def: each reference constructs a new ReplicationOperationsImpl instead of sharing one
   * instance.
   */
  def replicationOperations: ReplicationOperations = new ReplicationOperationsImpl

  /**
   * POST /replication/onprem sends the request through the on-prem validator; the object that
   * validation yields is what run calls replicate on.
   */
  @POST
  @ApiOperation(value = "Creates a new replication to an on-premises working environment")
  @Path("/onprem")
  def createReplicationOnPrem(request: CreateReplicationRequestToOnPrem, @Suspended @ApiParam(access = "internal") ar: AsyncResponse): Unit = {
    // The create flow runs no action of its own. The validated value from the previous step
    // arrives as the run argument, and its replicate does the work. On success the response has no
    // body.
    async(ar)
      .validate(replicationSetup.validateOnpremReplication(request))
      .run(_.replicate)
      .noContent()
  }

  /**
   * Same shape as the on-prem create, but validation goes through validateVsaReplication for a
   * Cloud Volumes ONTAP destination.
   */
  @POST
  @ApiOperation(value = "Creates a new replication to an ONTAP Cloud working environment")
  @Path("/vsa")
  def createReplicationVsa(request: CreateReplicationRequestToVsa, @Suspended @ApiParam(access = "internal") ar: AsyncResponse): Unit = {
    async(ar)
      .validate(replicationSetup.validateVsaReplication(request))
      .run(_.replicate)
      .noContent()
  }

  /**
   * Both query parameters are marked required. The LIF lists of both the environment and its peer
   * come back in one ReplicationInterClusterLifs.
   */
  @GET
  @Path("/intercluster-lifs")
  @ApiOperation(value = "Retrieves the intercluster LIFs used in a cluster peering relationship", response = classOf[ReplicationInterClusterLifs])
  def interClusterLifs(@ApiParam(value = "Public Id of working environment", required = true)
                       @QueryParam("workingEnvironmentId") workingEnvironmentId: String,
                       @ApiParam(value = "Public Id of peer working environment", required = true)
                       @QueryParam("peerWorkingEnvironmentId") peerWorkingEnvironmentId: String,
                       @Suspended ar: AsyncResponse): ReplicationInterClusterLifs = {
    // Uses sync with no validate step, and pipeContent writes the looked-up value to ar as the
    // response body.
    sync(ar)
      .run(replicationSetup.replicationInterClusterLifs(workingEnvironmentId, peerWorkingEnvironmentId))
      .pipeContent
  }

  /**
   * The path parameter is bound to destinationWorkingEnvironmentId, so schedules are looked up for
   * the destination side. Unlike the other GETs here, this one carries ExcludeCache.
   */
  @GET
  @Path("/schedules/{workingEnvironmentId}")
  @ApiOperation(value = "Retrieves replication schedules of a specific working environment", response = classOf[ReplicationSchedule], responseContainer = "List")
  @ExcludeCache
  def schedules(@ApiParam(value = "Public Id of destination working environment", required = true)
                @PathParam("workingEnvironmentId") destinationWorkingEnvironmentId: String,
                @Suspended @ApiParam(access = "internal") ar: AsyncResponse): Seq[ReplicationSchedule] = {
    // The result is pipeContent'ed as a list of ReplicationSchedule.
    sync(ar)
      .run(replicationSetup.cronJobSchedules(destinationWorkingEnvironmentId))
      .pipeContent
  }

  /**
   * tenantId is optional. When it is absent JAX-RS passes null, and Option(tenantPublicId) turns
   * that into None, so statuses receives None rather than a null string.
   */
  @GET
  @Path("/status")
  @ApiOperation(value = "Retrieves the status of all SnapMirror relationships", response = classOf[ReplicationStatusResponse], responseContainer = "List")
  def statuses(@ApiParam(value = "Public Id of tenant", required = false)
               @QueryParam("tenantId") tenantPublicId: String,
               @Suspended @ApiParam(access = "internal") ar: AsyncResponse): Seq[ReplicationStatusResponse] = {
    // The Option wrap here is what lets a call with no tenantId reach statuses as None instead of
    // failing on null.
    sync(ar)
      .run(replicationOperations.statuses(Option(tenantPublicId)))
      .pipeContent
  }

  /**
   * Returns statuses for one working environment, where statuses at 71 covers all of them.
   */
  @GET
  @Path("/status/{workingEnvironmentId}")
  @ApiOperation(value = "Retrieves SnapMirror replication relationship statuses of a specific working environment", response = classOf[ReplicationStatusResponse], responseContainer = "List")
  def status(@ApiParam(value = "Public Id of working environment", required = true)
             @PathParam("workingEnvironmentId") workingEnvironmentId: String,
             @Suspended @ApiParam(access = "internal") ar: AsyncResponse): Seq[ReplicationStatusResponse] = {
    sync(ar)
      .run(replicationOperations.status(workingEnvironmentId))
      .pipeContent
  }

  /**
   * Break only checks the destination volume, because the source side is not involved in the
   * request.
   */
  @POST
  @Path("/break/{destinationWorkingEnvironmentId}/{destinationSvmName}/{destinationVolumeName}")
  @ApiOperation(value = "Breaks a SnapMirror replication relationship")
  def breakReplication(@ApiParam(value = "Public Id of destination working environment", required = true)
                       @PathParam("destinationWorkingEnvironmentId") destinationWorkingEnvironmentId: String,
                       @ApiParam(value = "Destination SVM name", required = true)
                       @PathParam("destinationSvmName") destinationSvmName: String,
                       @ApiParam(value = "Destination volume name", required = true)
                       @PathParam("destinationVolumeName") destinationVolumeName: String,
                       @Suspended @ApiParam(access = "internal") ar: AsyncResponse): Unit = {
    // No separate validate step here. The online check and the break run inside one run block, in
    // that order.
    sync(ar)
      .run {
        // The for-comprehension chains through flatMap, so breakRelationship is only reached after
        // verifyVolumeIsOnline has produced a value. The yielded Success() is discarded by
        // noContent.
        for {
          // The last two arguments are the side label and the verb; the verifier receives them as
          // given.
          _ <- replicationSetup.verifyVolumeIsOnline(destinationWorkingEnvironmentId, destinationSvmName, destinationVolumeName, "Destination", "break")
          // The destination SVM and volume are wrapped in ReplicationDestinationDetailsRequest,
          // while the environment id is passed separately.
          _ <- replicationOperations.breakRelationship(destinationWorkingEnvironmentId, ReplicationDestinationDetailsRequest(destinationSvmName, destinationVolumeName))
        } yield Success()
      }
      .noContent()
  }

  /**
   * Resync needs both ends online, but the request only names the destination, so the relationship
   * is read first to learn the source endpoint.
   */
  @POST
  @Path("/resync/{destinationWorkingEnvironmentId}/{destinationSvmName}/{destinationVolumeName}")
  @ApiOperation(value = "Resyncs a SnapMirror replication relationship")
  def resyncReplication(@ApiParam(value = "Public Id of destination working environment", required = true)
                        @PathParam("destinationWorkingEnvironmentId") destinationWorkingEnvironmentId: String,
                        @ApiParam(value = "Destination SVM name", required = true)
                        @PathParam("destinationSvmName") destinationSvmName: String,
                        @ApiParam(value = "Destination volume name", required = true)
                        @PathParam("destinationVolumeName") destinationVolumeName: String,
                        @Suspended ar: AsyncResponse): Unit = {
    // As with break, all checks and the action share one run block rather than a validate step.
    sync(ar)
      .run {
        for {
          // Reads the existing SnapMirror relationship by its destination triple. Its source field
          // supplies the source environment id, SVM and volume.
          relationship <- replicationSetup.snapMirrorRelationship(destinationWorkingEnvironmentId, destinationSvmName, destinationVolumeName)
          _ <- replicationSetup.verifyVolumeIsOnline(destinationWorkingEnvironmentId, destinationSvmName, destinationVolumeName, "Destination", "resync")
          // Checks the source volume from the relationship, not from user input. For example, a
          // destination vol_dst whose relationship source is svm1/vol1 on environment A is checked
          // as svm1/vol1 on A.
          _ <- replicationSetup.verifyVolumeIsOnline(relationship.source.workingEnvironmentId, relationship.source.svmName, relationship.source.volumeName, "Source", "resync")
          // Reached only after both volumes passed their checks. The resync is addressed by
          // destination id and details.
          _ <- replicationOperations.resyncRelationship(destinationWorkingEnvironmentId, ReplicationDestinationDetailsRequest(destinationSvmName, destinationVolumeName))
        } yield Success()
      }
      .noContent()
  }

  /**
   * Update moves every check into validate, and run then calls uptodateRelationship directly.
   */
  @POST
  @Path("/update/{destinationWorkingEnvironmentId}/{destinationSvmName}/{destinationVolumeName}")
  @ApiOperation(value = "Updates the destination endpoint of the SnapMirror relationship")
  def uptodateReplication(@ApiParam(value = "Public Id of destination working environment", required = true)
                          @PathParam("destinationWorkingEnvironmentId") destinationWorkingEnvironmentId: String,
                          @ApiParam(value = "Destination SVM name", required = true)
                          @PathParam("destinationSvmName") destinationSvmName: String,
                          @ApiParam(value = "Destination volume name", required = true)
                          @PathParam("destinationVolumeName") destinationVolumeName: String,
                          @Suspended ar: AsyncResponse): Unit = {
    // The for-comprehension inside validate yields Success(). That value is not used by run, which
    // builds its own ReplicationDestinationDetailsRequest from the path parameters.
    sync(ar)
      .validate {
        for {
          // The first check is validateSnapmirrorSourceIsOn for the destination endpoint, made
          // before the relationship is fetched.
          _ <- replicationSetup.validateSnapmirrorSourceIsOn(destinationWorkingEnvironmentId, SnapMirrorVolumeEndPoint(destinationSvmName, destinationVolumeName))
          relationship <- replicationSetup.snapMirrorRelationship(destinationWorkingEnvironmentId, destinationSvmName, destinationVolumeName)
          // Both volume checks use the verb "update" so the verifier sees which operation asked.
          _ <- replicationSetup.verifyVolumeIsOnline(destinationWorkingEnvironmentId, destinationSvmName, destinationVolumeName, "Destination", "update")
          _ <- replicationSetup.verifyVolumeIsOnline(relationship.source.workingEnvironmentId, relationship.source.svmName, relationship.source.volumeName, "Source", "update")
        } yield Success()
      }
      .run(replicationOperations.uptodateRelationship(destinationWorkingEnvironmentId, ReplicationDestinationDetailsRequest(destinationSvmName, destinationVolumeName)))
      .noContent()
  }

  /**
   * DELETE on the bare destination triple. It shares its path shape with the PUT at 227 and is
   * told apart only by HTTP method.
   */
  @DELETE
  @Path("/{destinationWorkingEnvironmentId}/{destinationSvmName}/{destinationVolumeName}")
  @ApiOperation(value = "Removes a replication relationship")
  def deleteReplication(@ApiParam(value = "Public Id of destination working environment", required = true)
                        @PathParam("destinationWorkingEnvironmentId") destinationWorkingEnvironmentId: String,
                        @ApiParam(value = "Destination SVM name", required = true)
                        @PathParam("destinationSvmName") destinationSvmName: String,
                        @ApiParam(value = "Destination volume name", required = true)
                        @PathParam("destinationVolumeName") destinationVolumeName: String,
                        @Suspended ar: AsyncResponse): Unit = {
    // Delete uses async, unlike break, resync and update, which use sync.
    async(ar)
      .validate {
        // Only the source volume is checked for being online. verifySnapMirrorExistsOnlyByDest
        // runs last, after the relationship has been found.
        for {
          // Fetching the relationship first provides the source endpoint used on the next line.
          relationship <- replicationSetup.snapMirrorRelationship(destinationWorkingEnvironmentId, destinationSvmName, destinationVolumeName)
          // The source volume check uses relationship.source, so the caller never passes source
          // details to delete.
          _ <- replicationSetup.verifyVolumeIsOnline(relationship.source.workingEnvironmentId, relationship.source.svmName, relationship.source.volumeName, "Source", "delete")
          // Takes the destination triple from the path as its input.
          _ <- replicationSetup.verifySnapMirrorExistsOnlyByDest(destinationWorkingEnvironmentId, destinationSvmName, destinationVolumeName)
        } yield Success()
     }
     .run(replicationOperations.deleteRelationship(destinationWorkingEnvironmentId, destinationSvmName, destinationVolumeName))
     .noContent()
  }

  @POST
  @Path("/initialize/{destinationWorkingEnvironmentId}/{destinationSvmName}/{destinationVolumeName}")
  @ApiOperation(value = "Initializes an existing SnapMirror relationship. " +
    "This method can only be performed in case the relationship has already been established and is healthy, yet is idle and uninitialized. " +
    "For example, if the initial transfer were interrupted, then it can be restarted with this request")
  /**
   * The only mutating endpoint here with neither validate nor pre-check calls. Any rule about the
   * relationship being idle and uninitialised is left to initializeRelationship.
   */
  def initializeReplication(@ApiParam(value = "Public Id of the working environment with which the SnapMirror relationship has already been established", required = true)
                            @PathParam("destinationWorkingEnvironmentId") destinationWorkingEnvironmentId: String,
                            @ApiParam(value = "Destination SVM name", required = true)
                            @PathParam("destinationSvmName") destinationSvmName: String,
                            @ApiParam(value = "Destination volume name", required = true)
                            @PathParam("destinationVolumeName") destinationVolumeName: String,
                            @Suspended @ApiParam(access = "internal") ar: AsyncResponse): Unit = {
    // Passes the destination id and a ReplicationDestinationDetailsRequest straight to
    // initializeRelationship, with no checks first.
    sync(ar)
      .run(replicationOperations.initializeRelationship(destinationWorkingEnvironmentId, ReplicationDestinationDetailsRequest(destinationSvmName, destinationVolumeName)))
      .noContent()
  }

  /**
   * Reverse merges path parameters for the destination with a JSON body of type
   * SourceSnapmirrorEndpoint for the source.
   */
  @POST
  @Path("/reverse/{destinationWorkingEnvironmentId}/{destinationSvmName}/{destinationVolumeName}")
  @ApiOperation(value = "Reversing an existing SnapMirror relationship. This method can only be performed in case the relationship has already been established and is healthy and idle")
  def reverseResyncReplication(@ApiParam(value = "Public Id of the working environment with which the SnapMirror relationship has already been established", required = true)
                            @PathParam("destinationWorkingEnvironmentId") destinationWorkingEnvironmentId: String,
                            @ApiParam(value = "Destination SVM name", required = true)
                            @PathParam("destinationSvmName") destinationSvmName: String,
                            @ApiParam(value = "Destination volume name", required = true)
                            @PathParam("destinationVolumeName") destinationVolumeName: String,
                            sourceEndpoint: SourceSnapmirrorEndpoint,
                            @Suspended @ApiParam(access = "internal") ar: AsyncResponse): Unit = {
    // The request is built before async so the same object can be handed to
    // validateVsaReverseReplication. Source fields come from the body and destination fields from
    // the path.
    val request = ReverseReplicationRequest(
      sourceWorkingEnvironmentId = sourceEndpoint.sourceWorkingEnvironmentId,
      destinationWorkingEnvironmentId = destinationWorkingEnvironmentId,
      sourceSvmName = sourceEndpoint.sourceSvmName,
      sourceVolumeName = sourceEndpoint.sourceVolumeName,
      destinationSvmName = destinationSvmName,
      destinationVolumeName = destinationVolumeName)
    // Here validate yields the validator's response rather than Success(), and that response
    // reaches run as s.
    async(ar)
      .validate {
        for {
          // Both volume checks must pass before validateVsaReverseReplication is called.
          _ <- replicationSetup.verifyVolumeIsOnline(destinationWorkingEnvironmentId, destinationSvmName, destinationVolumeName, "Destination", "reverse")
          // The source is checked with the body values, since reverse does not look up an existing
          // relationship first.
          _ <- replicationSetup.verifyVolumeIsOnline(sourceEndpoint.sourceWorkingEnvironmentId, sourceEndpoint.sourceSvmName, sourceEndpoint.sourceVolumeName, "Source", "reverse")
          // The yielded response is used as a pair: run takes its first element as the object to
          // act on and its second as the argument.
          response <- replicationSetup.validateVsaReverseReplication(request)
        } yield response
      }
      .run(s => s._1.reverseReplication(s._2))
      .noContent()
  }

  /**
   * PUT with a JSON ReplicationUpdateRequest body. The path segment is named workingEnvironmentId
   * but is bound to destinationWorkingEnvironmentId.
   */
  @PUT
  @Path("/{workingEnvironmentId}/{destinationSvmName}/{destinationVolumeName}")
  @ApiOperation(value = "Updates a SnapMirror replication relationship")
  def updateReplication(@ApiParam(value = "Public Id of working environment", required = true)
                        @PathParam("workingEnvironmentId") destinationWorkingEnvironmentId: String,
                        @ApiParam(value = "Replication update request", required = true)
                        updateRequest: ReplicationUpdateRequest,
                        @ApiParam(value = "Destination SVM name", required = true)
                        @PathParam("destinationSvmName") destinationSvmName: String,
                        @ApiParam(value = "Destination volume name", required = true)
                        @PathParam("destinationVolumeName") destinationVolumeName: String,
                        @Suspended @ApiParam(access = "internal") ar: AsyncResponse): Unit = {
    // validateMaxTransferRate sees only updateRequest.maxTransferRate and runs before
    // updateRelationship.
    sync(ar)
      .validate(ReplicationOperations.validateMaxTransferRate(updateRequest.maxTransferRate))
      .run {
        // updateRelationship receives replicationSetup itself along with the request. Whatever
        // extra parameters it returns are then flatMapped into
        // auditGroupFacade.addActionParametersToAuditGroup, so recording the audit data happens
        // inside the same run.
        replicationOperations.updateRelationship(
          replicationSetup,
          destinationWorkingEnvironmentId,
          updateRequest,
          destinationSvmName,
          destinationVolumeName)
          .flatMap(additionalActionParams => auditGroupFacade.addActionParametersToAuditGroup(additionalActionParams))
      }
      .noContent()
  }
}

/**
 * Body of POST /replication/onprem: the shared ReplicationRequest plus an on-prem volume
 * description.
 */
@ApiModel("Create Replication Request To OnPrem")
case class CreateReplicationRequestToOnPrem(
  @ApiModelProperty("Replication Request") replicationRequest: ReplicationRequest,
  @ApiModelProperty("Replication volume") replicationVolume: OnPremVolumeRequest
)

/**
 * Body of POST /replication/vsa: the same ReplicationRequest paired with a VsaVolumeRequest.
 */
@ApiModel("Create Replication Request To ONTAP Cloud")
case class CreateReplicationRequestToVsa(
  @ApiModelProperty("Replication Request") replicationRequest: ReplicationRequest,
  @ApiModelProperty("Replication volume") replicationVolume: VsaVolumeRequest
)

/**
 * Carries no ApiModel annotation. It is only constructed in reverseResyncReplication, which
 * combines the body's source fields with the path's destination fields.
 */
case class ReverseReplicationRequest(
  @ApiModelProperty("Source working environment Id") sourceWorkingEnvironmentId: String,
  @ApiModelProperty("Destination working environment Id") destinationWorkingEnvironmentId: String,
  @ApiModelProperty("Source SVM name") sourceSvmName: String,
  @ApiModelProperty("Source volume name") sourceVolumeName: String,
  @ApiModelProperty("Destination SVM name") destinationSvmName: String,
  @ApiModelProperty("Destination volume name") destinationVolumeName: String
)

/**
 * JSON body of the reverse endpoint. It holds only the source side, because the destination comes
 * from the path.
 */
@ApiModel("Snapmirror Endpoint")
case class SourceSnapmirrorEndpoint(
  @ApiModelProperty("working environment Id") sourceWorkingEnvironmentId: String,
  @ApiModelProperty("SVM name") sourceSvmName: String,
  @ApiModelProperty("volume name") sourceVolumeName: String
)

/**
 * Shared by both create bodies. When the constructor is called without them, the two LIF IP lists
 * default to empty Seqs. scheduleName and maxTransferRate are optional.
 */
@ApiModel("Replication Request")
case class ReplicationRequest(
  @ApiModelProperty("Source working environment Id") sourceWorkingEnvironmentId: String,
  @ApiModelProperty("Destination working environment Id") destinationWorkingEnvironmentId: String,
  @ApiModelProperty("Source intercluster LIF IPs") sourceInterclusterLifIps: Seq[String] = Seq.empty,
  @ApiModelProperty("Destination intercluster LIF IPs") destinationInterclusterLifIps: Seq[String] = Seq.empty,
  @ApiModelProperty("SnapMirror policy name") policyName: String,
  @ApiModelProperty("Schedule name") scheduleName: Option[String],
  @ApiModelProperty("Maximum transfer rate limit (KB/s). Use 0 for no limit. Maximum value is 2,147,483,647") maxTransferRate: Option[Integer]
)

/**
 * Destination volume spec for a Cloud Volumes ONTAP target. When the constructor is not given
 * them, numOfDisksApprovedToAdd defaults to 0, advancedMode to false and
 * destinationProviderVolumeType to None.
 */
@ApiModel(value = "ONTAP Cloud Volume Request")
case class VsaVolumeRequest(
  @ApiModelProperty("Source SVM name") sourceSvmName: String,
  @ApiModelProperty("Source volume name") sourceVolumeName: String,
  @ApiModelProperty("Destination volume name") destinationVolumeName: String,
  @ApiModelProperty("Destination aggregate name") destinationAggregateName: String,
  @ApiModelProperty("Maximum number of disks approved to add") numOfDisksApprovedToAdd: Int = 0,
  @ApiModelProperty("Use advanced allocation for destination volume") advancedMode: Boolean = false,
  @ApiModelProperty("Destination provider volume type") destinationProviderVolumeType: Option[String] = None
)

/**
 * On-prem counterpart of VsaVolumeRequest. It names a destination SVM and has no disk, mode or
 * volume type fields.
 */
@ApiModel(value = "OnPrem Volume Request")
case class OnPremVolumeRequest(
  @ApiModelProperty("Source SVM name") sourceSvmName: String,
  @ApiModelProperty("Source volume name") sourceVolumeName: String,
  @ApiModelProperty("Destination volume name") destinationVolumeName: String,
  @ApiModelProperty("Destination aggregate name") destinationAggregateName: String,
  @ApiModelProperty("Destination SVM name") destinationSvmName: String
)

/**
 * Response of the intercluster-lifs endpoint. It keeps the environment's LIFs and the peer's LIFs
 * in separate lists.
 */
@ApiModel("Replication InterCluster LIFs")
case class ReplicationInterClusterLifs(
  @ApiModelProperty("Working Environment Intercluster Lifs") interClusterLifs: Seq[ReplicationInterClusterLif],
  @ApiModelProperty("Peer Working Environment Intercluster Lifs") peerInterClusterLifs: Seq[ReplicationInterClusterLif]
)

/**
 * One intercluster LIF as returned to clients. status is a plain string, and isPeered marks LIFs
 * taking part in peering.
 */
@ApiModel("Replication InterCluster LIF")
case class ReplicationInterClusterLif(
  @ApiModelProperty("Name") name: String,
  @ApiModelProperty("Address") address: String,
  @ApiModelProperty("Netmask Length") netmaskLength: Int,
  @ApiModelProperty("Port") port: String,
  @ApiModelProperty("Node") node: String,
  @ApiModelProperty("Status") status: String,
  @ApiModelProperty("Is Peered") isPeered: Boolean
)

/**
 * Adds an apply overload that builds the response model from a ZAPI Lif.
 */
object ReplicationInterClusterLif {
  /**
   * isPeered defaults to false, so ReplicationInterClusterLif(lif) marks the LIF as not peered.
   * status is turned into a string with toString.
   */
  def apply(lif: Lif, isPeered: Boolean = false): ReplicationInterClusterLif = {
    ReplicationInterClusterLif(
      name = lif.interfaceName,
      address = lif.address,
      netmaskLength = lif.netmaskLength,
      port = lif.port,
      node = lif.node,
      status = lif.status.toString,
      isPeered = isPeered)
  }
}

/**
 * Schedule fields are lists of java.lang.Integer, one list each for months, month days, week days,
 * hours and minutes.
 */
@ApiModel("CronJob Schedule")
case class CronJobScheduleResponse(@ApiModelProperty("List of months") months: Seq[Integer],
                         @ApiModelProperty("List of days of the month")days: Seq[Integer],
                         @ApiModelProperty("List of week days")weekDays: Seq[Integer],
                         @ApiModelProperty("List of hours")hours: Seq[Integer],
                         @ApiModelProperty("List of minutes")minutes: Seq[Integer])

/**
 * A named schedule with an optional description and its cron fields.
 */
@ApiModel("Replication Schedule")
case class ReplicationSchedule(
  @ApiModelProperty("Name")name: String,
  @ApiModelProperty("Description")description: Option[String],
  @ApiModelProperty("Cron jobs schedule")cronJobSchedule: CronJobScheduleResponse
)

/**
 * Aggregate response model pairing total and available Capacity with a state string.
 */
@ApiModel("Aggregate")
case class Aggregate(
  @ApiModelProperty("Name") name: String,
  @ApiModelProperty("Total capacity") totalCapacity: Capacity,
  @ApiModelProperty("Available capacity") availableCapacity: Capacity,
  @ApiModelProperty("State") state: String
)

/**
 * SVM response model listing the aggregate names the SVM may use.
 */
@ApiModel("SVM")
case class Svm(
  @ApiModelProperty("Name") name: String,
  @ApiModelProperty("State") state: String,
  @ApiModelProperty("Language") language: String,
  @ApiModelProperty("Allowed aggregates") allowedAggregates: Seq[String]
)

/**
 * Companion object that converts CronJobSchedule into ReplicationSchedule.
 */
object ReplicationSchedule {
  import scala.collection.JavaConversions._
  import scala.language.implicitConversions

  /**
   * Reinterprets a Seq[Int] as Seq[java.lang.Integer] with a cast instead of mapping. This works
   * because a generic Seq stores its Ints boxed as java.lang.Integer, so no elements are copied.
   */
  implicit def intSeq2IntegerSeq(is: Seq[Int]): Seq[java.lang.Integer] = is.asInstanceOf[Seq[java.lang.Integer]]

  /**
   * The five cron lists are passed positionally to CronJobScheduleResponse, so their order must
   * match its parameters.
   */
  def apply(cronJobSchedule: CronJobSchedule): ReplicationSchedule =
    // Option(cronJobSchedule.description) turns a null description into None. new calls the
    // primary constructor directly, not this apply overload.
    new ReplicationSchedule(
      cronJobSchedule.name,
      Option(cronJobSchedule.description),
      CronJobScheduleResponse(cronJobSchedule.months, cronJobSchedule.days, cronJobSchedule.weekDays, cronJobSchedule.hours, cronJobSchedule.minutes)
    )
}
