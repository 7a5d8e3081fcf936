/*
 * Works out where a new volume's capacity will come from on a VSA working environment and then
 * provides it. Both quote and execute first run validateAvailableCapacity, which gathers
 * aggregates, disk sizes, the license and disk limits. Inside capacityStateUpdater.findAndReserve
 * it asks the AggregateChooser for a placement, checks it against license capacity and instance
 * disk limits, reserves any new aggregate or added disks, and returns an AllocationInfo. quote
 * turns that into a VsaVolumeQuoteResponse. execute hands it to handleExecution, which creates or
 * extends the aggregate and then creates the volume. Subclasses supply the aggregate filter, the
 * enforce flag and the no-aggregate handler.
 */
package com.soltevo.oncloud.operations.volumes.strategies

import com.soltevo.oncloud.capacity.AggregateChooser.{AddDisksToAggregate, AddNewAggregate, AggregateChooserOutput, CapacityConfig, NoSuitableAggregate, UseExistingAggregate}
import com.soltevo.oncloud.capacity.CapacityConstants.supportedSizesForProviderVolumeType
import com.soltevo.oncloud.capacity.{AggregateChooser, AggregateInfo, CapacityStateUpdater, CapacityStateUpdaterImpl}
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.manifest.Manifests.OntapLicenseType
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.common.storage.Capacity.CapacityInt
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.futures.{FSuccess, _}
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations.{InstanceDiskLimitExceeded, MaxVsaCapacityExceeded, RequestedCapacityExceeded}
import com.soltevo.oncloud.operations.volumes.VsaVolumeOperations
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.common.model.Capacity.simplicatorCapacity2ModelCapacity
import com.soltevo.oncloud.rest.storage.model.StorageRequest
import com.soltevo.oncloud.rest.vsa.VsaVolumeQuoteResponse
import com.soltevo.oncloud.simplicator.client.zapi.Messages.ZapiCredentials
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.common.utils.option._

import scala.async.Async.{async, await}
import scala.concurrent.Future

trait CapacityStrategy extends BaseClient {

   /**
    * Placement decision consumed by handleExecution: additionalDisksNeeded of 0 means an existing
    * aggregate is used as is, otherwise newAggregateNeeded selects between creating aggregateName
    * and adding disks to it.
    */
   case class AllocationInfo(additionalDisksNeeded: Int, diskSize: Capacity, newAggregateNeeded: Boolean, aggregateName: String)

   /**
    * Collaborators are lazy, so each is built on first use, and protected, so a subclass can
    * replace it.
    */
   protected lazy val vsaVolumeOperations: VsaVolumeOperations = new VsaVolumeOperations()
   protected lazy val aggregateChooser: AggregateChooser = new AggregateChooser()
   protected lazy val capacityStateUpdater: CapacityStateUpdater = new CapacityStateUpdaterImpl(actorSystem)
   protected lazy val aggregateFlowDelegator: AggregateFlowDelegator = new AggregateFlowDelegator()
   protected lazy val vsaWorkingEnvironmentOperations: VsaWorkingEnvironmentOperations = new VsaWorkingEnvironmentOperations()
   lazy val configDao = new ConfigDao(actorSystem)

   /**
    * Narrows the aggregates the chooser may pick from; targetAggregateName receives the move
    * destination aggregate name when moveParams is set.
    */
   protected def aggregatesForAggregateChooser(aggregates: Seq[AggregateInfo], requestedCapacity: Capacity, targetAggregateName: Option[String] = None, providerVolumeType: String): Seq[AggregateInfo]

   /**
    * When true, an AddNewAggregate answer counts as a failed selection, and
    * maxVolSizeForAggregates is called with false for its corresponding flag.
    */
   protected def enforceAggregate(): Boolean

   /**
    * Called from validateAggregateSelectionSuccessful inside the reservation function; it returns
    * Unit, so the reservation goes on unless it throws.
    */
   protected def handleNoValidAggregateFound(aggregatesToChooseFrom: Seq[AggregateInfo], requestedCapacity: Capacity, maxPossibleVolSize : Option[Capacity]): Unit

   /**
    * Hook run by checkLimits on every successfully built AllocationInfo; the default does nothing.
    */
   protected def handleAllocationInfo(allocationInfo: AllocationInfo, requestedCapacity: Capacity) = {}

   protected def providerHelper(we: VsaWorkingEnvironment): ProviderCapacityHelper = ProviderCapacityHelper(we)

   def quote(we: VsaWorkingEnvironment, storageRequest: StorageRequest, license: Option[OntapLicenseType] = None): Future[VsaVolumeQuoteResponse] = {
      val qF = validateAvailableCapacity(we, storageRequest, license).flatMap { allocationInfo =>
         // The response also reports whether automatic capacity management is switched on in
         // configuration.
         configDao.getBoolean(ConfigPaths.AUTO_VSA_CAPACITY_MANAGEMENT_ENABLED) map { autoCapacityManagementEnabled =>
            VsaVolumeQuoteResponse(allocationInfo.additionalDisksNeeded, allocationInfo.diskSize, allocationInfo.aggregateName, allocationInfo.newAggregateNeeded, autoCapacityManagementEnabled)
         }
      }

      // The catch-all case runs clean for this working environment whatever result reaches it, so
      // a quote never leaves its reservation behind.
      qF.andThenFuture {
         case _ => capacityStateUpdater.clean(we.publicId)
      }
   }

   /**
    * Same validation as quote, but the reservation is acted on before the state is cleaned.
    */
   def execute(we: VsaWorkingEnvironment, storageRequest: StorageRequest): Future[String] = {
      val future = async {
         val allocationInfo = await(validateAvailableCapacity(we, storageRequest))
         await(handleExecution(we, allocationInfo, storageRequest))
      }

      future.andThenFuture {
         case _ => capacityStateUpdater.clean(we.publicId)
      }
   }

   protected def handleExecution(we: VsaWorkingEnvironment, allocationInfo: AllocationInfo, storageRequest: StorageRequest): Future[String] = {
      import storageRequest._

      // Case order matters: any AllocationInfo with 0 disks matches the first case, even if
      // newAggregateNeeded is true. For example AllocationInfo(3, 1 TB, false, "aggr1") adds three
      // disks to aggr1, while AllocationInfo(3, 1 TB, true, "aggr2") creates aggr2.
      def handelAllocationInfo(allocationInfo: AllocationInfo): Future[String] = allocationInfo match {

         case AllocationInfo(0, _, _, targetAggregateName) => // using already existing aggregate
            logger.info(s"Using existing aggregate $targetAggregateName")
            Future.successful(targetAggregateName)

         case AllocationInfo(disks, _, false, targetAggregateName) => // add disks to aggregate
            logger.info(s"About to add $disks disks of size ${allocationInfo.diskSize} to aggregate $targetAggregateName")
            // Limits were already checked against the reserved state in validateAvailableCapacity,
            // and limitCheck is passed as false.
            aggregateFlowDelegator.addDisksToAggregateFlow(we, targetAggregateName, disks, limitCheck = false)

         case AllocationInfo(disks, _, true, targetAggregateName) => // create new aggregate
            logger.info(s"About to create new aggregate $targetAggregateName with $disks disks of size ${allocationInfo.diskSize}")
            aggregateFlowDelegator.createAggregateFlow(we, targetAggregateName, disks, allocationInfo.diskSize, storageRequest.homeNode, storageRequest.providerVolumeType)
      }

      for {
         aggregateWithEnoughSpace <- handelAllocationInfo(allocationInfo)
         // For a move request the aggregate is still prepared, but no volume is created and the
         // result is FSuccess().
         res <- moveParams.fold(createVolume(we.zapiCredentials, storageRequest, aggregateWithEnoughSpace, we.name))(_ => FSuccess())
      } yield res
   }

   protected def createVolume(credentials: ZapiCredentials, storageRequest: StorageRequest, suitableAggregateName: String, weName: String): Future[String] = {
      vsaVolumeOperations.createVolume(credentials, storageRequest, suitableAggregateName, weName)
   }

   /**
    * Turns the chooser's answer into an AllocationInfo or throws. The thick-provisioning check
    * compares the request with the whole license limit, not the remaining capacity.
    */
   protected def checkLimits(maxCapacityLimit: Capacity, aggregateChooserOutput: AggregateChooserOutput, requestedCapacity: Capacity, isThinProvisioning: Boolean, maxPossibleVolSize : Option[Capacity], weType: String): AllocationInfo = {
      logger.info(s"Max VSA capacity according to platform license ==> $maxCapacityLimit")
      // Example: with a 10 TB limit, a thick 12 TB request throws MaxVsaCapacityExceeded; the same
      // request thin-provisioned passes this check.
      if (!isThinProvisioning && requestedCapacity > maxCapacityLimit) {
         logger.error(s"Remaining VSA capacity ${maxCapacityLimit.prettifyUpToGB} will be exceeded. Maximum volume size allowed ${maxPossibleVolSize.map(_.prettifyUpToGB)}")
         throw MaxVsaCapacityExceeded(maxCapacityLimit, maxPossibleVolSize)
      }

      def getInfo(requestedCapacity: Capacity): AggregateChooserOutput => AllocationInfo = {
         case NoSuitableAggregate =>
            logger.error(s"Requested capacity of ${requestedCapacity.prettifyUpToGB} exceeds max aggregate capacity ${maxPossibleVolSize.map(_.prettifyUpToGB)}")
            throw RequestedCapacityExceeded(requestedCapacity, maxPossibleVolSize)
         case AddNewAggregate(aggregateName, disks, diskSize) => AllocationInfo(disks, diskSize, newAggregateNeeded = true, aggregateName)
         // Using an existing aggregate needs no disks, so the disk count is fixed at 0 whatever
         // the chooser reported.
         case UseExistingAggregate(aggregateName, _, diskSize) => AllocationInfo(0, diskSize, newAggregateNeeded = false, aggregateName)
         // Here newAggregateDisksNum is the number of disks to add to the existing aggregate.
         case AddDisksToAggregate(aggregateName, newAggregateDisksNum, diskSize) => AllocationInfo(newAggregateDisksNum, diskSize, newAggregateNeeded = false, aggregateName)
      }

      val allocationInfo = getInfo(requestedCapacity)(aggregateChooserOutput)
      handleAllocationInfo(allocationInfo, requestedCapacity)
      allocationInfo
   }

   /**
    * Each await runs in turn, so every lookup finishes before the reservation step starts.
    */
   protected def validateAvailableCapacity(we: VsaWorkingEnvironment, storageRequest: StorageRequest, license: Option[OntapLicenseType] = None): Future[AllocationInfo] = async {
      import storageRequest._
      logger.info(s"Create volume request on VSA working environment: ${we.name} ==> Volume name: $volumeName, Size: ${capacity.prettifyUpToGB}, Type: ${storageRequest.providerVolumeType}, Thin-Provisioned: $enableThinProvisioning, Home node: $homeNode")

      val pHelper = providerHelper(we)
      val aggregates = await(aggregateFlowDelegator.aggregatesFlow(we))
      // Root aggregates are excluded from choosing the default disk type and from everything the
      // chooser sees.
      val notRootAggregates = aggregates.filterNot(_.isRoot)
      // Without a requested type, the default provider volume of the non-root aggregates supplies
      // the disk type.
      val providerVolumeType = storageRequest.providerVolumeType.getOrElse(vsaWorkingEnvironmentOperations.defaultProviderVolume(notRootAggregates).diskType)
      val vsaDefaultSize = storageRequest.providerVolumeDefaultSize.getOrElse(pHelper.defaultDiskSize(providerVolumeType))
      val supportedSizesForProviderVolumeTypeInVsa = await(vsaVolumeOperations.supportedSizesForProviderVolumeTypeInVsa(we, providerVolumeType))
      val aggregateInfos = pHelper.asAggregateInfo(notRootAggregates, we)
      // A license passed in by the caller is used as is; otherwise it is looked up for this
      // working environment.
      val vsaLicense = await(license.fold(pHelper.licenseByVsaWe(we))(l => Future.successful(l)))
      val maxAllowedDisksPerInstance = await(pHelper.maxAllowedDisksPerInstance(we))

      pHelper.logAggregates(aggregateInfos, we)
      val supportedDiskSizesForChooser = supportedSizesForProviderVolumeType(supportedSizesForProviderVolumeTypeInVsa, vsaDefaultSize)
      val capacityConfig = await(configDao.getBean("capacity", classOf[CapacityConfig]))

      // The function runs against the reservation state for we.publicId. It chooses from
      // state.updatedAggregates rather than the raw list and writes its own reservation back. That
      // state stays until quote or execute calls clean.
      val allocationInfo = await(capacityStateUpdater.findAndReserve(we.publicId, state => {
         val updatedAggregates = state.updatedAggregates(aggregateInfos)
         val aggregatesToChooseFrom = aggregatesForAggregateChooser(updatedAggregates, storageRequest.capacity, moveParams.map(_.dstAggrName), providerVolumeType)
         val maxDisksAllowedToAddToInstance = pHelper.maxDisksAllowedToAddToInstance(updatedAggregates, maxAllowedDisksPerInstance)

         val aggregateChooserOutput = aggregateChooser.choose(
            storageRequest.capacity,
            initialVolumeSize,
            storageRequest.enableThinProvisioning,
            aggregatesToChooseFrom,
            vsaDefaultSize,
            supportedDiskSizesForChooser,
            capacityConfig,
            dstAggregateName = moveParams.map(_.dstAggrName),
            homeNode = homeNode,
            providerVolumeType = providerVolumeType
         )

         // Remaining license headroom, e.g. a 368 TB limit with 100 TB already in use leaves 268
         // TB.
         val capacityAllowedToBeAdded = vsaLicense.capacityLimit - AggregateChooser.vsaCurrentCapacity(updatedAggregates)

         // Only filled for thick provisioning or an initial volume size of zero; otherwise it is
         // None and error messages carry no size.
         val maxPossibleVolSize = (!enableThinProvisioning || initialVolumeSize == 0.gigabyte).option {
            aggregateChooser.maxVolSizeForAggregates(enableThinProvisioning, maxDisksAllowedToAddToInstance, capacityAllowedToBeAdded, supportedDiskSizesForChooser, !enforceAggregate(), capacityConfig, aggregatesToChooseFrom.filter(_.providerVolumeType.contains(providerVolumeType)))
         }

         // Capacity is checked before disk count. Example: 4 disks of 2 TB need 8 TB, which
         // exceeds 6 TB of headroom and throws MaxVsaCapacityExceeded carrying the full license
         // limit.
         def validateInstanceLimits(disks: Int, diskSize: Capacity, maxDisksAllowedToAddToInstance: Int, capacityAllowedToBeAdded: Capacity): Unit = {
            if (diskSize * disks > capacityAllowedToBeAdded) {
               logger.error(s"Remaining VSA capacity ${capacityAllowedToBeAdded.prettifyUpToGB} will be exceeded. Maximum volume size allowed ${maxPossibleVolSize.map(_.prettifyUpToGB)}")
               throw MaxVsaCapacityExceeded(vsaLicense.capacityLimit, maxPossibleVolSize)
            }
            if (disks > maxDisksAllowedToAddToInstance) {
               logger.error(s"Additional $disks disks are needed but will exceed instance disk limit of $maxAllowedDisksPerInstance. Maximum volume size allowed ${maxPossibleVolSize.map(_.prettifyUpToGB)}")
               throw InstanceDiskLimitExceeded(disks, maxAllowedDisksPerInstance, maxPossibleVolSize)
            }
         }

         // A reservation is recorded only after the limits and the selection both pass;
         // UseExistingAggregate and NoSuitableAggregate reserve nothing.
         aggregateChooserOutput match {
            case AddNewAggregate(aggrName, newAggregateDisksNum, newAggregateDiskSize) =>
               validateInstanceLimits(newAggregateDisksNum, newAggregateDiskSize, maxDisksAllowedToAddToInstance, capacityAllowedToBeAdded)
               validateAggregateSelectionSuccessful(aggregateChooserOutput, aggregatesToChooseFrom, capacity, maxPossibleVolSize)
               state.reserveAggregateCreation(aggrName, newAggregateDisksNum, newAggregateDiskSize)
            case AddDisksToAggregate(aggrName, newAggregateDisksNum, newAggregateDiskSize) =>
               validateInstanceLimits(newAggregateDisksNum, newAggregateDiskSize, maxDisksAllowedToAddToInstance, capacityAllowedToBeAdded)
               validateAggregateSelectionSuccessful(aggregateChooserOutput, aggregatesToChooseFrom, capacity, maxPossibleVolSize)
               state.reserveAggregateExtension(aggrName, newAggregateDisksNum, newAggregateDiskSize)
            case _ =>
               validateAggregateSelectionSuccessful(aggregateChooserOutput, aggregatesToChooseFrom, capacity, maxPossibleVolSize)
         }

         // The AllocationInfo returned here is the value findAndReserve yields to the caller.
         checkLimits(vsaLicense.capacityLimit, aggregateChooserOutput, storageRequest.capacity, storageRequest.enableThinProvisioning, maxPossibleVolSize, we.vsaType)
      }))

      allocationInfo
   }

   /**
    * NoSuitableAggregate always fails, and AddNewAggregate fails when enforceAggregate is true;
    * every other answer succeeds.
    */
   def validateAggregateSelectionSuccessful(aggregateChooserOutput: AggregateChooserOutput, aggregatesToChooseFrom: Seq[AggregateInfo], requestedCapacity: Capacity, maxPossibleVolSize: Option[Capacity]): Unit = {
      val validAggregateFound = aggregateChooserOutput match {
         case NoSuitableAggregate => false
         case AddNewAggregate(_, _, _) if enforceAggregate() => false
         case UseExistingAggregate(_, _, _) => true
         case _ => true
      }

      if (!validAggregateFound) {
         handleNoValidAggregateFound(aggregatesToChooseFrom, requestedCapacity, maxPossibleVolSize)
      }
   }

}
