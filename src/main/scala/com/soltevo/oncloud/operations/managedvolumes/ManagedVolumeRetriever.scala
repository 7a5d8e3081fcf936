/*
 * Assembles the non-root volumes of a working environment into ManagedVolume values, and builds
 * error messages and unavailability info for environments that cannot be read. vsaManagedVolumes
 * starts its independent lookups first and joins them, together with replication status, subnets
 * and volume moves, in one for-comprehension. Any failure there becomes an empty list plus an
 * error string. vsaErrorsAndInfos reports on environments whose state blocks access.
 * updateStatuses marks volumes that have a pending delete task as deleting.
 */
package com.soltevo.oncloud.operations.managedvolumes

import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.flow.executor.awsha.AwsHaDescribeFlowExecutor
import com.soltevo.oncloud.flow.executor.AwsDescribeFlowExecutor
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumeValidation.DeleteManagedVolumeTask
import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumesFacade.VsaWithStatus
import com.soltevo.oncloud.operations.volumes.VsaVolumeOperations
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations
import com.soltevo.oncloud.replication.ReplicationOperations
import com.soltevo.oncloud.rest.replication.model.ReplicationStatusResponse
import com.soltevo.oncloud.rest.volumeView.{SourceOrTargetReplication, UnavailableInstanceInfo, ManagedVolume}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.VolumeMoveState
import com.soltevo.oncloud.tasks.TaskRegistry
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import com.soltevo.oncloud.workingenvironment.model.{WorkingEnvironmentStatus, VsaWorkingEnvironment}

import scala.concurrent.Future
import scala.util.control.NonFatal

class ManagedVolumeRetriever
  extends AwsClient with ReplicationOperations {

  lazy val vsaWorkingEnvironmentOperations = new VsaWorkingEnvironmentOperations

  lazy val vsaVolumeOperations = new VsaVolumeOperations

  lazy val taskRegistry = new TaskRegistry

  def vsaSupportRegistration(we: VsaWorkingEnvironment) =
    VsaFlowFactory.vsaSupportRegistration(we)

  def aggregates(vsa: VsaWorkingEnvironment) =
    VsaFlowFactory.flowByWe(vsa).aggregates()

  /**
   * HA environments need their own executor, and every per-environment property lookup below goes
   * through whichever one is chosen here.
   */
  def describeFlowExecutor(vsa: VsaWorkingEnvironment) = {
    if (vsa.isAwsHa) new AwsHaDescribeFlowExecutor(vsa)
    else new AwsDescribeFlowExecutor(vsa)
  }

  def vsaManagedVolumes(vsa: VsaWorkingEnvironment, statusF: Future[WorkingEnvironmentStatusExtended])
  : Future[(Seq[ManagedVolume], Option[String])] = {

    // Whether the volume is the source and/or the destination of any replication relationship
    def sourceOrTargetReplication(volumeName: String, replications: Seq[ReplicationStatusResponse]) =
      SourceOrTargetReplication(
        replications.exists(_.source.volumeName == volumeName),
        replications.exists(_.destination.volumeName == volumeName))

    // These futures are created before the for-comprehension so they run concurrently. Calls
    // written inside it, such as replication status, subnets and volume moves, start only after
    // the preceding steps have completed.
    val de = describeFlowExecutor(vsa)
    val awsPropertiesF = de.cloudProviderProperties(statusF)
    val encryptionPropertiesF = de.encryptionProperties(statusF)
    val instanceIdsF = vsaWorkingEnvironmentOperations.instanceIds(vsa)
    val volumesF = vsaVolumeOperations.allVolumes(vsa)
    val aggregatesF = aggregates(vsa)
    val supportedFeaturesF = de.supportedFeatures(statusF)

    val managedVolumesF = for {
      awsProperties <- awsPropertiesF
      encryptionProperties <- encryptionPropertiesF
      instanceIds <- instanceIdsF
      volumes <- volumesF
      replicationStatusesResponse <- status(vsa.publicId)
      aggregates <- aggregatesF

      status <- statusF
      // Only instances whose id belongs to this environment are kept, so subnets are looked up for
      // those instances alone.
      instances = awsProperties.instances.filter(i => instanceIds.contains(i.id))
      // Each lookup yields an Option. Flattening drops missing subnets, and distinct collapses
      // repeats: two instances in one subnet give a single entry.
      subnetOpts <- Future.traverse(instances)(i => awsClient.describeSubnet(vsa.awsCredentials, vsa.region, i.subnetId))
      supportedFeatures <- supportedFeaturesF
      movingVolumes <- zapiClient.describeVolumeMoves(vsa.zapiCredentials)
      supportedMixedAggr = supportedFeatures.supportsMixedAggregates
      subnets = subnetOpts.flatten.distinct
      managedVolumes = volumes
        .filter(volume => !volume.rootVolume)
        .map { volume =>
          // A volume counts as moving only when a move for its name is in the healthy state.
          val isMoving = movingVolumes.exists(v => v.volumeName == volume.name && v.state == VolumeMoveState.healthy)
          // Encryption is reported when either AWS or ONTAP encryption is on. A missing provider
          // volume type is passed as an empty string.
          ManagedVolumesFacade.buildManagedVolume(vsa, volume, subnets,
            encryptionProperties.awsVolumeEncryption || encryptionProperties.ontapEncryption,
            volume.providerVolumeType.getOrElse(""),
            sourceOrTargetReplication(volume.name, replicationStatusesResponse),
            status, supportedMixedAggr, isMoving)
        }
    } yield {
      (managedVolumes, None)
    }
    // Any failed lookup turns the result into an empty volume list plus a message naming the
    // instance, so callers receive a successful future either way.
    managedVolumesF.recover {
      case t =>
        logger.warn(s"Failed getting volumes for $vsa. ${t.getMessage}")
        (Seq.empty, Some(s"Failed getting volumes for instance ${vsa.name}"))
    }
  }

  protected def errorAndInfo(vsaWithStatus: VsaWithStatus) = {

    val instanceIdsF =
      // Instance ids are not looked up for environments in the NOT_FOUND state. A failed lookup
      // becomes an empty list, so the message is still built.
      if(vsaWithStatus.status.status != WorkingEnvironmentStatus.NOT_FOUND)
        vsaWorkingEnvironmentOperations.instanceIds(vsaWithStatus.vsa).recover{case NonFatal(_)=> Seq.empty}
      else
        Future.successful(Seq.empty)

    for {
      instanceIds <- instanceIdsF
    } yield {
      // Ids a and b give " (a, b)". With no ids, nothing is appended to the instance name.
      val instanceIdsString = if(instanceIds.nonEmpty) instanceIds.mkString(" (", ", ", ")") else ""
      val errorMessage = s"Cloud Manager cannot access the volumes in ONTAP Cloud instance ${vsaWithStatus.vsa.name}$instanceIdsString because the instance is in the ${vsaWithStatus.status.status} state."
      val unavailableInstanceInfo = new UnavailableInstanceInfo(vsaWithStatus.vsa.name, instanceIds, vsaWithStatus.status.status.toString)
      (errorMessage, unavailableInstanceInfo)
    }
  }
  def vsaErrorsAndInfos(vsas: Seq[VsaWithStatus]) = {
    val statusesToIgnore = Seq(WorkingEnvironmentStatus.INITIALIZING, WorkingEnvironmentStatus.DELETING, WorkingEnvironmentStatus.FAILED_TO_CREATE)
    // Environments that are initializing, deleting or failed to create are skipped. The unzip
    // splits the pairs into a sequence of messages and a matching sequence of infos, in input
    // order.
    Future.traverse(vsas.filterNot(vsaWithStatus => statusesToIgnore.contains(vsaWithStatus.status.status))){errorAndInfo}.map(_.unzip)
  }

  def updateStatuses(volumes: Seq[ManagedVolume]) = {
    for {
      // Every registered DeleteManagedVolumeTask is read from the registry, and its managed volume
      // id marks a volume as being deleted.
      deletedManagedVolumeTasks <- taskRegistry.getData(classOf[DeleteManagedVolumeTask]).map(_.values.toSeq)
      deletedManagedVolumeIds = deletedManagedVolumeTasks.map(_.managedVolumeId)
    } yield {
      volumes
        .map { vol =>
          // Only the status field changes on a matched volume. Volumes without a delete task pass
          // through unchanged.
          if (deletedManagedVolumeIds.contains(vol.id))
            vol.copy(status = ManagedVolumeStatus.DELETING.toString)
          else
            vol
        }
    }
  }
}
