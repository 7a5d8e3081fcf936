/*
 * Adds volume and SVM queries to a ZapiProtocol through an implicit conversion, so code that
 * imports ZapiOperations can call the helper's methods on a protocol. Every result is a Future run
 * on the actor system's dispatcher. Volume listings have their capacities converted to gigabytes.
 * Cluster-wide queries fetch the SVM list, then the volumes, and keep only volumes on running data
 * SVMs.
 */
package com.soltevo.oncloud.zapi

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.common.storage.{Capacity, CapacityUnits}
import com.soltevo.oncloud.common.storage.Capacity.CapacityInt
import com.soltevo.oncloud.common.utils.VolumeUtils
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol

import scala.concurrent.{ ExecutionContext, Future }

object ZapiOperations {
  /**
   * An implicit ActorSystem must be in scope; its dispatcher runs every Future callback of the
   * helper.
   */
  implicit def toZapiOperationsHelper(protocol: ZapiProtocol)(implicit actorSystem: ActorSystem) = {
    implicit val ec = actorSystem.dispatcher
    new ZapiOperationsHelper(protocol)
  }

  /**
   * convert rewrites each volume's capacities in GB; an empty list stays empty and a failed Future
   * stays failed.
   */
  implicit class ConvertHelper(volumes: Future[Seq[Volume]])(implicit val ec: ExecutionContext) {
    def convert: Future[Seq[Volume]] = {
      volumes.map(_.map { v => VolumeUtils.convertVolumeCapacities(v, CapacityUnits.GB) })
    }
  }

  class ZapiOperationsHelper(protocol: ZapiProtocol)(implicit val ec: ExecutionContext, actorSystem: ActorSystem) {

    def cloneVolume(volumeName: String, parentVolume: String, credentials: ZapiCredentials, svmName: String): Future[String] = protocol.cloneVolume(credentials, CloneVolumeRequest(parentVolume, volumeName, svmName))

    def mainSvmName(credentials: ZapiCredentials) = {
      for {
        dataSvms <- protocol.describeSvms(credentials).map(svms => svms.filter(_.svmType == SvmType.data).map(_.svmName))
        //Root volumes are filtered by data SVM and creation time
        rootVolumes <- protocol.describeClusterVolumes(credentials).map(_.filter(_.isVserverRoot))
        // creationTime.get runs only on volumes already filtered to have a creation time, and the
        // ascending sort puts the oldest root volume first.
        sortedRootVolumes = rootVolumes.filter(vol => dataSvms.contains(vol.svmName) && vol.creationTime.isDefined).sortBy(_.creationTime.get)
      } yield {
        // The main SVM owns the oldest data-SVM root volume, else it is the first data SVM listed;
        // with no data SVM the Future fails. Example: roots on svmA at t=5 and svmB at t=2 give
        // svmB.
        sortedRootVolumes.headOption.fold(dataSvms.headOption.getOrElse(throw new ResourceNotFoundException("Could not find main SVM for working environment."))) {
          _.svmName
        }
      }
    }

    /**
     * Only the first matching volume is kept; no match gives None.
     */
    def volume(clusterCredentials: ZapiCredentials, svmName: String, volumeName: Option[String]): Future[Option[Volume]] = protocol.describeSvmVolumesWithFilter(clusterCredentials, svmName, volumeName).convert.map(volumes => volumes.headOption)

    def volumes(clusterCredentials: ZapiCredentials, svmName: String): Future[Seq[Volume]] = protocol.describeSvmVolumes(clusterCredentials, svmName).convert

    /**
      * Get the volumes of running data SVMs in the cluster.
      *
      * @param clusterCredentials Cluster credentials.
      * @return A sequence of volumes.
      */
    def clusterVolumes(clusterCredentials: ZapiCredentials): Future[Seq[Volume]] = {
      // SVMs are fetched before the volumes because the filter needs both lists.
      protocol.describeSvms(clusterCredentials) flatMap {
        allSvms =>
          protocol.describeClusterVolumes(clusterCredentials) map {
            allVolumes =>
              filterAvailableVolumes(allVolumes, allSvms)
          }
      }
    }

    /**
      * Get the total capacity of the volumes of running data SVMs in the cluster.
      *
      * @param clusterCredentials Cluster credentials.
      * @return Total capacity.
      */
    def clusterCapacity(clusterCredentials: ZapiCredentials): Future[Capacity] = {
      def capacityOfRunnigDataVolumes(volumes: Seq[VolumeCapacity], svms: Seq[SvmResponse]): Capacity = {
        // The sum starts at 0 GB, so no surviving volumes gives zero; 100 GB plus 50 GB gives 150
        // GB.
        filterAvailableVolumes(volumes, svms).foldLeft(CapacityInt(0) gigabyte)(
          (sumSize, vol) => sumSize + vol.sizeTotal
        )
      }

      protocol.describeSvms(clusterCredentials) flatMap {
        allSvms =>
          protocol.describeClusterVolumesCapacity(clusterCredentials) map {
            allVolumes =>
              capacityOfRunnigDataVolumes(allVolumes, allSvms)
          }
      }
    }

    /**
      * Filter out unavailable volumes
      *
      * @return Volumes of data SVMs in running state
      */
    private def filterAvailableVolumes[T <: {def svmName : String}](volumes: Seq[T], svms: Seq[SvmResponse]): Seq[T] = {
      // Volumes match by SVM name only, so a volume whose SVM is stopped, not a data SVM or absent
      // from the list is dropped.
      val validSvms = svms.filter(svm => svm.svmType == SvmType.data && svm.svmState == SvmState.running)
      volumes.filter {
        v =>
          validSvms.exists(svm => v.svmName == svm.svmName)
      }
    }
  }

}
