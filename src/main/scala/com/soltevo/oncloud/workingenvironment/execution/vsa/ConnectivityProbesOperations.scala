/*
 * Provisions short-lived AWS probe instances through a CloudFormation stack, then asks a probe
 * service to test the network paths between Cloud Manager, those probes and AWS, for a single-node
 * or an HA layout. createConnectivityProbes and createConnectivityProbesHa build the stack and
 * return probe IPs with subnet CIDRs. checkSingleNodeConnectivity and checkHaConnectivity take
 * those values back and run the checks. Each check yields a ValidatedNel whose invalid side lists
 * the failed port, or a negative marker, and results are merged with combine so that every failure
 * is kept. Probe checks need an implicit map from probe type to subnet CIDR, which the two check
 * entry points build.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

import java.net.URI

import cats.data.ValidatedNel
import cats.implicits._
import com.amazonaws.regions.Regions
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.common.utils.SupportServicesConfig
import com.soltevo.oncloud.config.ConfigClient
import com.soltevo.oncloud.connectivity.ConnectivityProbeClient
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.modules.operations.aws._
import com.soltevo.oncloud.rest.ha.{CreateAwsHaWorkingEnvironmentRequest, MediatorProxy}
import com.soltevo.oncloud.rest.validation.Validatable._
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.connectivity.Messages._
import com.soltevo.oncloud.simplicator.client.connectivity.Messages.ProbeType.ProbeType
import com.soltevo.oncloud.simplicator.common.utils.RandomUtils
import com.soltevo.oncloud.simplicator.common.{ProxyServerSettings, ProxySettings}

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.Failure
import scala.util.control.NonFatal

object ConnectivityProbesOperations {

  /**
   * Invalid holds the failed port numbers in a non-empty list, and valid holds a port that
   * answered. Combining two valids adds their ints with the cats Int semigroup, so after a combine
   * only the invalid side carries meaning.
   */
  type PortValidation = ValidatedNel[Int, Int]

  /**
   * The message comes from errorMessage, which removes duplicate ports and negative markers.
   */
  case class NoConnectivityToMandatoryPort(ports: Seq[Int]) extends BadRequestException(errorMessage(ports))

  /**
   * Stands in for a skipped check: Valid(0) adds nothing when combined and cannot hide an invalid
   * result.
   */
  val dummySuccessF = Future.successful(0.validNel[Int])

  /**
   * Negative markers stored in a validation in place of a port: OCCM for a failed
   * probe-to-Cloud-Manager check, AWS for a failed mediator-to-AWS check. Because they are below
   * zero, errorMessage keeps them out of the printed port list.
   */
  val OCCM = -1
  val AWS = -2
  /**
   * Stack parameter and output keys, which must match the names used by the probe templates that
   * ConfigClient returns.
   */
  val ALLOCATE_MEDIATOR_PUBLIC_IP = "AllocateMediatorPublicIP"
  val PROBE_IP = "ProbeIP"
  val NODE1_PROBE_MGMT_IP = "Node1ProbeMgmtIP"
  val NODE1_PROBE_CLUSTER_IP = "Node1ProbeClusterIP"
  val NODE2_PROBE_MGMT_IP = "Node2ProbeMgmtIP"
  val NODE2_PROBE_CLUSTER_IP = "Node2ProbeClusterIP"
  val MEDIATOR_PROBE_IP = "MediatorProbeIP"

  /**
   * A node probe must answer on 443 from Cloud Manager and a mediator probe on 3000. These checks
   * are sent with isMandatory set.
   */
  val MANDATORY_OCCM_TO_NODE = 443
  val MANDATORY_OCCM_TO_MEDIATOR = 3000
  val MANDATORY_NODE_TO_NODE = Seq(11104, 11105)
  val MANDATORY_NODE_TO_MEDIATOR = 3260
  /**
   * These ports are tried concurrently when looking for any open inbound port. The mediator list
   * is empty, so a mediator probe only counts as reachable through 3000.
   */
  val OPTIONAL_OCCM_TO_NODE = Seq(139, 161, 162, 445, 635, 749, 2049, 3260, 4045, 4046, 10000)
  val OPTIONAL_OCCM_TO_MEDIATOR = Seq()

  /**
   * Label sent with each probe request. Ports missing from the map get an empty string through
   * withDefaultValue.
   */
  val portRole = Map(
    443 -> "HTTPS",
    3000 -> "Mediator Management",
    11104 -> "Intercluster Management and Data",
    11105 -> "Intercluster Management and Data",
    3260 -> "iSCSI",
    139 -> "NetBIOS - CIFS",
    161 -> "SNMP",
    162 -> "SNMP TRAP",
    445 -> "MS SMB - CIFS",
    635 -> "NFS Mount",
    749 -> "Kerberos",
    2049 -> "NFS",
    4045 -> "NFS",
    4046 -> "NFS",
    10000 -> "NDMP"
  ).withDefaultValue("")

  /**
   * Example: Seq(443, 443, -2) gives actualPorts Seq(443) and prefix " port". The raw list has
   * more than one element, so the AWS part is ", and AWS service,", giving "No connectivity to
   * port 443, and AWS service, which is required for proper functioning". The filter removes an
   * OCCM marker, and it adds no text.
   */
  def errorMessage(ports: Seq[Int]): String = {
    val actualPorts = ports.distinct.filter(_ > 0)
    val aws = if (ports contains AWS) if (ports.size == 1) "AWS service" else ", and AWS service," else ""
    val prefix = actualPorts.length match {
      case 0 => ""
      case 1 => " port"
      case _ => " ports"
    }
    s"No connectivity to$prefix ${actualPorts.mkString(", ")}$aws which is required for proper functioning"
  }
}

/**
 * Mixes in the clients that supply awsClient and probeClient. Credentials are read from
 * requestContext on first use and are then kept for the instance's lifetime.
 */
class ConnectivityProbesOperations
  extends AwsClient with ConnectivityProbeClient with Persistence.DaoFactory {

  import ConnectivityProbesOperations._

  lazy val awsCredentials = requestContext.currentUser.awsCredentials
  lazy val configClient = new ConfigClient

  val awsStackOperations = new AwsStackOperations
  val instanceOperations = new AwsInstanceOperations
  val supportServicesConfig = new SupportServicesConfig(awsClient)
  val awsOperations = new AwsOperations

  /**
   * Example: "my_env" becomes "Connectivity-my-env-<id>". Underscores are replaced because
   * CloudFormation stack names allow only letters, digits and hyphens. The random id keeps
   * repeated runs for the same name from colliding.
   */
  protected def connectivityProbesStackName(workingEnvironmentName: String) = {
    s"Connectivity-${workingEnvironmentName.replace("_", "-")}-${RandomUtils.nextId()}"
  }

  /**
   * Creates the probe stack with a 10 minute limit, tags every instance it launched, waits for
   * those instances and returns the stack. The name is fixed before the chain so the failure
   * handler deletes the same stack whichever step failed. andThen runs that delete only as a side
   * effect, so the original failure stays the result.
   */
  protected def createAndTag(workingEnvironmentName: String,
                             region: String,
                             template: String,
                             stackParameters: Map[String, String],
                             userTags: Map[String, String]) = {
    val stackName = connectivityProbesStackName(workingEnvironmentName)
    (for {
      stack <- awsStackOperations.createStackWithEvents(awsCredentials, region, stackName, template, stackParameters, false, Some(10.minutes))()
      instanceIds = instanceOperations.stackInstances(stack).values.toSeq
      // User tags are appended after the WorkingEnvironment tag, so a user tag with that key
      // replaces it.
      _ <- awsClient.createTags(awsCredentials, region, CreateTagsRequest(instanceIds,
        Map("WorkingEnvironment" -> workingEnvironmentName) ++ userTags))
      _ = logger.info(s"stack ${stack.name} outputs: ${stack.outputs}")
      _ <- instanceOperations.monitorStackInstances(stack, awsCredentials, region)
    } yield stack) andThen {
      case Failure(_) => awsStackOperations.deleteStackWithEvents(awsCredentials, region, stackName)
    }
  }

  /**
   * Builds a single-node probe stack in the given subnet. Returns the stack id, the PROBE_IP
   * output and the subnet CIDR that checkSingleNodeConnectivity later needs.
   */
  def createConnectivityProbes(workingEnvironmentName: String,
                               vpcId: String,
                               region: String,
                               securityGroupIdO: Option[String],
                               subnetId: String,
                               userTags: Map[String, String]): Future[SingleProbeInfo] = {
    for {
      template <- configClient.awsConnectivityProbesTemplate(isHa = false)
      // A missing VPC is thrown inside map, so it surfaces as a failed future before any stack is
      // created.
      vpc <- awsClient.describeVpcById(awsCredentials, region, vpcId) map {
        _.getOrElse(throw new BadRequestException(s"VPC with id $vpcId does not exist."))
      }
      instanceType = if (vpc.tenancy == Tenancy.dedicated) "m3.medium" else "t2.nano"
      // If no security group is given, the parameter is sent as an empty string.
      stackParameters = Map("VpcId" -> vpcId,
        "CustomNetAppSecurityGroup" -> securityGroupIdO.getOrElse(""),
        "SubnetId" -> subnetId,
        "InstanceType" -> instanceType)
      stack <- createAndTag(workingEnvironmentName, region, template, stackParameters, userTags)
      subnet <- awsOperations.subnet(AwsCredentialsWithRegion(awsCredentials, region), subnetId)
    } yield SingleProbeInfo(stack.id, stack.outputs(PROBE_IP), subnet.cidrBlock)
  }

  /**
   * HA variant: one stack holds probes for two nodes and a mediator, each in its own subnet.
   * Returns the five probe IPs and three subnet CIDRs that checkHaConnectivity takes.
   */
  def createConnectivityProbesHa(request: CreateAwsHaWorkingEnvironmentRequest,
                                 securityGroupIdO: Option[String],
                                 userTags: Map[String, String]): Future[HaProbesInfo] = {
    // True when the mediator will need a proxy. With no proxy in the request, it follows whether a
    // default proxy URI is configured; otherwise it follows whether the supplied settings carry a
    // URL. Example: Some(settings) with url None gives false.
    def needToDefineProxy = request.haParams.mediatorProxy match {
      case None => ProxyServerSettings.uriWithUserInfo.isDefined // Default param was defined? need to define it on mediator too
      case Some(settings) => settings.url.isDefined // settings were provided, if proxy is not empty, then need to define it
    }
    for {
      template <- configClient.awsConnectivityProbesTemplate(isHa = true)
      vpc <- awsClient.describeVpcById(awsCredentials, request.region, request.vpcId) map {
        _.getOrElse(throw new BadRequestException(s"VPC with id ${request.vpcId} does not exist."))
      }
      instanceType = if (vpc.tenancy == Tenancy.dedicated) "m3.medium" else "t2.nano"
      stackParameters = Map(
        "VpcId" -> request.vpcId,
        "CustomExternalSecurityGroup" -> securityGroupIdO.getOrElse(""),
        "Node1Subnet" -> request.haParams.node1SubnetId,
        "Node2Subnet" -> request.haParams.node2SubnetId,
        "MediatorSubnet" -> request.haParams.mediatorSubnetId,
        "InstanceType" -> instanceType)
      // The parameter is the negation, so the template is asked for a mediator public IP only when
      // no proxy is needed.
      stack <- createAndTag(request.name, request.region, template, stackParameters ++ Map(
        ALLOCATE_MEDIATOR_PUBLIC_IP -> (!needToDefineProxy).toString
      ), userTags)
      // The subnets are read one after another, after the stack exists, only to get their CIDR
      // blocks.
      node1Subnet <- awsOperations.subnet(AwsCredentialsWithRegion(awsCredentials, request.region), request.haParams.node1SubnetId)
      node2Subnet <- awsOperations.subnet(AwsCredentialsWithRegion(awsCredentials, request.region), request.haParams.node2SubnetId)
      mediatorSubnet <- awsOperations.subnet(AwsCredentialsWithRegion(awsCredentials, request.region), request.haParams.mediatorSubnetId)
    } yield HaProbesInfo(stack.id,
      stack.outputs(NODE1_PROBE_MGMT_IP), stack.outputs(NODE1_PROBE_CLUSTER_IP),
      stack.outputs(NODE2_PROBE_MGMT_IP), stack.outputs(NODE2_PROBE_CLUSTER_IP),
      stack.outputs(MEDIATOR_PROBE_IP),
      node1Subnet.cidrBlock, node2Subnet.cidrBlock, mediatorSubnet.cidrBlock)
  }

  /**
   * Asks the probe service to reach the probe at probeIp on port from Cloud Manager. The port has
   * its own parameter list so callers can partially apply the rest and traverse over ports.
   * cidrMap must hold probeType; that lookup runs while the request is built, outside the
   * recovered future, so a missing key throws instead of giving an invalid result.
   */
  protected def checkProbePort(probeIp: String, probeType: ProbeType, isMandatory: Boolean = false)
                              (port: Int)
                              (implicit cidrMap: Map[ProbeType.ProbeType, String]): Future[PortValidation] = {
    logger.debug(s"Checking connectivity between Cloud manager and probe in ip $probeIp on port $port")

    toFutureValidation(probeClient.testOccmToProbe(
      TestOccmToProbeRequest(ProbeConnectionInfo(probeIp, port, probeType, cidrMap(probeType)), portRole(port), isMandatory)),
      port
    )
  }

  /**
   * Checks every optional port at once and returns the first one, in list order, that answered.
   * Example: if 139 fails and 161 and 445 succeed, the result is Some(161). For a mediator the
   * list is empty, so the result is None.
   */
  protected def checkOptionalOccmToProbe(probeIp: String, probeType: ProbeType)
                                        (implicit cidrMap: Map[ProbeType.ProbeType, String]): Future[Option[Int]] = {
    val checkPort = checkProbePort(probeIp, probeType) _
    val ports = if (probeType == ProbeType.Mediator) OPTIONAL_OCCM_TO_MEDIATOR else OPTIONAL_OCCM_TO_NODE

    logger.info(s"Checking connectivity between Cloud manager and probe in ip $probeIp on optional ports $ports")

    Future.traverse(ports)(checkPort)
      .map(_.find(_.isValid).flatMap(_.toOption))
  }

  /**
    * @return a tuple, first element contains validation result for the mandatory port, second element
    *         contains an open port, if such exists.
    */
  protected def checkOccmToProbe(probeIp: String, probeType: ProbeType)
                                (implicit cidrMap: Map[ProbeType.ProbeType, String]): Future[(PortValidation, Option[Int])] = {
    val port = if (probeType == ProbeType.Mediator) MANDATORY_OCCM_TO_MEDIATOR else MANDATORY_OCCM_TO_NODE

    // Both futures are created before the for, so the mandatory and optional checks run
    // concurrently. The optional scan runs even when the mandatory port answers.
    val mandatoryF = checkProbePort(probeIp, probeType, isMandatory = true)(port)
    val optionalF = checkOptionalOccmToProbe(probeIp, probeType)

    // The returned open port prefers the mandatory one. Example for a node: if 443 fails and 445
    // answers, the result is (Invalid(NonEmptyList(443)), Some(445)).
    for {
      mandatoryPortValidation <- mandatoryF
      optional <- optionalF
    } yield (mandatoryPortValidation, mandatoryPortValidation.toOption.orElse(optional))
  }

  /**
   * Asks the probe, reached through port, to connect back to the Cloud Manager private IP and HTTP
   * port. A failure is recorded as OCCM rather than as a port number.
   */
  protected def checkProbeToOccm(probeIp: String, port: Int, probeType: ProbeType)
                                (implicit cidrMap: Map[ProbeType, String]): Future[PortValidation] = {
    logger.info(s"Checking connectivity between $probeType probe in ip $probeIp and Cloud manager in " +
      s"ip ${OCCMProperties.occmPrivateIp} on port ${OCCMProperties.httpPort}")

    toFutureValidation(probeClient.testProbeToOccm(
      TestProbeToOccmRequest(
        ProbeConnectionInfo(probeIp, port, probeType, cidrMap(probeType)),
        OccmConnectionInfo(OCCMProperties.occmPrivateIp, OCCMProperties.httpPort))),
      OCCM
    )
  }

  /**
   * Asks the mediator probe to reach AWS through the request's proxy settings when given, or
   * through the default proxy otherwise. A failure is recorded as AWS.
   */
  protected def checkMediatorToAws(probeIp: String, port: Int, mediatorProxySettings: Option[MediatorProxy])
                                  (implicit cidrMap: Map[ProbeType, String]): Future[PortValidation] = {
    def proxySettings = mediatorProxySettings.fold(ProxyServerSettings.defaultProxy) {
      settings => {
        ProxySettings(settings.url.map(new URI(_)), settings.userName, settings.password)
      }
    }
    // Region choice: GovCloud when running there, otherwise the configured IC region, otherwise
    // the SDK default region. The GovCloud check is awaited before the IC check.
    val validation = for {
      inGovCloud <- supportServicesConfig.runningInGovCloud
      inIcCloud <- supportServicesConfig.runningInIcCloud
      region = if (inGovCloud) Regions.GovCloud.getName
      else if (inIcCloud) OCCMProperties.icRegionName
      else Regions.DEFAULT_REGION.getName
      _ = logger.info(s"Checking connectivity between probe in ip $probeIp and AWS on region $region")
      _ <- probeClient.testProbeToAws(TestProbeToAwsRequest(
        ProbeConnectionInfo(probeIp, port, ProbeType.Mediator, cidrMap(ProbeType.Mediator)),
        AwsConnectionInfo(region),
        proxySettings))
    } yield Success
    // Only whether the chain succeeds matters, because toFutureValidation discards the value.
    toFutureValidation(validation, AWS)
  }

  /**
   * Tags a call's outcome with port. Success gives Valid(port), and a non-fatal failure is logged
   * and gives Invalid of that port alone. Fatal errors are not recovered, so the future stays
   * failed.
   */
  private def toFutureValidation(f: Future[String], port: Int): Future[PortValidation] = {
    f.map(_ => port.valid).recover {
      case NonFatal(e) => logger.warn(e.getMessage); port.invalidNel[Int]
    }
  }

  /**
    * @return validation for connectivity to mandatory ports on the second node
    */
  protected def checkNodeToNode(srcNodeProbeIp: String,
                                srcNodePort: Int,
                                srcProbeType: ProbeType,
                                destNodeProbeIp: String,
                                destProbeType: ProbeType)
                               (implicit cidrMap: Map[ProbeType, String]): Future[ValidatedNel[Int, Int]] = {
    logger.info(s"Checking connectivity between probe in ip $srcNodeProbeIp and probe in ip $destNodeProbeIp")

    // Tests both cluster ports concurrently, from the source probe (reached on srcNodePort) to the
    // destination probe. If both fail, the result is Invalid(NonEmptyList(11104, 11105)). If both
    // pass, it is Valid(22209), a sum whose value carries no meaning.
    Future.traverse(MANDATORY_NODE_TO_NODE) {
      destPort: Int =>
        toFutureValidation(probeClient.testProbeToProbe(TestProbeToProbeRequest(
          ProbeConnectionInfo(srcNodeProbeIp, srcNodePort, srcProbeType, cidrMap(srcProbeType)),
          ProbeConnectionInfo(destNodeProbeIp, destPort, destProbeType, cidrMap(destProbeType)),
          portRole(destPort),
          true)),
          destPort
        )
    }.map(_.reduce(_ combine _))
  }

  /**
   * Tests whether the node probe reaches the mediator probe on the iSCSI port 3260. A failure is
   * reported as 3260.
   */
  protected def checkNodeToMediator(nodeProbeIp: String,
                                    nodePort: Int,
                                    srcProbeType: ProbeType,
                                    mediatorProbeIp: String)
                                   (implicit cidrMap: Map[ProbeType, String]): Future[ValidatedNel[Int, Int]] = {
    logger.info(s"Checking connectivity between probe in ip $nodeProbeIp and mediator probe in ip $mediatorProbeIp")

    toFutureValidation(probeClient.testProbeToProbe(TestProbeToProbeRequest(
      ProbeConnectionInfo(nodeProbeIp, nodePort, srcProbeType, cidrMap(srcProbeType)),
      ProbeConnectionInfo(mediatorProbeIp, MANDATORY_NODE_TO_MEDIATOR, ProbeType.Mediator, cidrMap(ProbeType.Mediator)),
      portRole(MANDATORY_NODE_TO_MEDIATOR),
      true)),
      MANDATORY_NODE_TO_MEDIATOR
    )
  }

  /**
   * Checks Cloud Manager to mediator on 3000. Because the optional mediator list is empty, portO
   * is set only when 3000 answers, and only then do the mediator-to-Cloud-Manager and
   * mediator-to-AWS steps run. The result combines the port 3000 validation with the AWS
   * validation, or with Valid(0) when that step is skipped.
   */
  protected def checkMediatorConnectivity(probeIp: String, mediatorProxySettings: Option[MediatorProxy] = None)
                                         (implicit cidrMap: Map[ProbeType, String]): Future[ValidatedNel[Int, Int]] = {
    for {
      _ <- Future.tryInFuture(logger.info(s"Checking mediator connectivity for probe in ip $probeIp"))
      (occmToMediatorValidation, portO) <- checkOccmToProbe(probeIp, ProbeType.Mediator)
      _ <- portO.map(checkProbeToOccm(probeIp, _, ProbeType.Mediator)(cidrMap))
        .getOrElse {
          logger.warn("No open inbound port found, skipping mediator -> Cloud Manager check")
          dummySuccessF
        }
      mediatorToAwsValidation <- portO.map(checkMediatorToAws(probeIp, _, mediatorProxySettings))
        .getOrElse {
          logger.warn("No open inbound port found, skipping mediator -> AWS check")
          dummySuccessF
        }
    } yield occmToMediatorValidation combine mediatorToAwsValidation
  }

  /**
   * Runs the same reachability steps as the mediator check, without the AWS test. Returns the
   * mandatory validation together with the open port, so that HA checks can reach this probe again
   * for the cross-node tests.
   */
  def checkNodeConnectivity(probeIp: String, probeType: ProbeType)(implicit cidrMap: Map[ProbeType, String]) = {
    for {
      _ <- Future.tryInFuture(logger.info(s"Checking node connectivity for $probeType probe in ip $probeIp"))
      (occmToNodeValidation, portO) <- checkOccmToProbe(probeIp, probeType)
      _ <- portO.map(checkProbeToOccm(probeIp, _, probeType))
        .getOrElse {
          logger.warn(s"No open inbound port found, skipping $probeType -> Cloud Manager check")
          dummySuccessF
        }
    } yield (occmToNodeValidation, portO)
  }

  /**
   * Runs node-to-node first and node-to-mediator only after it finishes, then merges their failed
   * ports.
   */
  protected def checkNodeToNodeAndMediator(srcProbeIp: String,
                                           srcProbePort: Int,
                                           srcProbeType: ProbeType,
                                           destProbeIp: String,
                                           destProbeType: ProbeType,
                                           mediatorProbeIp: String)
                                          (implicit cidrMap: Map[ProbeType, String]) = {
    checkNodeToNode(srcProbeIp, srcProbePort, srcProbeType,
      destProbeIp, destProbeType) flatMap {
      nodeToNodeValidation =>
        checkNodeToMediator(srcProbeIp, srcProbePort, srcProbeType, mediatorProbeIp) map {
          nodeToMediatorValidation =>
            nodeToNodeValidation combine nodeToMediatorValidation
        }
    }
  }

  /**
   * Only SingleNode is in cidrMap, so only that probe type can be checked here. The open port
   * found is dropped, and only the port 443 validation is returned.
   */
  def checkSingleNodeConnectivity(probeIp: String, subnetCidr: String): Future[PortValidation] = {
    implicit val cidrMap = Map(
      ProbeType.SingleNode -> subnetCidr
    )
    checkNodeConnectivity(probeIp, ProbeType.SingleNode).map { case (mandatoryValid, _) => mandatoryValid }
  }

  def checkHaConnectivity(node1ProbeMgmtIp: String, node1ProbeClusterIp: String, node1SubnetCidr: String,
                          node2ProbeMgmtIp: String, node2ProbeClusterIp: String, node2SubnetCidr: String,
                          mediatorProbeIp: String, mediatorSubnetCidr: String,
                          request: CreateAwsHaWorkingEnvironmentRequest): Future[ValidatedNel[Int, Int]] = {
    // Every probe call below looks up Node1, Node2 or Mediator in this map.
    implicit val cidrMap = Map(
      ProbeType.Node1 -> node1SubnetCidr,
      ProbeType.Node2 -> node2SubnetCidr,
      ProbeType.Mediator -> mediatorSubnetCidr
    )
    // Steps run in order. First each probe's own reachability is checked. Then each node probe,
    // reached on its open port, tests the other node's cluster IP and the mediator. A node with no
    // open port skips its cross checks and contributes Valid(0).
    for {
      (node1Validation, node1PortO) <- checkNodeConnectivity(node1ProbeMgmtIp, ProbeType.Node1)
      (node2Validation, node2PortO) <- checkNodeConnectivity(node2ProbeMgmtIp, ProbeType.Node2)
      mediatorValidation <- checkMediatorConnectivity(mediatorProbeIp, request.haParams.mediatorProxy)
      node1ToNode2AndMediatorValidation <- node1PortO.fold {
        logger.warn("No open inbound port found for node 1, skipping node 1 -> node 2 and node 1 -> mediator checks")
        dummySuccessF
      } { node1Port =>
        checkNodeToNodeAndMediator(node1ProbeMgmtIp, node1Port, ProbeType.Node1,
          node2ProbeClusterIp, ProbeType.Node2, mediatorProbeIp)
      }
      // Failures from all five steps accumulate in order. Example: node 1 fails 443 and node 2
      // fails 3260 to the mediator, giving Invalid(NonEmptyList(443, 3260)). A port can appear
      // twice, and errorMessage removes the repeat with distinct.
      node2ToNode1AndMediatorValidation <- node2PortO.fold {
        logger.warn("No open inbound port found for node 2, skipping node 2 -> node 1 and node 2 -> mediator checks")
        dummySuccessF
      } { node2Port =>
        checkNodeToNodeAndMediator(node2ProbeMgmtIp, node2Port, ProbeType.Node2,
          node1ProbeClusterIp, ProbeType.Node1, mediatorProbeIp)
      }
    } yield Seq(node1Validation, node2Validation, mediatorValidation, node1ToNode2AndMediatorValidation,
      node2ToNode1AndMediatorValidation).reduce(_ combine _)
  }
}
