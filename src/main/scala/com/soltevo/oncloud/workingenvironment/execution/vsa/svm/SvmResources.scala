/*
 * Provisions and tears down an SVM through the ZAPI client, chaining futures so each cluster call
 * starts only after the previous one succeeds. Creation looks up the default data aggregate,
 * creates the SVM with fixed defaults, then hands off to the networking and security mixins.
 * Deletion stops the SVM and orders its volumes so children come before their parents. It then
 * unmounts and stops the non-root volumes together, destroys them one at a time, and removes the
 * root volume and finally the SVM. The mixing class supplies the execution context and ZAPI client
 * that every step runs on.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa.svm

import com.soltevo.oncloud.flow.executor.AggregateFlowExecutor.DEFAULT_DATA_AGGR
import com.soltevo.oncloud.futures.{Success => SuccessResult, FSuccess}
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.workingenvironment.execution.vsa.svm.SvmNetworking.NetworkConfig

import scala.annotation.tailrec
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Success

trait SvmResources extends SvmSecurity with SvmNetworking with Loggable{
    /**
     * Fixed settings passed into every CreateSvmRequest, so all SVMs created here share the same
     * language, snapshot and quota policies.
     */
    val languageDefault = "c.utf-8"
    val snapshotPolicyDefault, quotaPolicyDefault = "default"

    /**
     * Abstract members the implementing class must provide; every map, flatMap and andThen below
     * runs on this context.
     */
    implicit val ec: ExecutionContext
    val zapiClient: ZapiProtocol
    /**
     * The exception is thrown inside map, so a missing aggregate surfaces as a failed future
     * rather than a synchronous throw.
     */
    def findAggregate(credentials: ZapiCredentials): Future[Aggregate] = {
        zapiClient.describeAggregates(credentials).map {
            aggrs =>
            aggrs.find(_.name == DEFAULT_DATA_AGGR)
                .getOrElse(throw new IllegalStateException(s"Could not find aggregate $DEFAULT_DATA_AGGR"))
        }
    }

    def createSvmAndResources(clusterCredentials: ZapiCredentials,
                              svmName: String,
                              svmCredentials: SvmCredentials,
                              rootVolumeName: String,
                              networkConfig: NetworkConfig,
                              subnetCidr: String,
                              node: String,
                              clusterKeyPairName: Option[String] = None): Future[String] = {
        logger.info(s"Starting to create svm $svmName")
        def createSvmRequest(rootVolumeAggregate: Aggregate) = {
            CreateSvmRequest(
                vserver = svmName,
                rootVolumeAggregate = rootVolumeAggregate.name,
                rootVolume = rootVolumeName,
                nameserverSwitch = NameServerSwitch.file,
                language = languageDefault,
                quotaPolicy = quotaPolicyDefault,
                rootVolumeSecurityStyle = VolumeSecurityStyle.unix,
                snapshotPolicy = snapshotPolicyDefault)
        }

        // Steps run strictly in order, and any failure skips the rest; nothing already created by
        // an earlier step is undone here.
        val result = for {
            rootVolumeAggr <- findAggregate(clusterCredentials)
            _ <- zapiClient.createSvm(clusterCredentials, createSvmRequest(rootVolumeAggr))
            _ <- createSvmNetworkResources(clusterCredentials, svmName, node, networkConfig)
            _ <- createSvmSecurityResources(clusterCredentials, svmCredentials, svmName, subnetCidr, clusterKeyPairName)
        } yield SuccessResult

        // andThen only adds logging and returns the original future unchanged, including its
        // failure.
        result.andThen{
            case Success(_) =>
                logger.info(s"svm $svmName created successfully" )
        }
    }

    /**
      * Delete svm and its dependencies, namely its volumes
      *
      * @param clusterCredentials
      * @param svmName
      */
    def deleteSvmAndDependencies(clusterCredentials: ZapiCredentials, svmName: String): Future[String] = {
        def stopSvm(): Future[String] = zapiClient.stopSvm(clusterCredentials, svmName)
            .andThen {case Success(_) => logger.info(s"svm $svmName successfully stopped" ) }

        // Unmount and stop are issued for all volumes at once; destruction waits until every one
        // of them has finished.
        def deleteNonRootVolumes(volumes: Seq[Volume]) ={
            Future.sequence(
                volumes.map { volume =>

                    //unmount and stop volume
                    zapiClient.unmountVolume(clusterCredentials, UnmountVolumeRequest(volume.name, svmName, force = true))
                        .flatMap { _ =>
                            zapiClient.stopVolume(clusterCredentials, StopVolumeRequest(volume.name, svmName))
                        }
                }
            )
                .flatMap { _ => //destroy volume
                    // Folding from a completed seed future chains the destroys, so each starts
                    // only after the previous one succeeds, preserving the child-before-parent
                    // order.
                    volumes.foldLeft(Future[Any] {}) { (accum, vol) =>
                        accum.flatMap { _ =>
                            zapiClient.destroyVolume(clusterCredentials, RemoveVolumeRequest(vol.name, svmName))
                                .andThen{case Success(_) => logger.info(s"successfully destroyed volume ${vol.name} on svm $svmName")}
                        }
                    }
                }
        }

        // The root volume is stopped and destroyed without an unmount, and only after all other
        // volumes are gone.
        def deleteRootVolume(volume: Volume) = {

            //stop volume
            zapiClient.stopVolume(clusterCredentials, StopVolumeRequest(volume.name, svmName)).flatMap{_ =>

                //destroy volume
                zapiClient.destroyVolume(clusterCredentials, RemoveVolumeRequest(volume.name, svmName)).andThen{
                    case Success(_) => logger.info(s"successfully destroyed root volume ${volume.name} on svm $svmName")
                }
            }
        }

        zapiClient.describeSvms(clusterCredentials) flatMap { svms =>
            def deleteSvm() = {
                stopSvm().flatMap{_ =>
                    // Starting orderVolumes with an empty accumulator makes its first pass place
                    // the volumes that have no parent.
                    zapiClient.describeSvmVolumes(clusterCredentials, svmName).map(orderVolumes(_, List())).flatMap {

                        svmVolumes => deleteNonRootVolumes(svmVolumes.filter(!_.isVserverRoot)).flatMap { _ =>

                            // If no listed volume is the vserver root, head on the empty Option
                            // throws and the returned future fails before destroySvm is called.
                            svmVolumes.find(_.isVserverRoot).map(deleteRootVolume).head.flatMap { _ =>

                              zapiClient.destroySvm(clusterCredentials, svmName)
                                  .map { _ =>
                                logger.info(s"Successfully deleted svm $svmName and its dependencies")
                                SuccessResult
                            }
                          }
                        }
                    }
                }
            }

            // A missing SVM counts as success, so repeating a delete after it has completed does
            // not fail.
            svms.find(_.svmName == svmName) match{
                case Some(_) => deleteSvm()
                case None =>
                    logger.info(s"Svm with name $svmName was not found. Skipping svm deletion")
                    //if svm not found this is a success
                    FSuccess
            }
        }
    }

    /**
      * Order volumes so that a volume in the returned list is preceded by its child volumes
      * @param volumes the list of volumes to order
      * @param ordered volume list i.e. the result of ordering the volumes
      */
    @tailrec
    final def orderVolumes(volumes: List[Volume], ordered: List[Volume]):List[Volume] = {
        // Each pass prepends only the volumes whose parent is already placed, so parents end up
        // later than their children.
        if(volumes.isEmpty) ordered
        else if(ordered.isEmpty){
            // First pass: volumes with no parent seed the result, for example A, giving ordered
            // [A] with B (parent A) and C (parent B) still pending.
            orderVolumes(volumes.filterNot(_.parentVolumeName.isEmpty), volumes.filter(_.parentVolumeName.isEmpty))
        }
        else {
            val orderedNames = ordered.map(_.name)
            // Continuing the example: this pass moves B, giving [B, A]; the next moves C, giving
            // [C, B, A], and the empty remainder ends the recursion.
            val toMove = volumes.filter(vol => orderedNames.contains(vol.parentVolumeName))
            orderVolumes(volumes.filterNot(toMove.contains), toMove ::: ordered)
        }
    }
}
