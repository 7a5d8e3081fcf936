/*
 * Gathers AutoSupport data about the stored cloud and on-premises working environments. vsaInfo
 * runs an ASUP flow per cloud environment and joins the results into one JSON array string.
 * onPremInfo checks each on-premises cluster's status. For each cluster that is ON, it reads the
 * ONTAP version, registers or checks in this OCCM's application record, and then builds an
 * OnPremInformationResponse from cluster, system and license queries.
 */
package com.soltevo.oncloud.asup

import com.soltevo.oncloud.common.RequestContext.withRequestContext
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.properties.OCCMProperties.{httpsPort, occmPrivateIp, platform}
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.futures.{FSuccess, Success}
import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment
import com.soltevo.oncloud.operations.workingenvironments.OnPremWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.occm.AboutImpl
import com.soltevo.oncloud.rest.workingenvironment.onprem.model.OnPremInformationResponse
import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future
import scala.concurrent.Future.{sequence, successful, traverse}
import scala.concurrent.duration._
import scala.util.control.NonFatal

/**
 * Collects ASUP information on ONTAP Cloud and on-prem working environments
 */
class AsupInfoCollector extends AsupIdentityDataCollector with ZapiClient with Persistence.DaoFactory {

  /**
   * Created on first use, then shared by every onPremWeInfo call.
   */
  lazy val onPremWorkingEnvironmentStatus: OnPremWorkingEnvironmentOperations = new OnPremWorkingEnvironmentOperations

  /**
   * Protected so that a subclass can change how the on-premises responses are rendered.
   */
  protected def prettyJson[T](data: T): String = toPrettyJson(data)

  def vsaInfo(): Future[Option[String]] = {
    def runFlow(we: VsaWorkingEnvironment) = VsaFlowFactory.asupFlowByWe(we).collect()

    // With no stored cloud environments the result is None rather than an empty array.
    makeVsaWorkingEnvironmentDao().getAll() match {
      case Nil => successful(None)
      case all =>
        logger.info(s"collecting ONTAP Cloud information for ${all.map(_.name).mkString(", ")}")
        // All flows are set up here, because List.map is strict, and each one is wrapped in
        // Workflow.withDelay with 100 milliseconds.
        val fs = all.map(we => Workflow.withDelay(100.millis)(runFlow(we)))
        // sequence keeps the list order, so three environments give "[a,b,c]". One failed flow
        // fails the whole future.
        sequence(fs) map (_.mkString(",")) map(info => Some(s"[$info]"))
    }
  }

  protected def onPremWeInfo(onPrem: OnPremWorkingEnvironment): Future[Option[OnPremInformationResponse]] = {
    implicit val credentials: ZapiCredentials = onPrem.zapiCredentials
    onPremWorkingEnvironmentStatus.status(credentials) flatMap {
      // Only status ON leads to queries. Any other status gives None, which onPremWeInfos drops.
      case WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON, _, _, _) =>
        for {
          // A failure here, or in calculateInformation, fails this cluster's future and, through
          // traverse, the whole on-premises report.
          clusterVersion <- zapiClient.describeOntapVersion

          // a failure to register the application record does not stop the collection
          _ <- setOrUpdateApplicationRecordForOnPrem(clusterVersion, credentials).recoverWith {
            case NonFatal(e) =>
              logger.error(s"Error while setting application record on we with id ${onPrem.publicId}", e)
              successful(())
          }

          info <- calculateInformation(clusterVersion, onPrem, credentials)
        } yield Some(info)
      case _ => successful(None)
    }
  }

  /**
   * traverse starts one status check per stored cluster and keeps their order. flatten removes
   * clusters that were not ON.
   */
  protected def onPremWeInfos(): Future[Seq[OnPremInformationResponse]] = traverse(makeOnPremWorkingEnvironmentDao().getAll())(onPremWeInfo(_)).map(_.flatten)

  def onPremInfo(): Future[String] = {
    onPremWeInfos() map { onPremInfoResponses =>
      logger.info(s"generating On Prem working environments information: ${onPremInfoResponses.mkString}")
      prettyJson(onPremInfoResponses)
    }
  }

  // Creates or checks in this OCCM's application record on the cluster (ONTAP 9 and later only)
  private def setOrUpdateApplicationRecordForOnPrem(version: OntapVersion, credentials: ZapiCredentials): Future[String] = withRequestContext(requestContext.copy(cacheEnabled = false)) {
    // Clusters older than 9.0.0 skip the record entirely and return FSuccess without any ZAPI
    // call.
    if (version < OntapVersion(9, 0, 0)) FSuccess
    else {
      for {
        about <- new AboutImpl().about()
        name = s"${OccmApplicationRecord.appNamePrefix}-${about.systemId}"
        // Built with the current request context's cache flag, and used only for the create or
        // modify calls.
        nonCacheZapiClient = ZapiProtocol(actorSystem, ec, onCompletionHook, requestContext.cacheEnabled, requestContext)
        appRecs <- zapiClient.describeApplicationRecord(credentials, Some(name))
        // If a record with this name exists, the first match is parsed, checked in and written
        // back. Otherwise a new record is created, with this OCCM's private IP and HTTPS port as
        // its URL.
        res <- if (appRecs.nonEmpty)
          nonCacheZapiClient.modifyApplicationRecord(credentials, fromJson(appRecs.head.value, classOf[OccmApplicationRecord]).checkIn.asApplicationRecord)
        else
          nonCacheZapiClient.createApplicationRecord(credentials, OccmApplicationRecord(about.systemId, s"https://$occmPrivateIp:$httpsPort", about.version, platform, about.siteIdentifier.host).asApplicationRecord)
      } yield Success
    }
  }

  private def calculateInformation(clusterVersion: OntapVersion, onPrem: OnPremWorkingEnvironment, credentials: ZapiCredentials): Future[OnPremInformationResponse] = {
    implicit val zapiCredentials: ZapiCredentials = credentials

    // All three queries start here, before the for-comprehension, so they run concurrently and the
    // loop only waits for them.
    val clusterInfoF = zapiClient.describeClusterInfo
    val systemInfoF = zapiClient.describeSystemInfo
    val licensesF = zapiClient.describeLicenses

    for {
      clusterInfo <- clusterInfoF
      systemInfo <- systemInfoF
      licenses <- licensesF
      // Clusters below 8.3.0, such as 8.2.x, get a null System Manager URL.
      systemManagerUrl = if (clusterVersion < OntapVersion(8, 3, 0)) null else s"https://${onPrem.zapiCredentials.ip}/sysmgr/SysMgr.html"
    } yield OnPremInformationResponse(
      onPrem.clusterAddress,
      clusterVersion.version,
      clusterInfo.clusterName,
      onPrem.clusterSerialNumber,
      systemInfo.head.systemId,
      licenses.exists(l => l.name == "snapmirror"),
      licenses.map(_.name),
      systemManagerUrl,
      onPrem.location,
      None
    )
  }
}
