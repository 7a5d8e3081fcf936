/*
 * Serves the managed AWS instance endpoints under /managed/aws/vsa/instances: three reads (managed
 * working environment ids, instance details, valid target instance types) and four state changes
 * (change instance type, start, stop, delete). Reads run a ManagedVolumesFacade query through
 * sync(ar) and pipe the content back through the suspended AsyncResponse. Writes go through
 * async(ar): a validate block runs first and its result feeds the run block, which starts a flow,
 * and the reply is noContent. Each write's @RequiresStatus lists the working-environment statuses
 * it accepts, and its @DefinesStatus names the status it moves to.
 */
package com.soltevo.oncloud.rest.volumeView

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.Context

import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.operations.managedvolumes.{ManagedChangeInstanceTypeValidation, ManagedVolumesFacade}
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.{BaseResource, CaptainValidator}
import com.soltevo.oncloud.rs._
import com.soltevo.oncloud.server.TaskScheduling
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.wordnik.swagger.annotations._
import org.apache.shiro.authz.annotation.RequiresPermissions

import scala.language.postfixOps

@Path("/managed/aws/vsa/instances")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/volume-view:instances")
class VolumeViewInstancesResource extends BaseResource {

  /**
   * Lazy, so each helper is built on first use by any endpoint and then shared by every method of
   * this resource instance.
   */
  lazy val vsaWorkingEnvOperations = new VsaWorkingEnvironmentOperations
  lazy val taskScheduling = new TaskScheduling
  lazy val managedVolumesFacade = new ManagedVolumesFacade
  lazy val managedChangeInstanceTypeValidation = new ManagedChangeInstanceTypeValidation
  @GET
  @ApiOperation(value = "Return existing instance IDs", response = classOf[ManagedInstanceIdResponse], responseContainer = "List")
  @RequiresPermissions(value = Array[String]("managed_volume:*")) def managedInstanceIds(@Suspended ar: AsyncResponse): Seq[ManagedInstanceIdResponse] = sync(ar).run(ctf(managedVolumesFacade.managedWorkingEnvironments map {
    _.publicId
  })).pipeContent(_.map(ManagedInstanceIdResponse))
  @Path("/{workingEnvironmentId}")
  @GET
  @ApiOperation(value = "Return instance info", response = classOf[ManagedInstanceResponse], responseContainer = "List")
  @RequiresPermissions(value = Array[String]("managed_volume:*")) def managedInstances(@PathParam("workingEnvironmentId") @ApiParam("Public Id of working environment") workingEnvironmentId: String, @Context we: VsaWorkingEnvironment, @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Seq[ManagedInstanceResponse] = sync(ar).run(managedVolumesFacade.managedInstances(we)).pipeContent()
  @Path("/{workingEnvironmentId}/target-instance-types")
  @GET
  @ApiOperation(value = "Retrieves all valid instance types for a given ONTAP Cloud instance", response = classOf[InstanceTypeResponse], responseContainer = "List")
  @RequiresPermissions(value = Array[String]("managed_volume:*")) def managedTargetInstanceTypes(@PathParam("workingEnvironmentId") @ApiParam("Public Id of working environment") workingEnvironmentId: String, @Context we: VsaWorkingEnvironment, @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): Seq[InstanceTypeResponse] = sync(ar).run(managedVolumesFacade.managedTargetInstanceTypes(we)).pipeContent()
  @Path("/{workingEnvironmentId}/instance-type")
  @PUT
  @ApiOperation(value = "Sets the instance type of a specific ONTAP Cloud")
  @DefinesStatus(status = "UPDATING")
  @RequiresStatus(values = Array("ON", "OFF"), ignoreSwagger = true)
  @RequiresPermissions(value = Array[String]("managed_volume:*")) def managedChangeInstanceType(@Suspended ar: AsyncResponse, @PathParam("workingEnvironmentId") @ApiParam("Public Id of working environment") workingEnvironmentId: String, @Context we: VsaWorkingEnvironment, @Context validator: CaptainValidator, @ApiParam(required = true) changeInstanceTypeRequest: ChangeInstanceTypeRequest) {
    async(ar).validate {
      // The validator's own result is computed here and handed to the type check together with the
      // requested instance type.
      managedChangeInstanceTypeValidation.validateChangeInstanceType(we, changeInstanceTypeRequest.instanceType, validator.apply())
    }.run { request =>
      // The validation result reaches run as a pair: the first element configures the flow, and
      // the status carried by the second element is passed to startFlow.
      managedVolumesFacade.changeLicenseInstanceTypeFlow(we, request._1) startFlow request._2.status
    }
      .noContent()
  }

  @POST
  @Path("/{workingEnvironmentId}/start")
  @ApiOperation(value = "Starts a specific ONTAP Cloud instance")
  @DefinesStatus(status = "STARTING")
  @RequiresStatus(values = Array("OFF"), ignoreSwagger = true)
  def startVsa(@PathParam("workingEnvironmentId") @ApiParam(value = "Public Id of working environment") workingEnvironmentId: String,
               @Context we: VsaWorkingEnvironment,
               @Context validator: CaptainValidator,
               @ApiParam(access = "internal") @Suspended ar: AsyncResponse): Unit = {
    // The validator runs before the flow, so a rejected validation never starts the instance; only
    // the OFF status is accepted.
    async(ar) validate {
      validator.apply()
    } run {
      VsaFlowFactory.vsaStarter(we).startFlow()
    } noContent()
  }

  @POST
  @Path("/{workingEnvironmentId}/stop")
  @ApiOperation(value = "Stops a specific ONTAP Cloud instance")
  @DefinesStatus(status = "STOPPING")
  @RequiresStatus(values = Array("ON", "DEGRADED"), ignoreSwagger = true)
  def stopVsa(@PathParam("workingEnvironmentId") @ApiParam(value = "Public Id of working environment") workingEnvironmentId: String,
              @Context we: VsaWorkingEnvironment,
              @Context validator: CaptainValidator,
              @ApiParam(access = "internal") @Suspended ar: AsyncResponse): Unit = {
    async(ar) validate {
      validator.apply()
    } run {
      // Stopping is accepted from ON or DEGRADED, and the stopper flow is always asked to take
      // snapshots.
      VsaFlowFactory.vsaStopper(we).startFlow(takeSnapshots = true)
    } noContent()
  }

  @DELETE
  @Path("/{workingEnvironmentId}")
  @ApiOperation(value = "Deletes an existing ONTAP Cloud instance, including all Cloud resources created for this instance")
  @RequiresStatus(values = Array())
  @DefinesStatus(status = "DELETING")
  @RequiresPermission(resource = "we", action = "delete", `type` = RequiresPermissionType.WorkingEnvironment) def deleteVsaWorkingEnvironment(@PathParam("workingEnvironmentId") @ApiParam("Public Id of working environment") workingEnvironmentId: String, @ApiParam(access = "internal") @Suspended ar: AsyncResponse, @Context we: VsaWorkingEnvironment, @Context validator: CaptainValidator) {
    async(ar)
      .validate {
        // The snapmirror check runs on the validator's output and sees its status. The
        // comprehension yields the validator result itself, so run receives the same status.
        for {
          validation <- validator.apply()
          _ <- vsaWorkingEnvOperations.validateSnapmirrorExistance(we, validation.status, localDelete = false)
        } yield validation
      }
      .run { validation =>
        // localDelete is false in both the check and the flow, so validation and deletion agree on
        // the kind of delete.
        VsaFlowFactory.vsaDeleter(we).startFlow(validation.status, localDelete = false)
      } andThen {
      // The catch-all case makes updateVsaSchedules run whatever result reaches andThen, so
      // schedules are refreshed after a failed delete as well as a successful one.
      case _ => taskScheduling.updateVsaSchedules()
    } noContent()
  }
}

/**
 * Describes a group of EBS volumes as a count, a Capacity size and a type string; it is used for
 * the ebsVolumes field of ManagedInstanceResponse.
 */
case class EbsVolumeDetails(numOfVolumes: Int, size: Capacity, volumeType: String)

/**
 * Element of the list returned by the target-instance-types endpoint.
 */
case class InstanceTypeResponse(instanceType: String)

/**
 * JSON body of the instance-type PUT; only instanceType is read, and it goes to the change
 * validation.
 */
case class ChangeInstanceTypeRequest(instanceType: String)

/**
 * Wraps one working environment public id for the instance id listing.
 */
case class ManagedInstanceIdResponse(workingEnvironmentId: String)

case class ManagedInstanceResponse(@ApiModelProperty("Working environment id") workingEnvironmentId: String, @ApiModelProperty("Instance id") instanceId: String, @ApiModelProperty("Instance name") name: String, @ApiModelProperty("Instance type") instanceType: String, @ApiModelProperty(value = "Status", allowableValues = "ON, INITIALIZING, UPDATING, STARTING, STOPPING, DELETING, OFF, FAILED, NOT_FOUND, DEGRADED, DEGRADED_ON, DEGRADED_OFF, DEGRADED_FAILED, DEGRADED_IN_TAKEOVER") status: String, @ApiModelProperty("Region") region: String, @ApiModelProperty("Availability zone") availabilityZone: String, @ApiModelProperty("Subnet CIDR") subnetCidr: String, @ApiModelProperty("EBS volumes") ebsVolumes: Seq[EbsVolumeDetails], @ApiModelProperty("Volumes") volumes: Seq[String], @ApiModelProperty("AWS tags") awsTags: Map[String, String], @ApiModelProperty("Instance is a mediator instance") isMediator: Boolean)
