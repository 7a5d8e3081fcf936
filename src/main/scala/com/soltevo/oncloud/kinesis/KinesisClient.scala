/*
 * Sends a report or audit record to the service registered as "kinesis", but only when the
 * environment and settings allow it. sendRecord first asks shouldSend, which combines the GovCloud
 * and IC-cloud checks with the ASUP_ENABLED setting and the action names in the companion object.
 * If sending is allowed, it reads the company, site and system id settings into a
 * RecordIdentifier. It then wraps the payload with generateRecord into a KinesisRecordRequest
 * whose data is Jackson JSON, and posts it to the "send-record" path.
 */
package com.soltevo.oncloud.kinesis

import com.soltevo.oncloud.asup.AwsEnvironmentCollector.InstanceReport.InstanceReport
import com.soltevo.oncloud.asup.AwsEnvironmentCollector.EbsVolumeReport.EbsVolumeReport
import com.soltevo.oncloud.asup.AwsEnvironmentCollector.SnapshotReport.SnapshotReport
import com.soltevo.oncloud.asup.WorkingEnvironmentReportActor.OccmKinesisReport
import com.soltevo.oncloud.common.utils.SupportServicesConfig
import com.soltevo.oncloud.config.{ServerBuildInfo, OCCMContextImplicit}
import com.soltevo.oncloud.modules.operations.aws.AwsActorClient
import com.soltevo.oncloud.patch.OccmVersion
import com.soltevo.oncloud.simplicator.client.aws.Messages
import scala.concurrent.Future
import argonaut.ArgonautShapeless._

import com.soltevo.oncloud.common.{RequestContext, BaseClient}
import com.soltevo.oncloud.common.audit.model.KinesisAuditGroupRecord
import com.soltevo.oncloud.common.configuration.{ConfigPaths, ConfigDao}
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.common.serviceregistry.{Registry, RegistryDao}
import com.soltevo.oncloud.common.utils.SprayClientUtils._
import com.soltevo.oncloud.common.utils.OccmRoutes._
import spray.http.HttpHeaders
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.rest.JacksonContextResolver

class KinesisClient extends Persistence.DaoFactory
with AwsActorClient
with BaseClient{

  import OCCMContextImplicit.occmContext

  /**
   * Lazy, so the AWS client is only built when the first record is checked.
   */
  lazy val supportServicesConfig = new SupportServicesConfig(awsClient())

  /**
   * Discovery runs once, on first use, and every later sendRecord reuses the same future,
   * including a failed one.
   */
  lazy val kinesisServiceFuture = RegistryDao discoverService "kinesis"

  val configurationDao = new ConfigDao(actorSystem)
  val json = new JacksonContextResolver()

  private def shouldSend(requestContext: RequestContext) : Future[Boolean] = {
    // Both cloud checks start before the for comprehension so they run concurrently; the ASUP
    // setting is read only after both finish.
    val inGovCloudF = supportServicesConfig runningInGovCloud

    val inIcCloudF = supportServicesConfig runningInIcCloud

    // Example: outside IC cloud and GovCloud, with ASUP disabled and action "Save Asup
    // Configuration", the result is true because that action bypasses the ASUP flag. In IC cloud
    // the result is always false.
    for {
      inGovCloud <- inGovCloudF
      inIcCloud <- inIcCloudF
      asupEnabled <- configurationDao.getBoolean(ConfigPaths.ASUP_ENABLED)
    } yield (!inIcCloud) && (!inGovCloud || KinesisClient.canIgnoreGovCloudRestriction(requestContext)) && (asupEnabled || KinesisClient.canIgnoreAsupEnabledFlag(requestContext))
  }

  /**
   * The timestamp is taken when the identifier is built, just before the record is generated and
   * posted.
   */
  protected def recordIdentifier(company: String, site: String, systemId: String) : RecordIdentifier =
    RecordIdentifier(
      timestamp = System.currentTimeMillis(),
      company = company,
      site = site,
      host = host,
      systemId = systemId
    )

  protected lazy val host = OCCMProperties.hostName

  protected def occmVersion = OccmVersion.currentVersion.toString

  /**
    * @param requestContext request context information
    * @param data The payload object
    */
  private def generateRecord(requestContext: RequestContext, data: Any, recordIdentifier: RecordIdentifier) = {
      // Unmatched payloads still get sent under a key built from their class, e.g. a String
      // payload gives "unknown-String".
      val typeIdentifer = data match{
        case x:KinesisAuditGroupRecord => "auditGroup"
        case x:OccmKinesisReport => "workingEnvironmentReport"
        case x:InstanceReport => "instanceReport"
        case x:SnapshotReport => "snapshotReport"
        case x:EbsVolumeReport => "ebsVolumeReport"
        case _ => "unknown-" + data.getClass.getSimpleName
      }
      // Each environment mode gets its own stream, named "occm_" followed by the mode.
      val stream = s"occm_${
        OCCMProperties.envModeFromPrefs.toString
      }"
      val dataMap = Map(
        "identifier" -> recordIdentifier,
        typeIdentifer -> data,
        "referrer" -> requestContext.referrer.getOrElse(""),
        "callerInfo" -> Map(
          "name" -> requestContext.callerInfo.name,
          "userPublicId" -> requestContext.callerInfo.user.map(_.publicId)
        ),
        "isBeta" -> ServerBuildInfo.isBetaDistribution,
        "occmVersion" -> occmVersion
      )
    Messages.KinesisRecordRequest(
      stream = stream,
      data = json.toJson(dataMap)
    )
  }

  /**
    *
    * @param entityData The HTTP post body
    * @param headers Request headers
    * @tparam T The type of post body object
    * @return The decoded HTTP response
    */
  protected def post[T: argonaut.EncodeJson, U:argonaut.DecodeJson](clazz:Class[U],service: Registry, path : String, entityData : Option[T], headers : List[HttpHeaders.RawHeader]) = {
    // Delegates to postOrPut with doPut = false, so the request is sent as a POST.
    postOrPut(clazz,service, path, entityData, doPut = false, headers = headers)
  }

  /**
    * @param requestContext The request context. @see [[com.soltevo.oncloud.common.RequestContext]]
    * @param entityData The record payload, serialized with Jackson
    * @return Http response string
    */
  def sendRecord(requestContext: RequestContext, entityData: Any): Future[String] = {
    // Service discovery and the configuration reads only happen after shouldSend returns true.
    shouldSend(requestContext) flatMap { send =>
      if (send) {
        for {
          kinsesisService <- kinesisServiceFuture
          requestHeaderParams = asHeaders(requestContext)
          // The three settings are read one after another, and a failure in any of them fails the
          // returned future.
          company <- configurationDao.getString(ConfigPaths.COMPANY)
          site <- configurationDao.getString(ConfigPaths.SITE)
          systemId <- configurationDao.getString(ConfigPaths.SYSTEM_ID)
          ri = recordIdentifier(company, site, systemId)
          result <- post(classOf[String],kinsesisService, "send-record", Some(generateRecord(requestContext, entityData, ri)) , requestHeaderParams)
        } yield result
      }
      else {
        // When sending is skipped, no service lookup or configuration read takes place.
        FSuccess[String]()
      }
    }
  }
}

case class RecordIdentifier(timestamp: Long, company: String, site: String, host: String, systemId: String)

object KinesisClient {

  private val ignoreGovCloudRestriction = Seq("Initial Setup")

  /**
   * "Initial Setup" is in both lists, so it bypasses the GovCloud check and the ASUP flag alike.
   */
  private val ignoreAsupEnabledFlagActions = Seq("Save Asup Configuration") ++ ignoreGovCloudRestriction

  /**
   * The match is an exact, case-sensitive comparison of the action name.
   */
  def canIgnoreAsupEnabledFlag(rc: RequestContext) = ignoreAsupEnabledFlagActions contains rc.actionName

  def canIgnoreGovCloudRestriction(rc: RequestContext) = ignoreGovCloudRestriction contains rc.actionName
}
