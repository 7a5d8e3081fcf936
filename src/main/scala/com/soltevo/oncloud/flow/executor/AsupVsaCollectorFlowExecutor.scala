/*
 * Gathers descriptive data about one working environment as Futures and keeps an application
 * record for this system on its cluster. Abstract type members VsaResponse and AdvancedData,
 * together with the abstract methods, let each subclass choose its provider properties, subnets
 * and extra data and render the final string. This class supplies the shared lookups: describe,
 * status, CIFS configuration, low-durability mode and stack creation time.
 * setOrUpdateApplicationRecord stands apart from these lookups and creates or refreshes a record
 * keyed by the system id.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.futures.{FSuccess, Success}
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.operations.workingenvironments.GeneralWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.expands.{Expands, ExpandsParser}
import com.soltevo.oncloud.rest.occm.{AboutBuild, AboutImpl}
import com.soltevo.oncloud.rest.vsa.WritingSpeedState
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.CIFSConfigurationResponse
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.zapi.Messages.LowDurabilityState.LowDurabilityState
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{OccmApplicationRecord, OntapVersion}
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.client.zapi.Messages.LowDurabilityState
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future

abstract class AsupVsaCollectorFlowExecutor(we: VsaWorkingEnvironment) extends ZapiClient with AwsClient {
  type VsaResponse
  type AdvancedData
  /**
   * Set by each subclass and spliced into the expands list in vsaResponse, so the describer also
   * returns that provider's properties.
   */
  val providerPropertiesName: String

  val workingEnvironmentOperations = new GeneralWorkingEnvironmentOperations

  val publicId: String = we.publicId
  lazy val aboutBuild: AboutBuild = new AboutImpl()

  protected def durabilityMode(state: LowDurabilityState): String = {
    if (state == LowDurabilityState.panic) {
      WritingSpeedState.HIGH.toString
    } else if (state == LowDurabilityState.undefined) {
      WritingSpeedState.NORMAL.toString
    } else {
      "undefined"
    }
  }

  def vsaResponse(): Future[VsaResponse] =
    // The cast targets an abstract type member, so it is erased at runtime; a mismatched object
    // only fails later, where a subclass uses it as its concrete type.
    VsaFlowFactory.vsaDescriber(we)
      .info(Expands.toSeq(ExpandsParser.fromString(s"status, ontapClusterProperties, $providerPropertiesName, reservedSize, encryptionProperties, publicIp, actionsRequired, interClusterLifs, cronJobSchedules, snapshotPolicies, svms, activeActions, replicationProperties, mainSvmName, supportRegistrationInformation"))).map(x => x.asInstanceOf[VsaResponse])

  def subnets(): Future[Option[Seq[String]]]

  def advancedData(vsaResponse: VsaResponse): Future[Option[AdvancedData]]

  def asResponse(vsaResponse: VsaResponse, subnetResponse: Option[Seq[String]], cifConf: Option[CIFSConfigurationResponse],
                 ldm: String, advancedData: Option[AdvancedData]): String

  def asEmptyResponse(): String

  def getWeCreationTime: Future[Option[Long]] =
    // A missing stack folds to None, while a found stack yields Some of its creationTime.
    awsClient.describeCloudFormationStack(we.creatorUser.awsCredentials, we.region, we.stackId).map(_.fold(Option.empty[Long])(s => Some(s.creationTime)))

  def calculateStatus(): Future[WorkingEnvironmentStatusExtended] =
    VsaFlowFactory.vsaDescriber(we).calculateStatus()

  def cifsConfiguration(): Future[Option[CIFSConfigurationResponse]] =
    // Only the first CIFS configuration is kept; an empty result becomes None.
    workingEnvironmentOperations.cifsConfiguration(we.zapiCredentials).map(_.headOption)

  def ldm(): Future[String] =
    zapiClient.lowDurability(we.zapiCredentials).map(d => durabilityMode(d.state))

  // This method creates new non-cache zapi client in order to avoid getting old values from cache.
  def setOrUpdateApplicationRecord(): Future[String] =
    // The copied context turns caching off only for the calls made inside this block.
    RequestContext.withRequestContext(requestContext.copy(cacheEnabled = false)) {
      zapiClient.describeOntapVersion(we.zapiCredentials).flatMap { ver =>
        // Clusters older than 9.0.0 get no application record and complete at once.
        if (ver < OntapVersion(9, 0, 0))
          FSuccess()
        else
          for {
            about <- aboutBuild.about()
            // The record name joins a fixed prefix with this system's id, so each system looks up
            // only its own record.
            name = s"${OccmApplicationRecord.appNamePrefix}-${about.systemId}"
            nonCacheZapiClient = ZapiProtocol(actorSystem, ec, onCompletionHook, false, requestContext)
            appRecs <- nonCacheZapiClient.describeApplicationRecord(we.zapiCredentials, Some(name))
            // When records are found, only the first is decoded and modified; otherwise a new
            // record is created with this host's private IP, HTTPS port, version, platform and
            // site host.
            _ <- if (appRecs.nonEmpty)
              nonCacheZapiClient.modifyApplicationRecord(we.zapiCredentials, JsonSupport.fromJson(appRecs.head.value, classOf[OccmApplicationRecord]).checkIn.asApplicationRecord)
            else
              nonCacheZapiClient.createApplicationRecord(we.zapiCredentials, OccmApplicationRecord(about.systemId, s"https://${OCCMProperties.occmPrivateIp}:${OCCMProperties.httpsPort}", about.version, OCCMProperties.platform, about.siteIdentifier.host).asApplicationRecord)
          } yield Success
      }
    }
}
