/*
 * Drives an ONTAP image update on an AWS HA pair through cluster-wide ZAPI calls instead of
 * per-node image switching and reboots. downloadUnpack is the main path: it raises the debug log
 * level if it was off, sends a start ASUP to every node, downloads the image into the cluster
 * repository, finds the new version by comparing repository listings, runs the cluster image
 * update, then deletes that image. Download and update progress are both watched through
 * Workflow.monitorTrue with checks that fail at once on terminal states. The reboot and
 * local-image hooks are a no-op and a rejection here, and external resources mean the mediator.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.rest.occm.ConfigSettings
import com.soltevo.oncloud.rest.vsa.UpdateSystemImageType
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.workingenvironment.execution.vsa.MediatorOperations
import com.soltevo.oncloud.workingenvironment.execution.vsa.NodeOperations.HaNode
import com.soltevo.oncloud.workingenvironment.execution.vsa.NodeOperations
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future
import scala.util.Failure

class AwsHaUpdateOntapCloudExecutor(
    override val we: VsaWorkingEnvironment) extends UpdateOntapCloudBaseExecutor(we) {
  val nodeOperations = new NodeOperations

  lazy val mediatorOperations = new MediatorOperations

  lazy val configDao = new ConfigDao(actorSystem)

  lazy val configSettings = new ConfigSettings

  override def updateExternalResources(): Future[String] = {
    mediatorOperations.updateMediator(we)
  }

  /**
   * Only these two sources are accepted, because a LOCAL_IMAGE request would reach
   * setDefaultImage, which always fails for HA.
   */
  override val systemImageTypeList: Seq[String] = Seq(UpdateSystemImageType.EXTERNAL_FILE.toString, UpdateSystemImageType.OCCM_PROVIDED.toString)

  override def getNodes: Future[Seq[HaNode]] = {
    nodeOperations.haNodes(we)
  }

  /**
   * takeSnapshots and nodes are ignored, since the cluster update in downloadUnpack moves the
   * nodes itself.
   */
  override def reboot(takeSnapshots: Boolean)(nodes: Seq[HaNode]): Future[String] = {
    // no reboot is performed for HA
    FSuccess
  }

  override def setDefaultImage(nodes: Seq[HaNode], imageName: String): Future[String] = {
    Future.failed(new RuntimeException(s"${UpdateSystemImageType.LOCAL_IMAGE} is not supported in HA"))
  }

  override def downloadUnpack(nodes: Seq[HaNode], path: String): Future[String] = {
      // Records whether logging was "off" so the final step can restore exactly that level and
      // leave any other level untouched.
      val originalDebugLevelIsOffF = configSettings.debugLogLevel.map(_ == "off")
      val anduProcess = originalDebugLevelIsOffF.flatMap { debugLogLevelOff =>
        (if (debugLogLevelOff) {
          configSettings.updateDebugLogLevel("debug")
        } else FSuccess).flatMap{ _ =>
          sendAsup("Starting NDU", nodes).flatMap { _ =>
            zapiClient.describeClusterImageRepository(we.zapiCredentials).flatMap { existsVersions =>
              downloadClusterImage(path).flatMap { _ =>
                val updatedVersionsF = zapiClient.describeClusterImageRepository(we.zapiCredentials)
                // The new version is the first listed entry that was not present before the
                // download, e.g. [9.8] then [9.8, 9.9] gives 9.9; if nothing new appears, head
                // throws and the whole process fails.
                val newVersionF = updatedVersionsF.map(updatedVersions => (updatedVersions, updatedVersions.filterNot(existsVersions.toSet).head))
                newVersionF.flatMap { case (updatedVersions, version) =>
                  // andThen passes the original result through, so a failed update still fails
                  // here and the delete below never runs; the giveback query only runs for its
                  // side effect and has its own errors recovered.
                  clusterImageUpdate(version).andThen {
                    // on failure, query the aggregate giveback status
                    case Failure(e) => {
                      zapiClient.describeAggregateGivebackStatus(we.zapiCredentials).recover {case _: Throwable => Success}
                    }
                  }.flatMap { _ =>
                    zapiClient.deleteClusterImage(we.zapiCredentials, version).map(_ => Success)
                  }
                }
              }
            }
          }
        }
      }
      // Any outcome of the process sends either a completed or a failed ASUP to each node.
      anduProcess.andThenFuture {
        case scala.util.Success(_) => sendAsup("Completed NDU", nodes)
        case _ => sendAsup("Failed NDU", nodes)
      } andThenFuture { case _ =>
        originalDebugLevelIsOffF.flatMap { originalDebugLevelIsOff =>
          if (originalDebugLevelIsOff) {
            configSettings.updateDebugLogLevel("off")
          } else Future.successful(())
        }
      }
  }

  private def sendAsup(message: String, nodes: Seq[HaNode]): Future[Seq[String]] = {
    // Sends one ASUP per node concurrently, and the combined future fails if any single send
    // fails.
    Future.traverse(nodes) { node =>
      val sendAsup = SendAsup(node.clusterNode.nodeName, message)
      zapiClient.sendOntapCloudAsup(we.zapiCredentials, sendAsup)
    }
  }

  private def downloadClusterImage(path: String): Future[String] = {
    zapiClient.downloadClusterImage(we.zapiCredentials, DownloadClusterImageRequest(path)).flatMap { _ =>
      Workflow.monitorTrue({
        zapiClient.downloadClusterImageStatus(we.zapiCredentials).map {
          // The check returns true when the download is complete, throws on failed, timed-out or
          // aborted so monitoring stops with that reason, and returns false for any other status
          // to keep waiting.
          case DownloadClusterImageStatusResponse(ClusterImageDownloadStatus.async_pkg_get_phase_complete, _) => true
          case DownloadClusterImageStatusResponse(status@(
            ClusterImageDownloadStatus.async_pkg_get_phase_failed
              | ClusterImageDownloadStatus.async_pkg_get_phase_timedout
              | ClusterImageDownloadStatus.async_pkg_get_phase_aborted), failureReason) =>
            throw new RuntimeException(
              s"Failed to download image with status: ${status}. ${failureReason.getOrElse("")}")
          case DownloadClusterImageStatusResponse(_, _) => false
        }
      }, failure = new RuntimeException(s"The download of image was not completed successfully"))(
        actorSystem).map(_ => Success)
    }
  }

  private def clusterImageUpdate(version: String): Future[String] = {
    zapiClient.clusterImageUpdate(we.zapiCredentials, ClusterImageUpdateRequest(version)).flatMap { _ =>
      configDao.getInt(ConfigPaths.AGGRS_RESYNC_MAX_RETRIES).flatMap { aggrResyncMaxRetries =>
        Workflow.monitorTrue({
          zapiClient.clusterImageUpdateStatus(we.zapiCredentials).map {
            case ClusterImageUpdateResponse(NduStatus.completed, _) => true
            case ClusterImageUpdateResponse(status@(NduStatus.paused_by_user | NduStatus.paused_on_error
                                                         | NduStatus.canceled | NduStatus.failed), _) =>
              throw new RuntimeException(s"Failed to upgrade the ONTAP with status: ${status}")
            case ClusterImageUpdateResponse(_, _) => false
          }
        }, retries = aggrResyncMaxRetries * 2, failure = new RuntimeException(s"The ONTAP upgrade was not completed successfully"))(
          actorSystem).map(_ => Success)
      }
    }
  }

}
