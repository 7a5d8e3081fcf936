/*
 * Validates a request for a managed volume on an AWS HA working environment and picks where the
 * volume goes. The abstract base class decides which existing or in-progress environments match
 * the request: same disk type, the same node and mediator subnets, and AWS volume encryption. The
 * placement subclass then places the volume or checks for an upgrade. The create subclass builds
 * and validates a request for a new HA environment, and records the chosen volume in the task
 * registry once it has a placement.
 */
package com.soltevo.oncloud.operations.managedvolumes

import com.soltevo.oncloud.capacity.AggregateChooser.CapacityConfig
import com.soltevo.oncloud.common.SuperCool
import com.soltevo.oncloud.config.OCCMContextImplicit.occmContext
import com.soltevo.oncloud.flow.executor.AggregateFlowExecutor.DEFAULT_DATA_AGGR
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.flow.CreateVsaValidationFlow
import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumesFacade.VsaAndVolumeParams
import com.soltevo.oncloud.flow.executor.awsha.{AwsHaCreateVsaValidatorExecutor, AwsHaDescribeFlowExecutor}
import com.soltevo.oncloud.common.configuration.ConfigDao
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.modules.encryption.EncryptionModule.OntapEncryptionInfo
import com.soltevo.oncloud.operations.managedvolumes.ManagedVolumeValidationFlow._
import com.soltevo.oncloud.rest.WorkingEnvironmentResourceKey
import com.soltevo.oncloud.rest.ha.{CreateAwsHaWorkingEnvironmentRequest, HaParameters}
import com.soltevo.oncloud.rest.metadata.model.MetadataResponse
import com.soltevo.oncloud.rest.validation.{PatternValidators, Validatable}
import com.soltevo.oncloud.rest.volumeView._
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.workingenvironment.execution.vsa.{MediatorOperations, NodeOperations}
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}

import scala.concurrent.Future

object HaManagedVolumeValidationExecutor {
  case class FloatingIps(clusterFloatingIP: String, dataFloatingIP: String, dataFloatingIP2: String)

  /**
   * Floating IPs and route tables always come from the managed request, wrapped in Some. Serial
   * numbers and licenses are always None, and failover is fixed to "FloatingIP".
   */
  def managedToRegularHaParams(haParams: ExtendedManagedHaParameters) =
    HaParameters(
      node1SubnetId = haParams.node1SubnetId,
      node2SubnetId = haParams.node2SubnetId,
      mediatorSubnetId = haParams.mediatorSubnetId,
      clusterFloatingIP = Some(haParams.clusterFloatingIP),
      dataFloatingIP = Some(haParams.dataFloatingIP),
      dataFloatingIP2 = Some(haParams.dataFloatingIP2),
      mediatorKeyPairName = haParams.mediatorKeyPairName,
      routeTableIds = Some(haParams.routeTableIds),
      platformSerialNumberNode1 = None,
      platformSerialNumberNode2 = None,
      providedLicenseNode1 = None,
      providedLicenseNode2 = None,
      failoverMode = Some("FloatingIP")
    )

  /**
   * Keeps only the three subnet ids, so two HA setups count as equal when their subnets match,
   * even if their floating IPs or route tables differ.
   */
  def toBasicHaParams(haParams: ManagedHaParameters) = BasicManagedHaParameters(haParams.node1SubnetId, haParams.node2SubnetId, haParams.mediatorSubnetId)
}

class ManagedHaVolumePlacementExecutor(request: ManagedHaVolumeCreateRequest) extends HaManagedVolumeValidationExecutor(request) {

  lazy val nodeOperations = new NodeOperations()

  override def handleNoInProgressVsaFound(allVsas: Seq[VsaWorkingEnvironment], cidrBlock: String,
                                          metadataResponse: MetadataResponse): Future[Option[ManagedValidationResult]] = {

    // Only environments that allVsasWithStatusOn returns are checked for an upgrade. No new
    // environment is proposed here.
    allVsasWithStatusOn(allVsas).flatMap(allVsasStatusOn =>
      managedVolumeOperations.checkIfCanUpgradeVsa(allVsasStatusOn, volumeInfo))

  }

  override def handleDecisionResult(decisionResultAndMaxVolSizeO: DecisionResultAndMaxVolSize): Future[Option[ManagedValidationResult]] = {
    // Passes the decision's Option straight to haPlacement, so an empty decision is not turned
    // into an error here.
    managedVolumeOperations.haPlacement(decisionResultAndMaxVolSizeO.decisionResult)
  }

}

class ManagedHaVolumeCreateValidationExecutor(request: ExtendedManagedHaVolumeCreateRequest) extends HaManagedVolumeValidationExecutor(request) {

  protected def runCreateVsaValidations(request: CreateAwsHaWorkingEnvironmentRequest): Future[(VsaWorkingEnvironment, Option[OntapEncryptionInfo])] =
    // The encryption info from the validation flow is dropped by the caller. Only the environment
    // is kept.
    new CreateVsaValidationFlow(new AwsHaCreateVsaValidatorExecutor(request)).startFlow()

  protected def createWeRequestAndValidation(metadataResponse: MetadataResponse): Future[Option[(VsaWorkingEnvironment, CreateAwsHaWorkingEnvironmentRequest)]] = {
    for {
      capacityConfig <- new ConfigDao(actorSystem).getBean("capacity", classOf[CapacityConfig])
      vsaMetadataRequest = buildVsaMetadataRequest(metadataResponse, capacityConfig)
      otcPassword <- ontapCloudPassword
      awsTags <- managedVolumesFacade.awsTags()
      vsaAndRequest <- SuperCool.OF(for {
          metadataRequest <- vsaMetadataRequest
        } yield {
          // dataEncryptionType is fixed to "AWS", which matches the awsEncryption condition in
          // relevantVsaTaskPredicate. An environment created this way can therefore match later
          // requests. An empty tag collection becomes None.
          val createWeRequest = CreateAwsHaWorkingEnvironmentRequest(name = PatternValidators.unpimpWorkingEnvironmentName(calculateWeName),
            svmPassword = PatternValidators.unpimpVsaSvmPassword(otcPassword),
            vpcId = request.vpcId,
            description = None,
            region = request.region,
            tenantId = getTenantId,
            volume = None,
            ebsVolumeSize = Capacity.simplicatorCapacity2ModelCapacity(ManagedVolumeValidationFlow.DISK_SIZE_FOR_MANAGED(request.diskType)),
            ebsVolumeType = request.diskType,
            vsaMetadata = metadataRequest,
            dataEncryptionType = "AWS",
            ontapEncryptionParameters = None,
            awsEncryptionParameters = None,
            haParams = HaManagedVolumeValidationExecutor.managedToRegularHaParams(request.haParams),
            securityGroupId = None,
            skipSnapshots = request.skipSnapshots,
            awsTags = if(awsTags.isEmpty) None else Some(awsTags),
            cifsConfigurationRequest = None
          )
          // When the validation flow fails, the returned Future fails too. On success it pairs the
          // validated environment with the request that produced it.
          runCreateVsaValidations(createWeRequest).map { case (vsa, _) =>
            (vsa, createWeRequest)
          }
        }).flipFlop
    } yield vsaAndRequest
  }


  override def handleNoInProgressVsaFound(allVsas: Seq[VsaWorkingEnvironment], cidrBlock: String,
                                          metadataResponse: MetadataResponse): Future[Option[ManagedValidationResult]] = {

    // The password check runs first, so no creation request is built or validated when it fails.
    for {
      _               <- validateOntapCloudPasswordExists
      createWeRequestO <- createWeRequestAndValidation(metadataResponse)
    } yield createWeRequestO.map { case (vsaWe, createWeRequest) =>
      // A new environment always gets the default data aggregate, and its SVM name is derived from
      // the environment's name.
      NewHaVsaForVolume(VsaAndVolumeParams(vsaId = vsaWe.publicId,
        svmName = svmNameForNewWE(vsaWe.name),
        aggregateName = DEFAULT_DATA_AGGR,
        cidr = cidrBlock
      ), createWeRequest)
    }

  }

  override def handleDecisionResult(decisionResultAndMaxVolSize: DecisionResultAndMaxVolSize): Future[Option[ManagedValidationResult]] = {
    for {
      capacityConfig <- new ConfigDao(actorSystem).getBean("capacity", classOf[CapacityConfig])
      // An empty decision fails the Future with a BadRequestException that reports the allowed
      // maximum, taken from maxVolSizeO and the capacity config. The task registry is then never
      // updated.
      decisionResult <- Future.tryInFuture(decisionResultAndMaxVolSize.decisionResult.
        getOrElse(throw new BadRequestException(
          s"Volume size exceeds license limit. Maximum volume size allowed ${
            maxVolumeSize(decisionResultAndMaxVolSize.maxVolSizeO, capacityConfig).prettifyUpToGB}")))
      vmObj          <- updateTaskRegistry(decisionResult)
    } yield decisionResultAndMaxVolSize.decisionResult
  }

  /**
   * Runs two writes in sequence: first the managed volume with creating status, then the resource
   * key built from the decision's environment id, aggregate and SVM. The second write starts only
   * after the first succeeds.
   */
  protected def updateTaskRegistry(decisionResult: ManagedValidationResult): Future[String] = {
    for {
      _             <- taskRegistry.updateData(requestContext, managedVolumesFacade.managedVolumeWithCreatingStatus(decisionResult, request))
      vsaAndVolParams       = decisionResult.vsaAndVolume
      _             <- taskRegistry.updateData(requestContext, WorkingEnvironmentResourceKey(
        weId = Some(vsaAndVolParams.vsaId),
        aggregate = Some(vsaAndVolParams.aggregateName),
        svm = Some(vsaAndVolParams.svmName),
        volume = Some(Validatable.pimpMyValidatable(request.name))
      ))
    } yield Success
  }

}

abstract class HaManagedVolumeValidationExecutor(request: HaManagedVolumeCreateRequest) extends BaseManagedVolumeValidationExecutor(request) {
  import HaManagedVolumeValidationExecutor._

  override type WeCreateTaskType = ManagedVolumeValidationFlow.HaWECreateTask

  def describeFlowExecutor(vsa: VsaWorkingEnvironment) = new AwsHaDescribeFlowExecutor(vsa)

  val isHa = true

  lazy val mediatorOperations = new MediatorOperations()

  val weNamePrefix = "OTC_HA_"
  /**
   * Only tasks that pass basicRelevantVsaFilter and also match the disk type, the subnet-only HA
   * parameters and AWS encryption count as relevant.
   */
  val relevantVsaTaskPredicate = (task: WeCreateTaskType) => basicRelevantVsaFilter(task.vsa) &&
    task.ebsVolumeType == request.diskType &&
    toBasicHaParams(task.haParams) == toBasicHaParams(request.haParams) &&
    task.awsEncryption

  /**
   * The status Future is created once and shared by both property lookups. The result is Some(vsa)
   * only when the live subnets equal the requested subnets and AWS volume encryption is on. The
   * encryption properties are paired into the tuple and then dropped by the final map.
   */
  val advancedVsaPredicates: (VsaWorkingEnvironment) => Future[Option[VsaWorkingEnvironment]] = vsa => {
    val statusF = calculateStatus(vsa)
    for {
      instanceIdsAndRoles <- instanceIdsAndRoles(vsa)
      awsProps            <- vsaWorkingEnvironmentOperations.awsProperties(vsa, statusF)
      encProps            <- vsaWorkingEnvironmentOperations.encryptionProperties(vsa, statusF)
    } yield {
      val haParams = getHaParams(instanceIdsAndRoles, awsProps.instances)
      val res = if (haParams == toBasicHaParams(request.haParams) && encProps.awsVolumeEncryption) Some(vsa) else None
      (encProps, res)
    }
  }.map(_._2)

  def instanceIdsAndRoles(vsa: VsaWorkingEnvironment): Future[Seq[(String, String)]] = {
    import WorkingEnvironmentStatus._
    for {
      // Asks for cluster properties with an already-completed ON status and an empty first
      // argument.
      clusterProps <- describeFlowExecutor(vsa).ontapClusterProperties(Seq(), Future.successful(ON))
      nodeInstanceIds = clusterProps.nodes.map(_.cloudProviderId)
      mediatorInstance <- mediatorOperations.mediatorInstance(vsa)
    } yield nodeInstanceIds match {
      // The order Node 1, Node 2, Mediator matters: getHaParams matches its result by position. A
      // cluster that does not report exactly two nodes fails the Future.
      case Seq(node1Id, node2Id) => Seq((node1Id, "Node 1"), (node2Id, "Node 2"),
        (mediatorInstance.instanceId, "Mediator"))
      case _ => throw new RuntimeException("Can't find node instance ids")
    }
  }

  protected def getHaParams(instanceIdsAndRoles: Seq[(String, String)],
                          instances: Seq[com.soltevo.oncloud.rest.aws.model.InstanceResponse]) = {
    instanceIdsAndRoles map { case (instanceId, role) =>
      // Example: roles ("i-a","Node 1"), ("i-b","Node 2"), ("i-m","Mediator") with subnets s1, s2,
      // s3 give BasicManagedHaParameters(s1, s2, s3). If "i-b" is missing from instances, the
      // error reads "Node 2 subnet id not found".
      instances.find(_.id == instanceId).map(_.subnetId).getOrElse(throw new RuntimeException(s"$role subnet id not found"))
    } match {
      case Seq(node1SubnetId, node2SubnetId, mediatorSubnetId) =>
        BasicManagedHaParameters(node1SubnetId = node1SubnetId, node2SubnetId = node2SubnetId, mediatorSubnetId = mediatorSubnetId)
      case _ => throw new RuntimeException("Can't find subnet ids")
    }
  }

  /**
   * Returns every in-progress HA creation task held in the task registry, in the order of the
   * map's values.
   */
  protected def inProgressVsaTasks() = taskRegistry.getData(classOf[WeCreateTaskType]).map(_.values.toSeq)

}
