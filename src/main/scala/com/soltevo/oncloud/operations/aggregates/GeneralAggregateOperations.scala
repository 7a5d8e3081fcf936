/*
 * Wraps ZAPI calls for aggregates, disks and volumes. Each change (create, add disks, assign a
 * disk, offline) sends one request, then passes Workflow.monitor or monitorTrue a fresh describe
 * query whose result is defined or true only once the cluster shows the expected state. The value
 * yielded is the first request's response, and the future fails if either step fails. Success is
 * logged through andThen, which leaves the result unchanged. Read calls filter or group describe
 * results, and wrapWithAction keeps an active action registered for as long as a future runs.
 */
package com.soltevo.oncloud.operations.aggregates

import com.soltevo.oncloud.capacity.DeviceNameUtils
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{AddDisksToAggregateRequest, Aggregate, AggregateState, AssignDisksRequest, CreateAggregateRequest, Disk, Volume, ZapiCredentials}
import com.soltevo.oncloud.workingenvironment.actions.ActiveActions
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future
import scala.util.Success

class GeneralAggregateOperations extends ZapiClient with ActiveActions with Loggable {

  /**
   * Lazy, so it is built only when volumesByAggregate first runs; protected so a subclass can
   * supply its own.
   */
  protected lazy val volumeOperations = new GeneralVolumeOperations()

  // The root aggregate is left out of the result
  def aggregates(credentials: ZapiCredentials): Future[Seq[Aggregate]] = {
    zapiClient
      .describeAggregates(credentials)
      .map(_.filter(_.name != GeneralAggregateOperations.AGGR0))
  }

  /**
   * Disk names sit in a second parameter list, so callers can fix the credentials and name first
   * and pass the disks later.
   */
  def createAggregate(credentials: ZapiCredentials, aggregateName: String, ontapEncryption: Boolean = false)(diskNames: Seq[String]) = {
    logger.info(s"Starting to create aggregate $aggregateName with disks $diskNames")
    val result = for {
      aggr <- zapiClient.createAggregate(credentials, CreateAggregateRequest(aggregateName, diskNames, ontapEncryption))
      // Requires both the name and the online state, compared as the enum's string. An aggregate
      // that exists but is not yet online does not end the wait.
      aggregate <- Workflow.monitor(zapiClient.describeAggregates(credentials).map(_.find(agg => agg.name == aggregateName && agg.state == AggregateState.online.toString)))
    } yield aggr
    result andThen {
      case Success(_) =>
        logger.info(s"Successful creating aggregate $aggregateName with disks $diskNames, ontap encryption: $ontapEncryption")
    }
  }

  def deleteAggregate(credentials: ZapiCredentials, aggregateName: String) = {
    logger.info(s"Starting to offline aggregate $aggregateName")
    zapiClient.deleteAggregate(credentials, aggregateName) andThen {
      case Success(_) =>
        logger.info(s"Successful offline aggregate $aggregateName")
    }
  }

  def aggregateByName(clusterCredentials: ZapiCredentials, aggregateName: String) = {
    logger.debug(s"looking for aggregate $aggregateName in cluster: ${clusterCredentials.ip}")
    // Yields None when nothing matches. Unlike aggregates, this can return aggr0.
    zapiClient.describeAggregates(clusterCredentials).map(_.find(_.name == aggregateName))
  }

  def addDisksToAggregate(credentials: ZapiCredentials, aggregateName: String)(diskNames: Seq[String]) = {
    logger.info(s"Starting to add disks to aggregate $aggregateName with disks $diskNames")
    val result = for {
      aggr <- zapiClient.addDisksToAggregate(credentials, AddDisksToAggregateRequest(aggregateName, diskNames))
      // Ends only when every requested disk lists this aggregate and its position is not
      // "pending". With an empty diskNames, forall is true at once.
      aggregate <- Workflow.monitorTrue(
        zapiClient
          .describeDisks(credentials)
          .map(disks => diskNames.forall(
            diskName => disks.exists(disk => disk.name == diskName && disk.aggregateName == aggregateName && disk.position != "pending")
          ))
      )
    } yield aggr

    result andThen {
      case Success(_) => logger.info(s"Successful adding disks aggregate $aggregateName with disks $diskNames")
    }
  }

  def addDiskToNode(user: String, password: String, nodeIp: String, nodeName: String, deviceName: String): Future[Disk] = {
    logger.info(s"Starting to add disk $deviceName to Node $nodeName")
    val credentials = ZapiCredentials(nodeIp, user, password)
    val result = for {
      disk <- Workflow.monitor {
        // A disk must both match the device name through DeviceNameUtils and be "present" before
        // assignment starts.
        zapiClient.describeDisks(credentials).map(_.find(disk => DeviceNameUtils.isDeviceEqual(disk.pathInfos.head.device, deviceName) && disk.position == "present"))
      }
      _ <- zapiClient.assignDisks(credentials, AssignDisksRequest(nodeName, disk.name))
      // Confirms that ownership moved to nodeName. The yielded disk is the snapshot from before
      // assignment, so its owner field predates the change.
      _ <- Workflow.monitor {
        zapiClient.describeDisks(credentials).map(_.find(existingDisk => existingDisk.ownerNode == nodeName && existingDisk.name == disk.name))
      }
    } yield disk
    result andThen {
      case Success(_) => logger.info(s"Successfully add disk $deviceName to Node $nodeName")
    }
  }

  def offlineAggregate(credentials: ZapiCredentials, aggregateName: String) = {
    logger.info(s"Starting to offline aggregate $aggregateName")
    val result = for {
      aggr <- zapiClient.offlineAggregate(credentials, aggregateName)
      // Same wait as createAggregate, but for the offline state.
      aggregate <- Workflow.monitor(zapiClient.describeAggregates(credentials).map(_.find(agg => agg.name == aggregateName && agg.state == AggregateState.offline.toString)))
    } yield aggr
    result andThen {
      case Success(_) =>
        logger.info(s"Successful offline aggregate $aggregateName")
    }
  }

  def disksByAggregate(credentials: ZapiCredentials): Future[Map[String, Seq[Disk]]] = {
    zapiClient
      .describeDisks(credentials)
      .map(_.groupBy(_.aggregateName))
  }

  def volumesByAggregate(credentials: ZapiCredentials, svmName: String): Future[Map[String, Seq[Volume]]] = {
    volumeOperations
      .volumes(credentials, svmName)
      .map(_.groupBy(_.aggregateName))
  }

  // Registers the action while the future runs and removes it once the future completes
  def wrapWithAction[T](future: Future[T], message: String, workingEnvironmentId: String): Future[T] = {
    // Runs at once on the caller's thread, even if the future has already finished. removeAction
    // then runs on success and on failure alike.
    addAction(message, workingEnvironmentId)
    future andThen {
      case _ => removeAction()
    }
  }
}

object GeneralAggregateOperations {
  /**
   * Name of the root aggregate that aggregates drops from its result.
   */
  val AGGR0 = "aggr0"
}
