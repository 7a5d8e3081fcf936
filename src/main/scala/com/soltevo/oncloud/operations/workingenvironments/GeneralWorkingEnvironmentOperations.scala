/*
 * Wraps the cluster management calls and local persistence for one ONTAP working environment. Most
 * readers take a future of the environment's extended status and call the cluster only when that
 * status allows it. Otherwise they log a warning and return an empty or zero value, so a
 * powered-off or failed system never fails the caller. The same class also changes the SVM
 * password, saves environment and credential records through the DAO factory, and does the pure
 * capacity and disk arithmetic used when disks are added.
 */
package com.soltevo.oncloud.operations.workingenvironments

import com.soltevo.oncloud.capacity.CapacityConstants
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.storage.{Capacity, CapacityUnits}
import com.soltevo.oncloud.common.storage.Capacity._
import com.soltevo.oncloud.flow.executor.AggregateFlowExecutor.DEFAULT_DATA_AGGR
import com.soltevo.oncloud.flow.factory.VsaFlowFactory.vsaDescriber
import com.soltevo.oncloud.common.CommonValidator
import com.soltevo.oncloud.replication.{ReplicationOperations, ReplicationOperationsImpl}
import com.soltevo.oncloud.rest.CaptainValidator
import com.soltevo.oncloud.rest.onprem.Svm
import com.soltevo.oncloud.rest.storage.model.SnapshotPolicy
import com.soltevo.oncloud.rest.validation.PatternValidators.SvmPassword
import com.soltevo.oncloud.rest.vsa._
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.CIFSConfigurationResponse
import com.soltevo.oncloud.simplicator.client.common.SimplicatorAuthenticationException
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{CifsServerAuthenticationType, LifRole, LifStatus, LowDurabilityState, ModifySvmPasswordRequest, SvmType, ZapiCredentials}
import com.soltevo.oncloud.snapmirror.ReplicationSetup.InterClusterLifsNotFound
import com.soltevo.oncloud.tasks.TaskRegistry
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}
import com.soltevo.oncloud.zapi.ZapiClient
import com.soltevo.oncloud.zapi.ZapiOperations._

import javax.ws.rs.BadRequestException
import scala.collection.Seq
import scala.concurrent.Future
import com.soltevo.oncloud.rest.VsaCaptainValidatorFactory._
import com.soltevo.oncloud.rest.common.model
import com.soltevo.oncloud.rest.validation.Validatable._
import WorkingEnvironmentStatus._
import com.soltevo.oncloud.rest.aggregate.model.{AggregateResponse, ProviderVolumeResponse}

class GeneralWorkingEnvironmentOperations extends ZapiClient with Persistence.DaoFactory {

  /**
   * Built on first use and then shared by every method of this instance that lists peers or
   * SnapMirror targets.
   */
  lazy val replicationOperation: ReplicationOperations = new ReplicationOperationsImpl
  lazy val generalWorkingEnvironmentRetriever = new GeneralWorkingEnvironmentRetriever
  lazy val taskRegistry = new TaskRegistry()

  /**
   * Sums the total size of every volume on the main SVM, in gigabytes. Only ON or DEGRADED systems
   * are queried. Any exception from the SVM or volume lookup is logged and replaced by 0 GB, so
   * callers always receive a value.
   */
  protected def reservedSize(credentials: ZapiCredentials, weStatusFuture: Future[WorkingEnvironmentStatusExtended]): Future[Capacity] = {
    weStatusFuture.flatMap({ extended =>
      extended.status match {
        case ON | DEGRADED =>
          zapiClient.mainSvmName(credentials).flatMap({ svmName =>
            zapiClient.volumes(credentials, svmName)
              .map(volumes => Capacity(volumes.map(_.sizeTotal.convertTo(CapacityUnits.GB).size).sum, CapacityUnits.GB))
              .recover({ case ex: Exception =>
                logger.warn(s"Failed calculating reserved size. Skipping...", ex)
                0.gigabyte
              })
          })
        case _ =>
          logger.warn(s"Cannot calculate reserved size. Working environment status is '${extended.status}'. Skipping...")
          Future.successful(0.gigabyte)
      }
    })
  }

  /**
   * Both futures are created before the for-comprehension, so the target lookup and the peer
   * lookup run concurrently rather than one after the other. An environment missing from either
   * map gets an empty sequence instead of a failure.
   */
  protected def replicationProperties(wePublicId: String, tenantPublicId: String): Future[ReplicationProperties] = {
    val replicationTargetsF: Future[Seq[String]] =
      replicationOperation.snapMirrorTargetWorkingEnvironmentsBySourceWorkingEnivornment(Some(tenantPublicId))
        .map(_.getOrElse(wePublicId, Seq()))
    val peersF: Future[Seq[String]] =
      // Peers are computed across all VSA and on-prem environments visible to the current user,
      // then narrowed to this environment's id.
      generalWorkingEnvironmentRetriever.generalWorkingEnvironmentsOfSpecificUser(Some(tenantPublicId), requestContext.currentUser, vsa = true, onPrem = true)
          .flatMap(replicationOperation.workingEnvironmentsPeers)
          .map(_.getOrElse(wePublicId, Seq()))
    for {
      replicationTargets <- replicationTargetsF
      peers <- peersF
    } yield ReplicationProperties(peers, replicationTargets)
  }

  /**
   * With the default status future the status is taken as ON, so the cluster is always queried
   * unless the caller supplies a real status. A non-running environment gives None rather than a
   * failed future.
   */
  def mainSvmName(we: VsaWorkingEnvironment,
                  weStatusFuture: Future[WorkingEnvironmentStatusExtended] = Future.successful(WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON)))
  : Future[Option[String]] = {
    weStatusFuture.flatMap({ extended =>
      extended.status match {
        case ON | DEGRADED =>
          zapiClient.mainSvmName(we.zapiCredentials).map(Some(_))
        case _ =>
          logger.warn(s"Cannot retrieve main svm name. Working environment ${we.name} status is '${extended.status}'. Skipping...")
          Future.successful(None)
      }
    })
  }

  def snapshotPolicies(credentials: ZapiCredentials, weStatusFuture: Future[WorkingEnvironmentStatusExtended], workingEnvironmentName: String ): Future[Seq[SnapshotPolicy]] = {
    weStatusFuture.flatMap({ extended =>
      extended.status match {
        case ON | DEGRADED =>
          zapiClient.describeSnapshotPolicies(credentials).map(_.map(SnapshotPolicy(_)))
        case _ =>
          logger.warn(s"Cannot get snapshot policies. Working environment '$workingEnvironmentName' status is '${extended.status}'. Skipping...")
          Future.successful(Seq())
      }
    })
  }

  /**
   * Unlike the snapshot-policy and SVM-name readers, this accepts only ON, so a DEGRADED system
   * gets an empty schedule list.
   */
  def cronJobSchedules(credentials: ZapiCredentials, weStatusFuture: Future[WorkingEnvironmentStatusExtended], workingEnvironmentName: String): Future[Seq[CronJobSchedule]] = {
    weStatusFuture.flatMap({ extended =>
      extended.status match {
        case ON =>
          zapiClient.describeCronJobSchedules(credentials).map(_.map(CronJobSchedule(_)))
        case _ =>
          logger.warn(s"Cannot get working environment schedules. Working environment '$workingEnvironmentName' status is '${extended.status}'. Skipping...")
          Future.successful(Seq())
      }
    })
  }

  /**
   * Only lifs whose role is intercluster and whose status is up are kept. Future.filter fails with
   * NoSuchElementException when nothing remains, and recover turns that into
   * InterClusterLifsNotFound. A running system with no usable lifs therefore fails, while a
   * non-running one gets an empty sequence.
   */
  def interClusterLifs(credentials: ZapiCredentials, weStatusFuture: Future[WorkingEnvironmentStatusExtended], workingEnvironmentName: String): Future[Seq[InterClusterLif]] = {
    weStatusFuture.flatMap({ extended =>
      extended.status match {
        case ON =>
          zapiClient.describeLifs(credentials)
            .map(_.collect({ case lif if lif.role == LifRole.intercluster && lif.status == LifStatus.up => InterClusterLif(lif) }))
            .filter(_.nonEmpty)
            .recover({ case nse: NoSuchElementException => throw new InterClusterLifsNotFound(workingEnvironmentName) })
        case _ =>
          logger.warn(s"Cannot get inter cluster lifs. Working environment '$workingEnvironmentName' status is '${extended.status}'.")
          Future.successful(Seq())
      }
    })
  }

  /**
   * Keeps only SVMs of the data type, and only when the status is ON.
   */
  def svms(credentials: ZapiCredentials, weStatusFuture: Future[WorkingEnvironmentStatusExtended]): Future[Seq[Svm]] = {
    weStatusFuture.flatMap({ extended =>
      extended.status match {
        case ON =>
          zapiClient.describeSvms(credentials).map(_.filter(_.svmType == SvmType.data).map(Svm(_)))
        case _ =>
          logger.warn(s"Cannot get Svms. Working environment status is '${extended.status}'. Skipping...")
          Future.successful(Seq())
      }
    })
  }

  /**
   * Maps the low-durability state onto a writing speed: panic gives HIGH and undefined gives
   * NORMAL. Any other state is logged and gives None.
   */
  def writingSpeedState(credentials: ZapiCredentials, weStatusFuture: Future[WorkingEnvironmentStatusExtended], workingEnvironmentName: String): Future[Option[String]] = {
    weStatusFuture.flatMap({ extended =>
      extended.status match {
        case ON =>
          zapiClient.lowDurability(credentials).map(_.state match {
              case LowDurabilityState.panic     => Some(WritingSpeedState.HIGH.toString)
              case LowDurabilityState.undefined => Some(WritingSpeedState.NORMAL.toString)
              case unexpected => logger.warn(s"Zapi writing speed test of working environment '$workingEnvironmentName' is $unexpected. Writing speed must be one of 'panic' or 'undefined'"); None
            })
        case _ =>
          logger.warn(s"Cannot get low durability state. Working environment '$workingEnvironmentName' status is '${extended.status}'. Skipping...")
          Future.successful(None)
      }
    })
  }

  /**
   * True when the SVM yields at least one CIFS configuration, workgroup or domain.
   */
  def cifsConfigurationExists(zapiCredentials: ZapiCredentials, svmName: String) =
    cifsConfigurationBySvm(zapiCredentials, svmName).map(_.nonEmpty)

  /**
   * Looks up the main SVM name first, then reads that SVM's CIFS configuration; a failed name
   * lookup fails the whole future.
   */
  def cifsConfiguration(zapiCredentials: ZapiCredentials): Future[Seq[CIFSConfigurationResponse]] = {
    zapiClient.mainSvmName(zapiCredentials).flatMap { svmName: String =>
      cifsConfigurationBySvm(zapiCredentials, svmName).map { cifsConfig =>
        cifsConfig
      }
    }
  }

  /**
   * The DNS and CIFS-server lookups run one after the other, and any failure in either becomes
   * None, so this method never fails because of them. When DNS exists but is disabled, or no CIFS
   * server exists, the result is empty. Otherwise one domain entry is built: it uses the first DNS
   * domain, or an empty string when there is none, with the names lowercased.
   */
  def cifsConfigurationBySvm(zapiCredentials: ZapiCredentials, svmName: String): Future[Seq[CIFSConfigurationResponse]] = {
    zapiClient.describeSvmDns(zapiCredentials, svmName).recover { case _ => None }.flatMap { dnsInfo =>
      zapiClient.describeSvmCifsServer(zapiCredentials, svmName).recover { case _ => None }.map { cifsServerInfo =>
        // Without DNS info only a workgroup CIFS server is reported
        dnsInfo.fold[Seq[CIFSConfigurationResponse]] {
          cifsServerInfo match {
            case Some(srv) if srv.authenticationType == CifsServerAuthenticationType.workgroup =>
              Seq(CIFSConfigurationResponse(
                dnsDomain = "",
                activeDirectoryDomain = "",
                ipAddresses = Seq.empty,
                netBIOS = srv.cifsServerName.toLowerCase,
                organizationalUnit = "",
                authenticationType = CifsServerAuthenticationType.workgroup.toString
              ))

            case _ => Seq()
          }
        } { dns =>
          if (dns.state) {
            cifsServerInfo.fold[Seq[CIFSConfigurationResponse]] {
              Seq()
            } { cifs =>
              Seq(CIFSConfigurationResponse(
                dnsDomain = dns.domains.headOption.getOrElse("").toLowerCase,
                activeDirectoryDomain = cifs.domain.toLowerCase,
                ipAddresses = dns.serversIp,
                netBIOS = cifs.cifsServerName.toLowerCase,
                organizationalUnit = cifs.organizationalUnit,
                authenticationType = CifsServerAuthenticationType.domain.toString
              ))
            }
          } else Seq()
        }
      }
    }
  }

  /**
   * Delegates to the imported create, passing the list of status names the environment must be in.
   */
  def statusValidator(seq: Seq[String], vsa: VsaWorkingEnvironment): CaptainValidator = {
    create(seq, vsa)
  }

  /**
   * The password check runs synchronously, so an invalid password throws before any future or
   * cluster call starts. With occmOnly the environment must be FAILED, and only the stored
   * credentials change. Otherwise it must be ON, and the password is changed on the cluster before
   * anything is saved locally.
   */
  def setPassword(we: VsaWorkingEnvironment, password: SvmPassword, occmOnly: Boolean): Future[Any] = {
    CommonValidator.validateSvmUserPassword(we.vsa.clusterCredentials.userName, password)

    // Captures the old credentials' publicId before replacing them, and deletes that record only
    // after the environment has been saved with the new password.
    def saveCredentials() = {
      val oldKey = we.clusterCredentials.publicId
      we.clusterCredentials = we.clusterCredentials.copy(password = password)
      updateVsa(we)
      deleteCredentials(oldKey)
      com.soltevo.oncloud.futures.Success
    }

    if (occmOnly) {
      statusValidator(Seq(FAILED.toString), we).apply map (_ => saveCredentials())
    }
    else for {
      _ <- statusValidator(Seq(ON.toString), we).apply()
      clusterInfo <- zapiClient.describeClusterInfo(we.zapiCredentials)
      // An authentication failure from the cluster becomes a 400 Bad Request. Because the
      // for-comprehension stops there, the local credentials are left untouched.
      _ <- zapiClient.modifySvmPassword(we.zapiCredentials,
          ModifySvmPasswordRequest(clusterInfo.clusterName, we.vsa.clusterCredentials.userName, password))
          .recover({
            case e: SimplicatorAuthenticationException =>
              throw new BadRequestException("Provided credentials are not valid", e)
          })
      _ = saveCredentials()
    }
    yield com.soltevo.oncloud.futures.FSuccess
  }

  /**
   * Returns the action name of each task registered for this environment in the current request
   * context.
   */
  def workingEnvironmentTasks(vsaId: String): Future[Seq[String]] = {
    taskRegistry.tasksForWorkingEnvironment(requestContext, vsaId).map(_.map(_.taskRegistryKey.actionName).toSeq)
  }

  def updateVsa(we: VsaWorkingEnvironment): VsaWorkingEnvironment = {
    makeVsaWorkingEnvironmentDao().save(we)
  }

  def deleteCredentials(publicId: String): Unit = {
    makeClusterCredentialsDao().removeByPublicId(publicId)
  }

  /**
   * Builds the System Manager address from the given host by fixed template, over HTTPS.
   */
  protected def systemManagerUrl(ip: String): String = s"https://$ip/sysmgr/SysMgr.html"

  /**
   * Root aggregates are never chosen. A non-root aggregate named DEFAULT_DATA_AGGR is preferred,
   * otherwise the first non-root one. If no non-root aggregate exists, or the chosen one has no
   * provider volumes, a RuntimeException is thrown. A default aggregate with no volumes does not
   * fall back to another aggregate.
   */
  def defaultProviderVolume(existingAggregates: Seq[AggregateResponse]): ProviderVolumeResponse = {

    def throwException() = throw new RuntimeException("Failed to get default data aggregate info")

    val notRootAggregates: Seq[AggregateResponse] = existingAggregates.filterNot(aggr => aggr.isRoot)
    val providerVolumes = notRootAggregates.find(aggr => aggr.name == DEFAULT_DATA_AGGR).map(_.providerVolumes)
      .getOrElse(notRootAggregates.headOption.map(_.providerVolumes).getOrElse(throwException()))

    providerVolumes.headOption.getOrElse(throwException())
  }

  /**
   * Accepts the type only when one entry in the feature list matches both the exact size and the
   * type. For example, if the type is supported only for other sizes, the request is rejected with
   * a 400.
   */
  def validateDiskSizeAndType(diskSize: model.Capacity, providerVolumeType: String, capacityFeatures: CapacityFeatures): String = {
    val isDiskTypeAndSizeSupport = capacityFeatures.providerVolumesType
      .exists(volume => volume.size == diskSize && volume.supportedVolumeTypes.contains(providerVolumeType))
    if (isDiskTypeAndSizeSupport) {
      providerVolumeType
    } else throw new BadRequestException(s"Disk size $diskSize or type " +
      s"'$providerVolumeType' is not supported for this ONTAP Cloud instance.")
  }

  /**
   * Reads the mixed-aggregate flag from the features reported by the VSA describer.
   */
  def supportMixedAggregate(we: VsaWorkingEnvironment): Future[Boolean] = {
    vsaDescriber(we).supportedFeatures.map(_.supportsMixedAggregates)
  }

  /**
   * Adds up the sizes of every provider volume across all aggregates, starting from 0 GB. An empty
   * list, or aggregates with no volumes, gives 0 GB.
   */
  def providerTotalCapacity(aggregates: Seq[AggregateResponse]): Capacity = {
    val aggregatesCapacity = aggregates.map(aggrResp => {
      aggrResp.providerVolumes.foldLeft(Capacity(0, CapacityUnits.GB)) {
        (totAggrCapacity, volResponse) => {
          totAggrCapacity + volResponse.size
        }
      }
    })
    aggregatesCapacity.foldLeft(Capacity(0, CapacityUnits.GB)) {
      (totCapacity, aggrCapacity) => totCapacity + aggrCapacity
    }
  }

  /**
   * The capacity check comes first, so when both limits are zero the reported cause is the license
   * capacity message. Otherwise the allowed count is the smallest of the instance limit, the
   * capacity-derived count and the per-aggregate maximum.
   */
  def capacityLimitCheck(volSize: Capacity,
                         licenseCapacityLimit: Capacity,
                         providerTotalCapacity: Capacity,
                         maxDisksAllowedToAddToInstance: Int
                          ): MaxDisksAllow = {
    def noDisksAllow(cause: String) = MaxDisksAllow(0, Some(cause))

    val maxDisksPerAggregate = CapacityConstants.maxDisksPerAggregate
    // Remaining license capacity divided by one disk's size, truncated by toInt. For example, a
    // 2000 GB limit, 1500 GB in use and 100 GB disks give 5.
    lazy val maxDisksDuoToCapacity = ((licenseCapacityLimit - providerTotalCapacity) / volSize).toInt
    // Lazy, so it is only computed when both zero checks pass. With 5 disks by capacity and an
    // instance limit of 3, the result is at most 3.
    lazy val disksToAdd = Math.min(maxDisksAllowedToAddToInstance,
      Math.min(maxDisksDuoToCapacity, maxDisksPerAggregate))
    if (maxDisksDuoToCapacity == 0) noDisksAllow(s"Adding disk of $volSize will cause to license capacity exceeding")
    else if (maxDisksAllowedToAddToInstance == 0) noDisksAllow("Adding disks is not allowed due to Cloud Provider limit of disks per instance")
    else MaxDisksAllow(disksToAdd)
  }

}
