/*
 * Checks an AWS HA working-environment creation request before anything is provisioned, one
 * concern per override of the parent validator: subnets, free IPs, failover mode, key pairs,
 * platform serial numbers and licenses, and name clashes with existing resources. Each check
 * returns a Future that fails with BadRequestException on a violation. Checks that depend on
 * earlier results are chained with flatMap, so the first failure stops the rest. AWS lookups go
 * through awsClient with the current user's credentials and the request region.
 */
package com.soltevo.oncloud.flow.executor.awsha

import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.common.exception._
import com.soltevo.oncloud.flow.executor.AwsCreateVsaValidatorExecutor
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.modules.operations.aws.AwsModule
import com.soltevo.oncloud.rest.ha.CreateAwsHaWorkingEnvironmentRequest
import com.soltevo.oncloud.rest.validation.Validatable.pimpMyValidatable
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.aws.Messages.{AwsCredentials, Stack}
import com.soltevo.oncloud.workingenvironment.execution.vsa.{MediatorOperations, SecurityGroupOperations}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironmentType.{AWSHA, VsaWorkingEnvironmentType}

import scala.concurrent.Future

class AwsHaCreateVsaValidatorExecutor(request: CreateAwsHaWorkingEnvironmentRequest)
  extends AwsCreateVsaValidatorExecutor(request) with AwsClient {
  override val weType: VsaWorkingEnvironmentType = AWSHA
  def awsCredentials(): AwsCredentials = currentUser.awsCredentials

  override def validateVpcAndSubnet(): Future[String] = {
    // All three HA subnets (both nodes and the mediator) are passed together, so each is checked
    // against the same VPC.
    validateVpcAndSubnets(request.vpcId, Seq(
      request.haParams.node1SubnetId,
      request.haParams.node2SubnetId,
      request.haParams.mediatorSubnetId
    ))
  }

  import AwsHaCreateVsaValidatorExecutor._

  override def validateEnoughAvailableIpsExist(): Future[String] = {
    val requiredIPsPerSubnet: List[(String, Int)] = List(
      (request.haParams.node1SubnetId, REQUIRED_IPS_FOR_NODE_SUBNET),
      (request.haParams.node2SubnetId, REQUIRED_IPS_FOR_NODE_SUBNET),
      (request.haParams.mediatorSubnetId, REQUIRED_IPS_FOR_MEDIATOR_SUBNET)
    )

    // Grouping by subnet id adds up the needs of roles that share a subnet. For example, node1 and
    // mediator on one subnet give 8 + 1 = 9 for it, and all three on one subnet give 8 + 8 + 1 =
    // 17, checked once.
    val totalRequiredIpsPerSubnet = requiredIPsPerSubnet.groupBy(_._1).mapValues {
      _.map(_._2).sum
    }

    // The per-subnet checks run concurrently, and any failing one fails the whole result. The
    // individual results are discarded in favour of Success().
    Future.traverse(totalRequiredIpsPerSubnet) { case (subnet, requiredIps) =>
      verifyEnoughAvailableIpsExist(awsCredentials, request.region, subnet, requiredIps)
    }.map(_ => Success())
  }

  /**
   * Built once at construction from the request and credentials, then reused by
   * validateFailoverMode.
   */
  val ipValidator: AwsHaFloatingIpValidator = new AwsHaFloatingIpValidator(
    awsCredentials, AwsHaFloatingIpValidationData(request))

  /**
   * Floating-IP validation runs only when the request selects floating-IP failover mode; otherwise
   * this check passes at once.
   */
  override def validateFailoverMode() = {
    if (request.haParams.failoverModeFloatingIp) ipValidator.validate()
    else FSuccess()
  }

  /**
   * Runs in order: in IC cloud a cluster key pair is mandatory; a given cluster key pair must
   * exist in the region; the mediator key pair is then always looked up and must exist.
   */
  override def validateKeyPairExists(): Future[String] = {
    runningInIcCloud.flatMap(
      inIcCloud =>
        (if (inIcCloud && request.clusterKeyPairName.isEmpty)
          Future.failed(new BadRequestException("Providing a key par is required in IC cloud"))
        else FSuccess())
          .flatMap { _ =>
            (if (request.clusterKeyPairName.isDefined) {
              // Throwing inside map turns the Future into a failed one carrying the
              // BadRequestException.
              awsClient.describeKeyPairs(awsCredentials, request.region).map(
                _.find(_.name == request.clusterKeyPairName.get).map(_ => Success())
                  .getOrElse(throw new BadRequestException(
                    s"KeyPair ${request.clusterKeyPairName.get} does not exist"))
              )
            }
            else FSuccess()).flatMap { _ =>
              awsClient.describeKeyPairs(awsCredentials, request.region).map(
                _.find(_.name == request.haParams.mediatorKeyPairName).map(_ => Success())
                  .getOrElse(throw new BadRequestException(
                    s"KeyPair ${request.haParams.mediatorKeyPairName} does not exist"))
              ).map(_ => Success())
            }
          }
    )
  }

  def platformSerialNumbersFoundInStack(serialNumber1: String, serialNumber2: String,
                                        stack: Stack) = {
    // Both serials are checked against the same stack, and the first match throws.
    Seq(serialNumber1, serialNumber2).foreach {
      platformSerialNumberFoundInStack(_, stack)
    }
  }

  /**
   * Rejects a serial that matches either node's serial-number parameter of the stack. When called
   * inside a Future's map, the throw fails that Future.
   */
  def platformSerialNumberFoundInStack(platformSerialNumber: String, stack: Stack) = {
    if (stack.parameters.getOrElse("Node1PlatformSerialNumber", "") == platformSerialNumber ||
      stack.parameters.getOrElse("Node2PlatformSerialNumber", "") == platformSerialNumber) {
      throw new BadRequestException(
        s"Platform serial number $platformSerialNumber is already used by ONTAP Cloud ${stack.name}")
    }
  }

  override def validatePlatformLicenseNotInUse(): Future[String] = {
    // Fails if either serial number is already used by an existing stack
    def validateSerialNumber(serialNumber1: String, serialNumber2: String) = {
      // Azure environments are skipped, so only the remaining environments' stacks are searched
      // for clashing serial numbers.
      val vsaWorkingEnvironments = makeVsaWorkingEnvironmentDao.getAll.filterNot(_.isAzure)
      val stacksFuture = occmStacks(vsaWorkingEnvironments)
      stacksFuture
        .map(_.foreach(platformSerialNumbersFoundInStack(serialNumber1, serialNumber2, _)))
        .map(_ => Success())
    }

    // Only BYOL licenses carry serial numbers to check. The get calls require both serials to be
    // set for BYOL, which is the rule validatePlatformLicenseExistsIfRequired enforces.
    isByolLicense(request.vsaMetadata.licenseType).flatMap(
      isByol =>
        (if (isByol) {
          validateSerialNumber(request.haParams.platformSerialNumberNode1.get,
            request.haParams.platformSerialNumberNode2.get)
        }
        else FSuccess())
          .map(_ => Success())
    )
  }

  override def validatePlatformLicenseRequired(): Future[String] = {
    // Non-BYOL licenses must come with no serial numbers. For example, a non-BYOL request with
    // only a node1 serial flattens to one element, so it fails.
    isByolLicense(request.vsaMetadata.licenseType).flatMap(
      isByol =>
        (if (isByol || Seq(
          request.haParams.platformSerialNumberNode1, request.haParams.platformSerialNumberNode2
        ).flatten.isEmpty
        ) {
          FSuccess()
        }
        else {
          Future.failed(new BadRequestException(
            s"License ${request.vsaMetadata.licenseType} doesn't require platform serial numbers"))
        }).map(_ => Success())
    )
  }

  override def validatePlatformLicenseExistsIfRequired(): Future[String] = {
    isByolLicense(request.vsaMetadata.licenseType).flatMap {
      isByol => {
        (if (isByol) {
          (request.haParams.platformSerialNumberNode1, request.haParams.platformSerialNumberNode2) match {
            case (Some(serialNumber1), Some(serialNumber2)) =>
              // Only the first tuple element is compared, so two entries with the same first
              // element are rejected even if their other parts differ.
              if (serialNumber1._1 == serialNumber2._1) {
                Future.failed(new BadRequestException(
                  "Platform serial numbers should be different"))
              }
              else {
                FSuccess()
              }
            // Exactly one serial present is an error distinct from none present.
            case (Some(_), None) | (None, Some(_)) =>
              Future.failed(new BadRequestException(
                "Two platform serial numbers are expected. Only one was found"))
            case (None, None) =>
              Future.failed(
                new BadRequestException(
                  s"Platform serial numbers for both nodes are required " +
                    s"for license ${request.vsaMetadata.licenseType}"))
          }
        }
        else {
          FSuccess()
        }).flatMap { _ => {
          // The IC cloud check is applied on top of the serial check: BYOL there also needs a
          // provided license for each node.
          runningInIcCloud.flatMap(inIcCloud => {
            (if (isByol && inIcCloud) {
              (request.haParams.providedLicenseNode1, request.haParams.providedLicenseNode2) match {
                case (Some(_), Some(_)) => FSuccess()
                case (Some(_), None) | (None, Some(_)) =>
                  Future.failed(new BadRequestException(
                    "Two licenses are required. Only one was found"))
                case (None, None) =>
                  Future.failed(
                    new BadRequestException(
                      s"Licenses for both nodes are required " +
                        s"for license ${request.vsaMetadata.licenseType}"))
              }
            }
            else
              FSuccess()).flatMap { _ => {
              (if (isByol) {
                // Each node's provided license is matched against that node's own serial, taking
                // the first tuple element. A node without a provided license skips its check.
                val serial1O = request.haParams.platformSerialNumberNode1.map(_._1)
                val serial2O = request.haParams.platformSerialNumberNode2.map(_._1)
                // The cast gives both branches of fold the same Future[String] type.
                request.haParams.providedLicenseNode1.fold(FSuccess().asInstanceOf[Future[String]])(
                  validateProvidedLicenseSerial(_, serial1O))
                  .flatMap { _ =>
                    request.haParams.providedLicenseNode2.fold(FSuccess().asInstanceOf[Future[String]])(
                      validateProvidedLicenseSerial(_, serial2O)).map(_ => Success())
                  }
              }
              else {
                FSuccess()
              }).map(_ => Success())
            }
            }
          })
        }
        }
      }
    }
  }

  /**
   * Checks run in order: internal security group, mediator stack, then VSA stack. All names derive
   * from the working environment name, and the first one found stops the chain.
   */
  override def validateProviderResourcesDoNotExist(): Future[String] = {
    verifySecurityGroupDoesNotExist(SecurityGroupOperations.internalSecurityGroupName(
      workingEnvironment.name)
    ).flatMap(_ =>
      verifyStackDoesNotExist(MediatorOperations.mediatorName(workingEnvironment.name))
        .flatMap(_ => verifyStackDoesNotExist(AwsModule.vsaStackName(workingEnvironment.name))
          .map(_ => Success()))
    )
  }

  protected def verifySecurityGroupDoesNotExist(name: String): Future[String] = {
    // Fails if any security group in the region has exactly this name.
    awsClient.describeSecurityGroups(currentUser.awsCredentials, request.region)
      .map(_.find(_.name == name))
      .map(
        _.fold(Success())(_ => throw new BadRequestException(
          s"Security Group $name already exists."
        ))
      )
  }
}

object AwsHaCreateVsaValidatorExecutor {
  /**
   * Needed per node subnet; the mediator subnet needs one. Counts are summed when subnets are
   * shared.
   */
  val REQUIRED_IPS_FOR_NODE_SUBNET = 8
  val REQUIRED_IPS_FOR_MEDIATOR_SUBNET = 1
}
