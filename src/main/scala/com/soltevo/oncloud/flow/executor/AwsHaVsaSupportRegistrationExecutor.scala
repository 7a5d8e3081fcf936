/*
 * Builds support-registration data and checks registration status for a two-node AWS HA working
 * environment. Registration reads the CloudFormation stack, the account id and ONTAP system info,
 * then makes one request per node, matching nodes by the name that node operations resolve from
 * each index. Status checking lists the stack's instances, gets one optional serial per node and
 * asks IPA about each serial. Both paths return Futures, and any thrown lookup error becomes a
 * failed Future.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions
import com.soltevo.oncloud.simplicator.client.aws.Messages.{Instance, Stack}
import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol.IpaStatusResponse
import com.soltevo.oncloud.simplicator.client.ipa.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.Messages
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.zapi.ZapiClient
import com.soltevo.oncloud.workingenvironment.execution.vsa.NodeOperations
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import org.joda.time.DateTime
import com.soltevo.oncloud.ipa.IpaOperations.ipaDateFormat
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.{WorkingEnvironmentStatus, ON}

import scala.concurrent.Future

/**
 * Extends the single-node executor and overrides only the two methods that must handle both HA
 * nodes.
 */
class AwsHaVsaSupportRegistrationExecutor(vsaWorkingEnvironment: VsaWorkingEnvironment)
  extends AwsVsaSupportRegistrationExecutor(vsaWorkingEnvironment) with AwsClient with ZapiClient with Persistence.DaoFactory {

  import AwsExtensions._

  lazy val nodeOperations = new NodeOperations
  val describeVsaFlow = VsaFlowFactory.vsaDescriber(vsaWorkingEnvironment)

  /**
   * Fails as a whole if the stack is missing, any lookup fails or either node cannot be resolved.
   */
  override def registrationInformation(): Future[Seq[RegistrationRequest]] = {
    val region = vsaWorkingEnvironment.region

    // The node index ties three lookups together: index 2 resolves the node name, reads stack
    // output "Node2InstanceID", and picks the system info whose nodeName matches that name.
    def buildRegistrationRequest(nodeIndex: Int)(stack: Stack, systemInfos: Seq[Messages.SystemInfo], accountId: String): Future[RegistrationRequest] = {
      for {
        nodeName <- nodeOperations.haNodeNameByNodeIndex(
          index = nodeIndex,
          vsaWorkingEnvironment.zapiCredentials,
          vsaWorkingEnvironment.awsCredentials,
          region,
          stackId = stack.id)
        // A missing output throws inside the Future's map, so the result is a failed Future rather
        // than an escaped exception.
        nodeInstanceID = stack.outputs.getOrElse(s"Node${nodeIndex}InstanceID",
          throw new RuntimeException(s"Output parameter 'Node${nodeIndex}InstanceID' not found in stack of working environment ${vsaWorkingEnvironment.name}"))
        infoNode = systemInfos.find(_.nodeName == nodeName).getOrElse(throw new RuntimeException(
          s"Serial number of node $nodeIndex not found in working environment ${vsaWorkingEnvironment.name}"))
      } yield RegistrationRequest(
        nssUserID = vsaWorkingEnvironment.tenant.nssUsername,
        awsAccountID = accountId,
        awsVSAEC2InstanceID = nodeInstanceID,
        vsaSerialNumber = infoNode.serialNumber,
        vsaStartDate = new DateTime(stack.creationTime).toString(ipaDateFormat))
    }
    for {
      stack <- awsClient.describeCloudFormationStack(vsaWorkingEnvironment.awsCredentials, region, vsaWorkingEnvironment.stackId).
        map(_.getOrElse(throw new ResourceNotFoundException(s"Unable to retrieve Stack for ${vsaWorkingEnvironment.publicId}, please check that your AWS credentials match the ONTAP Cloud credentials")))
      // The account id comes from the creator user's AWS credentials, not the working
      // environment's.
      accountId <- awsClient.describeAccountId(vsaWorkingEnvironment.creatorUser.awsCredentials)
      systemInfos <- zapiClient.describeSystemInfo(vsaWorkingEnvironment.zapiCredentials)
      // Indices 1 and 2 are fixed, and the results keep that order.
      registrationRequests <- Future.traverse(1 to 2) {
        nodeIndex => buildRegistrationRequest(nodeIndex)(stack, systemInfos, accountId)
      }
    } yield registrationRequests.toSeq
  }

  override def statusesAndSerials(weStatus: WorkingEnvironmentStatus): Future[Seq[(IpaStatusResponse, String)]] = {

    // A running system is asked for its serials; otherwise they are read from the instance tags
    def ontapSerialNumbers(instances: Seq[Instance]): Future[Seq[Option[String]]] = {
      weStatus match {
        // Gives one entry per system-info record, each wrapped in Some.
        case ON => zapiClient.describeSystemInfo(vsaWorkingEnvironment.zapiCredentials).map(_.map(info => Some(info.serialNumber)))
        // An instance without the serial tag gives None.
        case _ => Future.successful(instances.map(i => i.tags.get(AwsExtensions.CLOUD_ONTAP_SERIAL_NUMBER_TAG)))
      }
    }

    def statusAndSerial(serialNumber: Option[String]): Future[(IpaStatusResponse, String)] = {
      // None gives (not-registered, ""); a failed credentials or IPA call gives not-available but
      // keeps the serial.
      serialNumber.fold(Future.successful(IpaStatusResponse(`not-registered`)))(serial =>
        ipaCredentials.flatMap(ipaClient.registrationStatus(_, serial)))
        .recover { case _ => IpaStatusResponse(`not-available`) }
        .map((_, serialNumber.getOrElse("")))
    }

    for {
      instances <- awsClient.instancesByStackId(vsaWorkingEnvironment.awsCredentials, vsaWorkingEnvironment.region, vsaWorkingEnvironment.stackId)
      serialNumbers <- ontapSerialNumbers(instances)
      // Keeps the order of serialNumbers.
      statusesAndSerials <- Future.traverse(serialNumbers)(statusAndSerial)

    } yield statusesAndSerials
  }
}
