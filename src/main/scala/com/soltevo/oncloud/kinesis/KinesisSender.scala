/*
 * Sends a JSON record describing a piece of data, together with caller details, to a Kinesis
 * stream through the AWS actor client. send first decides asynchronously whether sending is
 * allowed. If it is, send obtains Cognito credentials, builds the record and sends it in the
 * shared region. If not, it resolves to FSuccess without contacting AWS. The config DAO supplies
 * both the enable flag and the record identifier fields.
 */
package com.soltevo.oncloud.kinesis

import com.soltevo.oncloud.asup.AwsEnvironmentCollector.{SnapshotReport, EbsVolumeReport, InstanceReport}
import com.soltevo.oncloud.asup.WorkingEnvironmentReportActor.OccmKinesisReport
import com.soltevo.oncloud.audit.AuditGroup
import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.utils.SupportServicesConfig
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.modules.operations.aws.AwsActorClient
import com.soltevo.oncloud.modules.operations.aws.credentials.AwsCognitoProvider
import com.soltevo.oncloud.rest.JacksonContextResolver
import com.soltevo.oncloud.server.OccmServer
import com.soltevo.oncloud.simplicator.SimplicatorSettings
import com.soltevo.oncloud.simplicator.client.aws.Messages.KinesisRecordRequest
import com.soltevo.oncloud.simplicator.common.OCCMProperties

import scala.concurrent.{ExecutionContext, Future}

object KinesisSender {
  /**
   * Actions named here are sent even while ASUP is disabled, matched by exact action name.
   */
  val ignoreAsupEnabledFlagActions = Seq("Save Asup Configuration")
  /**
   * Mutable and shared by all instances; each send reads it, so a change affects every later send.
   */
  var kinesisRegion = "us-east-1"

}

class KinesisSender extends Persistence.DaoFactory with AwsActorClient {
  implicit val ec: ExecutionContext = OccmServer.ec

  val configDao: ConfigDao = makeConfigDao

  val awsCognitoProvider = new AwsCognitoProvider

  val json = new JacksonContextResolver
  val supportServicesConfig = new SupportServicesConfig(awsClient)

  /**
   * Resolves false in GovCloud whatever the flags are. Otherwise it is true when ASUP is enabled
   * or the action is exempt, so "Save Asup Configuration" is still sent with ASUP off.
   */
  private def shouldSend(requestContext: RequestContext): Future[Boolean] = {
    supportServicesConfig.runningInGovCloud.map(inGovCloud =>
      !inGovCloud && (configDao.isAsupEnabled() || KinesisSender.ignoreAsupEnabledFlagActions.contains(requestContext.actionName))
    )
  }

  protected def recordIdentifier: RecordIdentifier = {
    RecordIdentifier(System.currentTimeMillis(), configDao.company(), configDao.site(), OCCMProperties.hostName, configDao.systemId())
  }

  private def generateRecord(requestContext: RequestContext, data: Any): KinesisRecordRequest = {
    // The type name becomes the JSON key holding data; an unmatched String yields the key
    // "unknown-String".
    val typeIdentifer = data match {
      case _: AuditGroup => "auditGroup"
      case  _: OccmKinesisReport => "workingEnvironmentReport"
      case _: InstanceReport.InstanceReport => "instanceReport"
      case _: SnapshotReport.SnapshotReport => "snapshotReport"
      case _: EbsVolumeReport.EbsVolumeReport => "ebsVolumeReport"
      case _ => s"unknown-${data.getClass.getSimpleName}"
    }
    val stream = "occm_" + SimplicatorSettings.envMode.toString
    // A missing referrer becomes an empty string, and a missing user leaves userPublicId as an
    // empty Option.
    val dataMap = Map("identifier" -> recordIdentifier, typeIdentifer -> data, "referrer" -> requestContext.referrer.getOrElse(""),
      "callerInfo" -> Map(
        "name" -> requestContext.callerInfo.name,
        "userPublicId" -> requestContext.callerInfo.user.map(_.publicId)
      ))
    KinesisRecordRequest(stream, json.toJson(dataMap))
  }

  def send(requestContext: RequestContext, data: Any): Future[String] = {
    shouldSend(requestContext) flatMap {
      case true =>
        // Credentials are requested only after sending is allowed.
        awsCognitoProvider.createCredentials flatMap { credentials =>
          // The send reply is discarded; a failed send fails the returned future.
          awsClient.sendRecord(credentials, KinesisSender.kinesisRegion, generateRecord(requestContext, data)) map (_ => Success)
        }
      case _ => FSuccess
    }
  }
}
