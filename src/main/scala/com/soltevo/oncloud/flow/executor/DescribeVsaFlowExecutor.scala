/*
 * Collects, for one VSA working environment, the parts of its describe response: basic record
 * data, extended status, ZAPI-derived cluster details, support registration, upgrade candidates,
 * update eligibility and capacity features. Most methods take the extended-status Future from
 * status() and only call ZAPI when it reports ON (or ON/DEGRADED), otherwise returning fixed
 * placeholder values. Provider-specific parts (cloud properties, cluster properties, HA, supported
 * volumes, BYOL detection and the final buildResponse) are abstract and supplied by subclasses.
 * Collaborators are lazy vals, built on first use and shared by every method of one executor.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.action.{ActionsRequiredOperations, ActionsRequiredOperationsImpl}
import com.soltevo.oncloud.common.cloudsync.CloudSyncProperties
import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.storage.{Capacity, CapacityUnits}
import com.soltevo.oncloud.config.ConfigService
import com.soltevo.oncloud.config.OCCMContextImplicit.occmContext
import com.soltevo.oncloud.config.metadata.MetadataVersion
import com.soltevo.oncloud.flow.SupportRegistrationFlow
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.ipa.IpaOperations
import com.soltevo.oncloud.ipa.IpaOperations.{EmptyNssCredentials, InvalidNssCredentials}
import com.soltevo.oncloud.modules.capacity.AutoVsaCapacityManager
import com.soltevo.oncloud.modules.schedule.VsaSchedule
import com.soltevo.oncloud.operations.volumes.strategies.{AggregateFlowDelegator, ProviderCapacityHelper}
import com.soltevo.oncloud.operations.workingenvironments.GeneralWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.VsaCaptainValidatorFactory
import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.rest.aggregate.model.AggregateResponse
import com.soltevo.oncloud.rest.cloudSync.BaseCloudSyncOperations
import com.soltevo.oncloud.rest.common.model.{Capacity => ModelCapacity}
import com.soltevo.oncloud.rest.expands.{Expand, ExpandFiller}
import com.soltevo.oncloud.rest.onprem.Svm
import com.soltevo.oncloud.rest.storage.model.SnapshotPolicy
import com.soltevo.oncloud.rest.vsa.{CapacityFeatures, CronJobSchedule, DefaultProviderVolume, EncryptionProperties, HaProperties, InterClusterLif, ProviderVolumeTypeResponse, ReplicationProperties, SupportRegistrationInformation, SupportRegistrationProperties, SupportedFeatures}
import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol.IpaStatusResponse
import com.soltevo.oncloud.simplicator.client.ipa.Messages
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{OntapFullVersion, OntapVersion, SystemImageResponse}
import com.soltevo.oncloud.support.OffboxBackup
import com.soltevo.oncloud.update.{CloudOntapUpdateS3Operations, CloudOntapUpdateS3OperationsImpl, EligibilityResponseType, OntapUpdateImageMetadata, UpdateLocalImage}
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, VsaWorkingEnvironmentType, WorkingEnvironmentStatus}
import com.soltevo.oncloud.zapi.ZapiOperations.toZapiOperationsHelper

import scala.concurrent.Future

/**
 * Unchecked exception that carries only a message; as a case class, two instances are equal when
 * their messages are equal.
 */
case class ResourceNotFoundInCloudProvider(message: String) extends RuntimeException(message)

/**
 * One executor is bound to one working environment, and every helper below reads credentials, ids
 * and names from it rather than taking them as parameters.
 */
abstract class DescribeVsaFlowExecutor(val vsaWorkingEnvironment: VsaWorkingEnvironment) extends GeneralWorkingEnvironmentOperations {

  /**
   * Structural bound: whatever response type a subclass picks must expose
   * supportRegistrationInformation as an Option of a Seq, and Scala resolves such members by
   * reflection at run time.
   */
  type UniqueVsaWorkingEnvironmentResponse <: {
    val supportRegistrationInformation: Option[Seq[SupportRegistrationInformation]]
  }
  type UniqueProviderProperties // the vsa flow expects the result to be seq[providerProperties] (aws, azure...)
  type UniqueClusterProperties // the vsa flow expects the result to be seq[clusterProperties(ontap)]
  /**
   * Result type of ontapClusterProperties, chosen by each subclass like the two types above.
   */
  type UniqueOntapClusterProperties

  /**
   * Lazy, so each collaborator is created only when a method first needs it, and a subclass may
   * override any of them with another instance.
   */
  lazy val actionsRequiredOperations: ActionsRequiredOperations = new ActionsRequiredOperationsImpl
  lazy val cloudOntapUpdateS3Operations: CloudOntapUpdateS3Operations = new CloudOntapUpdateS3OperationsImpl
  lazy val generalWorkingEnvironmentOperations: GeneralWorkingEnvironmentOperations = new GeneralWorkingEnvironmentOperations
  lazy val aggregateFlowDelegator = new AggregateFlowDelegator
  lazy val configService: ConfigService = ConfigService(vsaWorkingEnvironment)
  lazy val offboxBackup = new OffboxBackup
  lazy val ipaOperations: IpaOperations = new IpaOperations
  /**
   * Holds the configuration flag that actionsRequired reads to decide whether auto-managed
   * capacity actions are hidden.
   */
  lazy val configDao: ConfigDao = new ConfigDao(actorSystem)

  /**
   * Abstract strict val that each concrete subclass must define; capacityFeatures uses it for the
   * per-instance disk limits.
   */
  val providerCapacityHelper: ProviderCapacityHelper

  /************** Basic working environment data **************/

  /*
   * This is the common basic data for all vsa working environment response types
   *
   */
  def fillBasicData(): BasicDataResponse = {
    // Delegates to the companion apply below, which copies fields from the stored record without
    // any remote call.
    BasicDataResponse(vsaWorkingEnvironment)
  }

  def calculateReservedSize(extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[Capacity] = {
    // Same result as reservedSizeCalc; both pass the status Future through so the ZAPI query can
    // depend on it.
    reservedSizeCalc(extendedStatusF)
  }

  /**
    * (ON/OFF/PENDING/DEGRADED/etc...)
    */

  // Anchor - get status
  def status(): Future[WorkingEnvironmentStatusExtended] = {
    // The validator is built with an empty first argument and this environment; the returned
    // Future is the input most other methods take, so a caller can compute it once and share it.
    VsaCaptainValidatorFactory.create(Seq(), vsaWorkingEnvironment)
      .statusExtended()
  }

  /************** Derived from basic Working Environment **************/

  /*
     * Should be unique to type of Provider, i.e. aws, azure...
     */
  def cloudProviderProperties(extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[UniqueProviderProperties]

  /** *********** Derived from ZAPI ***************/

  def clusterProperties(fields: Seq[Expand], extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[UniqueClusterProperties]

  /**
   * Result type is fixed by the subclass; receives the expand fields and the status Future like
   * clusterProperties.
   */
  def ontapClusterProperties(fields: Seq[Expand], extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[UniqueOntapClusterProperties]

  def encryptionProperties(weStatusFuture: Future[WorkingEnvironmentStatusExtended]): Future[EncryptionProperties]

  /** *********** Provider Properties ***************/

  //TODO: enforce this constraint -> keyName identical to the name field in the corresponding UniqueProviderProperties instance
  def providerPropertiesName(): String

  /** *********** Derived from IPA ***************/

  def isByol: Future[Boolean]

  /** ************ High-Availability derived properties **************/

  // internal impl differ between aws and azure ha
  def haProperties(weStatusFuture: Future[WorkingEnvironmentStatusExtended]): Future[HaProperties]

  /** ************ Build response from the various collected fields **************/

  def buildResponse(basicData: BasicDataResponse,
                    status: Option[WorkingEnvironmentStatusExtended],
                    cloudProperties: Option[UniqueProviderProperties],
                    flatten: Option[UniqueClusterProperties],
                    ontapClusterProperties: Option[UniqueOntapClusterProperties],
                    resSize: Option[Capacity],
                    mainSvmNameOpt: Option[String], // is a string wrapped in an option
                    snapshotPolicies: Option[Seq[SnapshotPolicy]],
                    actionRequired: Option[Seq[ActionRequired]],
                    activeActions: Option[Seq[String]],
                    encryptionProperties: Option[EncryptionProperties],
                    interClusterLifs: Option[Seq[InterClusterLif]],
                    cronJobSchedulesF: Option[Seq[CronJobSchedule]],
                    svms: Option[Seq[Svm]],
                    replicationProperties: Option[ReplicationProperties],
                    schedules: Option[Seq[VsaSchedule]],
                    ipaStatus: Option[SupportRegistrationProperties],
                    supportRegistrationInformation: Seq[SupportRegistrationInformation],
                    haProperties: Option[HaProperties],
                    capacityFeatures: Option[CapacityFeatures],
                    cloudSyncProperties: Option[CloudSyncProperties],
                    supportedFeatures: Option[SupportedFeatures]
                   ): UniqueVsaWorkingEnvironmentResponse

  def snapshotPolicies(weStatusFuture: Future[WorkingEnvironmentStatusExtended]): Future[Seq[SnapshotPolicy]] = {
    // Forwards to the inherited overload, adding this environment's ZAPI credentials and name.
    snapshotPolicies(vsaWorkingEnvironment.zapiCredentials, weStatusFuture, vsaWorkingEnvironment.name)
  }

  def reservedSizeCalc(weStatusFuture: Future[WorkingEnvironmentStatusExtended]): Future[Capacity] = {
    // Forwards to the inherited reservedSize with this environment's ZAPI credentials.
    reservedSize(vsaWorkingEnvironment.zapiCredentials, weStatusFuture)
  }

  def actionsRequired(extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[Seq[ActionRequired]] = {
    // Fetches required actions first, then the auto-capacity flag, then filters; a failure in
    // either step fails the whole Future.
    actionsRequiredOperations.actionsRequired(vsaWorkingEnvironment, extendedStatusF).flatMap{
      actions =>
        // The flag is read on every call rather than cached, so a config change applies to the
        // next describe.
        configDao.getBoolean(ConfigPaths.AUTO_VSA_CAPACITY_MANAGEMENT_ENABLED).map{
          autoVsaCapacityManagementEnabled =>
            AutoVsaCapacityManager.filterOutAutoManagedActionsRequired(actions, autoVsaCapacityManagementEnabled)
        }
    }
  }

  def tasksForWorkingEnvironment(): Future[Seq[String]] = {
    // Drops any task name also listed in BaseCloudSyncOperations.syncTasks, so sync tasks never
    // appear among active actions.
    workingEnvironmentTasks(vsaWorkingEnvironment.publicId)
      .map(_.filterNot(BaseCloudSyncOperations.syncTasks.contains))
  }

  def mainSvmNameOpt(extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[Option[String]] = {
    extendedStatusF.flatMap {
      // Only ON asks ZAPI for the main SVM name; DEGRADED and every other status yield None with
      // no ZAPI call.
      case WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON, _, _, _) =>
        zapiClient.mainSvmName(vsaWorkingEnvironment.zapiCredentials).map(Some(_))
      case _ =>
        Future.successful(None)
    }
  }

  def interClusterLifs(extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[Seq[InterClusterLif]] = {
    // Forwards to the inherited overload with credentials, status Future and name.
    interClusterLifs(vsaWorkingEnvironment.zapiCredentials, extendedStatusF, vsaWorkingEnvironment.name)
  }

  def cronJobSchedules(extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[Seq[CronJobSchedule]] = {
    // Forwards to the inherited overload with credentials, status Future and name.
    cronJobSchedules(vsaWorkingEnvironment.zapiCredentials, extendedStatusF, vsaWorkingEnvironment.name)
  }

  def svms(extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[Seq[Svm]] = {
    // Forwards to the inherited overload with credentials and the status Future.
    svms(vsaWorkingEnvironment.zapiCredentials, extendedStatusF)
  }

  def replicationProperties(): Future[ReplicationProperties] = {
    // Keyed by public id and tenant id only; unlike the ZAPI helpers it does not wait on status.
    replicationProperties(vsaWorkingEnvironment.publicId, vsaWorkingEnvironment.tenantId)
  }

  // TODO: misleading name
  def schedules(): Future[Seq[VsaSchedule]] = {
    // Returns the schedule list already stored on the record as a completed Future; nothing is
    // queried.
    Future.successful(vsaWorkingEnvironment.scheduleList)
  }

  /** *********** Basic working environment data ***************/

  case class BasicDataResponse(publicId: String,
                               name: String,
                               tenantId: String,
                               creatorUserEmail: String,
                               cloudProviderName: String)

  /**
   * Companion factory that maps a full working environment to the five basic fields.
   */
  object BasicDataResponse {
    /**
     * The tenant's public id and the creator's email are copied; any vsaType other than the AZURE
     * string, AWS included, is reported as "Amazon".
     */
    def apply(we: VsaWorkingEnvironment): BasicDataResponse = BasicDataResponse(
      we.publicId,
      we.name,
      we.tenant.publicId,
      we.creatorUser.email,
      if (we.vsaType == VsaWorkingEnvironmentType.AZURE.toString) "Azure" else "Amazon")
  }

  def clusterManagementIp: Future[String] = {
    // Served from the stored cluster address, so it is available even when the system is off.
    Future.successful(vsaWorkingEnvironment.clusterAddress)
  }

  /**
   * Created once per executor and shared by the registration, information and eligibility methods
   * below.
   */
  lazy val vsaSupportRegistration: SupportRegistrationFlow = VsaFlowFactory.vsaSupportRegistration(vsaWorkingEnvironment)

  def supportRegistrationProperties(extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[SupportRegistrationProperties] = {
    extendedStatusF.flatMap {
      case WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON, _, _, _) =>
        // Only the first status returned is used; an empty sequence makes head throw and the
        // Future fails.
        vsaSupportRegistration.statuses(WorkingEnvironmentStatus.ON)
          .map(statuses => SupportRegistrationProperties(statuses.head))
      case _ =>
        // Non-ON systems get a "not-available" placeholder with 0 instead of querying
        // registration.
        Future.successful(SupportRegistrationProperties("not-available", 0))
    }
  }

  // getsupportregistration information might be a more appropriate name
  def supportRegistrationInformation(extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[Seq[SupportRegistrationInformation]] = {
    extendedStatusF.flatMap {
      // ON and DEGRADED both query; note the registration call below is made with ON in either
      // case.
      case WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON | WorkingEnvironmentStatus.DEGRADED, _, _, _) =>
        for {
          byol <- isByol
          ontapVersion <- zapiClient.describeOntapVersion(vsaWorkingEnvironment.zapiCredentials)
          // Enable multiple NSS feature for 8.4 and above
          isOntap84 = ontapVersion >= OntapVersion(8, 4, 0)
          byolSupported = byol && isOntap84
          // BYOL systems on 8.4 or later list one entry per ZAPI subscription; all others map each
          // (status response, serial) pair to an entry with cloudLicenseExists false.
          seq <- if (byolSupported) informationForSubscriptions
                 else vsaSupportRegistration.statusAndSerial(WorkingEnvironmentStatus.ON).map(_.map {
                          tuple: Tuple2[IpaStatusResponse, String] => SupportRegistrationInformation(tuple._1.status, tuple._2, tuple._1.contractEndDate, cloudLicenseExists = false)
                        })
        } yield seq
      case _ =>
        // For other statuses the result is a single placeholder entry, never an empty Seq.
        Future.successful(Seq(SupportRegistrationInformation("not-available", "", None, cloudLicenseExists = false)))
    }
  }

  /**
    * Information for subscriptions
    */
  def informationForSubscriptions: Future[Seq[SupportRegistrationInformation]] = {
    // Every subscription becomes a "registered" entry with its expiration time and
    // cloudLicenseExists true.
    zapiClient.describeSubscription(vsaWorkingEnvironment.zapiCredentials).map {
      subscriptionSerials =>
        subscriptionSerials.map {
          // takeRight(20) keeps the last 20 characters, so a 24-character serial loses its first 4
          // and a shorter serial is kept whole.
          subscription => SupportRegistrationInformation("registered", subscription.serialNumber.takeRight(20), Some(subscription.expirationTime), cloudLicenseExists = true)
        }
    }
  }

  def upgradeVersions(fields: Seq[Expand]): Future[Option[Seq[OntapUpdateImageMetadata]]] = {
    // Any failure while finding upgrades becomes an empty Seq, so a broken lookup never fails the
    // describe; the result is handed to ExpandFiller.fillNoRecur under the key upgradeVersions
    // with the fields.
    ExpandFiller.fillNoRecur("upgradeVersions", fields, occmProvidedCloudOntapUpgradeVersions().recover { case e: Throwable => Seq.empty })
  }

  /**
    * Determines which versions of cloud ontap are available for update:
    * based on the VSA version, returns the versions which are higher than the VSA one.
    */
  def occmProvidedCloudOntapUpgradeVersions(): Future[Seq[OntapUpdateImageMetadata]] = {
    // Both ZAPI Futures are created here, so the version and system-image queries run
    // concurrently.
    val vsaCloudOntapVersionF = zapiClient.describeOntapVersion(vsaWorkingEnvironment.zapiCredentials)
    val vsaFullCloudOntapVersionF = ontapFullVersion()
    // Prefix is generation and major only: version 9.8.x gives "9.8", so only images of that line
    // are fetched.
    val vsaVersionGenerationMajorPrefixF = vsaCloudOntapVersionF.map(version => s"${version.generation}.${version.major}")

    // A None from the S3 lookup is treated as no candidates rather than a failure.
    val metadatasAvailableForGenerationMajorF: Future[Seq[(OntapUpdateImageMetadata, String)]] =
      vsaVersionGenerationMajorPrefixF
        .flatMap(vsaVersion => cloudOntapUpdateS3Operations.cloudOntapVersionsAvailable(vsaVersion))
        .map(_.getOrElse(Seq()))

    // Waits for both Futures before filtering; a failure in either fails the whole upgrade lookup.
    for {
      vsaFullCloudOntapVersion <- vsaFullCloudOntapVersionF
      metadatasForGenerationMajor <- metadatasAvailableForGenerationMajorF
    } yield sortedFilteredVersions(vsaFullCloudOntapVersion, metadatasForGenerationMajor)
  }

  /**
   * Keeps candidates matching this environment's HA and Azure flags that are strictly newer than
   * the running version, and returns them newest first.
   */
  def sortedFilteredVersions(currentOntapFullVersion: OntapFullVersion, versionsMetadata: Seq[(OntapUpdateImageMetadata, String)]): Seq[OntapUpdateImageMetadata] = {
    import scala.math.Ordering.Implicits._

    // Parsed without a template so it compares with the candidates' no-template tuples.
    val parsedCurrentOntapFullVersion = MetadataVersion.parseVersionOnlyNoTemplate(currentOntapFullVersion.version)

    val metadataVersionsStringToObject: Seq[(OntapUpdateImageMetadata, MetadataVersion)] =
      // The paired version string is parsed here only to read its ha and azure flags.
      versionsMetadata.map {case (imageMetadata, versionStr) => (imageMetadata, MetadataVersion.parse(versionStr)) }

    // we filter versions according to the ha and Azure node type.
    val versionsAccordingToWeType: Seq[OntapUpdateImageMetadata] = metadataVersionsStringToObject.filter { case (metadata: OntapUpdateImageMetadata, metadataVersion: MetadataVersion) =>
      // Both flags must match exactly, so an environment where isAwsHa and isAzure are false
      // accepts only entries with ha false and azure false.
      metadataVersion.ha == vsaWorkingEnvironment.isAwsHa &&
      metadataVersion.azure == vsaWorkingEnvironment.isAzure
    }.map(_._1)

    // The version compared below comes from each entry's imageVersion, not from the paired string
    // used for the flag filter.
    val versions: Seq[(MetadataVersion, OntapUpdateImageMetadata)] = versionsAccordingToWeType
      .map(metadata => (MetadataVersion.parse(metadata.imageVersion), metadata))

    // Strictly greater, so an image equal to the running version is never offered.
    val filteredVersions = versions
      .filter { case (parsedVersion, _) => parsedVersion.asTupleNoTemplate > parsedCurrentOntapFullVersion.asTupleNoTemplate }

    // Sorted ascending by MetadataVersionOrdering, then reversed so the newest candidate comes
    // first.
    filteredVersions.sortBy(_._1)(MetadataVersion.MetadataVersionOrdering)
      .map(_._2).reverse
  }

  /**
   * BYOL systems pass only if their license has not expired (no grace); all others go through the
   * NSS and registration checks.
   */
  def eligibilityChecksPayGoBYOL(): Future[EligibilityResponseType.Value] = {
    isByol.flatMap(byol => {
      val eligibility = if (byol) {
        for {
          // Called with status ON and platformLicenseExists true regardless of the system's actual
          // status.
          isExpired <- ipaOperations.isLicenseExpiredNoGrace(vsaWorkingEnvironment, WorkingEnvironmentStatus.ON, platformLicenseExists = true)
        } yield {
          if (!isExpired) {
            EligibilityResponseType.VALID
          } else {
            EligibilityResponseType.LICENSE_EXPIRED
          }
        }
      } else {
        eligibilityChecksNSSAndStatus()
      }
      eligibility
    })
  }

  /**
   * Validates the tenant's NSS credentials first and checks registration only when they are valid.
   */
  protected def eligibilityChecksNSSAndStatus(): Future[EligibilityResponseType.Value] = {
    val nssValidationAdapted: Future[EligibilityResponseType.Value] =
      ipaOperations.validateNssKeys(vsaWorkingEnvironment.tenant.nssUsername, vsaWorkingEnvironment.tenant.nssPassword).map {
        case EmptyNssCredentials => EligibilityResponseType.NSS_NOT_EXISTS
        case InvalidNssCredentials(_) => EligibilityResponseType.NSS_NOT_VALID
        case IpaOperations.IpaError(_) => EligibilityResponseType.IPA_PROBLEM
        // Any validation result other than the three listed failures counts as valid.
        case _ => EligibilityResponseType.VALID
      }

    nssValidationAdapted.flatMap {
      case EligibilityResponseType.VALID => eligibilityChecksRegistrationStatus()
      // A failure result is returned as is, skipping the registration query.
      case x => Future.successful(x)
    }
  }

  // Verify the registration status.
  def eligibilityChecksRegistrationStatus(): Future[EligibilityResponseType.Value] = {
    // Reads the first registration status; an empty sequence or a status outside the cases below
    // fails the Future.
    vsaSupportRegistration.statuses(WorkingEnvironmentStatus.ON)
      .map(_.head.status)
      .map {
        // Registered, or IPA unavailable in that cloud, both count as eligible.
        case Messages.registered | Messages.`ipa-not-available-ic-cloud` => EligibilityResponseType.VALID
        case Messages.`not-registered` | Messages.deregistered | Messages.`in-progress` => EligibilityResponseType.NOT_REGISTERED
        case Messages.`not-available` => EligibilityResponseType.IPA_PROBLEM
      }
  }

  /**
   * Raw ZAPI listing that both ontapFullVersion and localImages build on.
   */
  def describeSystemImages(): Future[Seq[SystemImageResponse]] = zapiClient.describeSystemImages(vsaWorkingEnvironment.zapiCredentials)

  def ontapFullVersion(): Future[OntapFullVersion] = {
    describeSystemImages().map {
      // Prefers the image flagged current; with none flagged it falls back to the last one, and an
      // empty list makes last throw, failing the Future.
      images => images.find(_.isCurrent).fold(OntapFullVersion(images.last.version))(cv => OntapFullVersion(cv.version))
    }
  }

  def localImages(): Future[Seq[UpdateLocalImage]] = {
    // One UpdateLocalImage per system image, keeping its image name, version and current flag.
    describeSystemImages().map(_.map(image => UpdateLocalImage(image.image, image.version, image.isCurrent)))
  }

  /**
   * Provider-specific list of volume types, fed with the values capacityFeatures computes.
   */
  def supportedVolumes(supportStandardVolType: Boolean, supportsMixedAggregates: Boolean, aggregates: Seq[AggregateResponse], providerTotalCapacity: Capacity, maxDisksAllowedToAddToInstance: Int): Future[Seq[ProviderVolumeTypeResponse]]

  /**
   * Provider-specific decision, made from the full aggregate list including root aggregates.
   */
  def supportStandardVolType(aggr: Seq[AggregateResponse]): Boolean

  /**
   * Aggregate listing is delegated; capacityFeatures fetches it once and reuses the result.
   */
  def aggregates(): Future[Seq[AggregateResponse]] = aggregateFlowDelegator.aggregatesFlow(vsaWorkingEnvironment)

  def capacityFeatures(extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[CapacityFeatures] = {
    extendedStatusF.flatMap {
      // Only ON or DEGRADED systems list aggregates; other statuses get the placeholder below.
      case WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON | WorkingEnvironmentStatus.DEGRADED, _, _, _) =>
        aggregates().flatMap { allAggregates =>
          for {
            supportsMixedAggregates <- supportsMixedAggregates
            supportMagneticVolType = supportStandardVolType(allAggregates)
            defaultPVolume = defaultProviderVolume(allAggregates)
            // Root aggregates are excluded from total capacity and disk counts, while the
            // volume-type check and default volume see all aggregates.
            providerTotalCapacity = generalWorkingEnvironmentOperations.providerTotalCapacity(allAggregates.filterNot(_.isRoot))

            // The only asynchronous step besides supportsMixedAggregates; its value bounds how
            // many disks may still be added.
            maxAllowedDisksPerInstance <- providerCapacityHelper.maxAllowedDisksPerInstance(vsaWorkingEnvironment)
            maxDisksAllowedToAddToInstance = providerCapacityHelper.maxDisksAllowedToAddToInstance(allAggregates.filterNot(_.isRoot), vsaWorkingEnvironment, maxAllowedDisksPerInstance)

            generalVolumeTypeResponses <- supportedVolumes(supportMagneticVolType, supportsMixedAggregates, allAggregates, providerTotalCapacity, maxDisksAllowedToAddToInstance)
          } yield CapacityFeatures(
            generalVolumeTypeResponses,
            DefaultProviderVolume(defaultPVolume.size.prettifyUpToTB, defaultPVolume.diskType)
          )
        }
      // Placeholder of no volume types and a 0 GB default volume with an empty disk type.
      case _ => Future.successful(CapacityFeatures(Seq.empty, DefaultProviderVolume(ModelCapacity(0, CapacityUnits.GB), "")))
    }
  }

  def supportedFeatures(extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[SupportedFeatures] = {
    extendedStatusF.flatMap {
      case WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON | WorkingEnvironmentStatus.DEGRADED, _, _, _) =>
        // Queries the ONTAP version; only ON or DEGRADED systems can report true.
        supportsMixedAggregates.map(supportsMixedAggregates => SupportedFeatures(supportsMixedAggregates))
      case _ => Future.successful(SupportedFeatures(supportsMixedAggregates = false))
    }
  }

  def cloudSyncProperties(extendedStatusF: Future[WorkingEnvironmentStatusExtended]): Future[CloudSyncProperties] = {
    // Always returns false without waiting on status.
    Future.successful(CloudSyncProperties(false))
  }

  def supportsMixedAggregates: Future[Boolean] = {
    zapiClient.describeOntapVersion(vsaWorkingEnvironment.zapiCredentials).map {
      ontapVersion =>
        // Mixed aggregate support
        val isOntap90 = ontapVersion >= OntapVersion(9, 0, 0)
        isOntap90
    }
  }
}
