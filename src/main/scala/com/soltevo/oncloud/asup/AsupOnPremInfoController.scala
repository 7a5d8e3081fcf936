/*
 * Builds a JSON report of every stored on-premises working environment. onPremInfo calls
 * onPremsWorkingEnvInfo, which loads all environments from the DAO and runs information on each
 * one concurrently. information first checks the environment's status, and only when it is ON does
 * it query cluster details over ZAPI. Environments that are not ON yield None and are dropped from
 * the report.
 */
package com.soltevo.oncloud.asup

import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment
import com.soltevo.oncloud.operations.workingenvironments.OnPremWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.workingenvironment.onprem.model.OnPremInformationResponse
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.CIFSConfigurationResponse
import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{OntapVersion, ZapiCredentials}
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import com.soltevo.oncloud.zapi.ZapiClient

import com.soltevo.oncloud.logging.Loggable
import scala.concurrent.Future

trait AsupOnPremInfoController extends ZapiClient with Persistence.DaoFactory with Loggable {

  /**
   * Lazy, so the operations object is only created when the first status check needs it.
   */
  lazy val onPremWorkingEnvironmentStatus = new OnPremWorkingEnvironmentOperations

  def cifsConfiguration(zapiCredentials: ZapiCredentials, svmName: String, name: String): Future[Option[CIFSConfigurationResponse]]

  def onPremsWorkingEnvInfo(): Future[Seq[OnPremInformationResponse]] = {
    // traverse keeps the DAO's order and fails as a whole if any single lookup fails; flatten
    // removes the None entries left by environments that are not ON.
    Future.traverse(makeOnPremWorkingEnvironmentDao().getAll)(information).map(_.flatten)
  }

  def information(onPrem: OnPremWorkingEnvironment): Future[Option[OnPremInformationResponse]] = {
    // Gathers cluster, version, system and license details in parallel and combines them
    def calculateInformation(credentials: ZapiCredentials, onPrem: OnPremWorkingEnvironment) = {
      // All four calls start here, before the for-comprehension, so they run at the same time;
      // creating them inside the for would run them one after another.
      val clusterInfoF = zapiClient.describeClusterInfo(credentials)
      val clusterVersionF = zapiClient.describeOntapVersion(credentials)
      val systemInfoF = zapiClient.describeSystemInfo(credentials)
      val licensesF = zapiClient.describeLicenses(credentials)
      for {
        clusterInfo <- clusterInfoF
        clusterVersion <- clusterVersionF
        systemInfo <- systemInfoF
        licenses <- licensesF
        systemManagerUrl = if (clusterVersion < new OntapVersion(8, 3, 0)) {
          null
        } else {
          s"https://${onPrem.zapiCredentials.ip}/sysmgr/SysMgr.html"
        }
      } yield new OnPremInformationResponse(
        clusterAddress = onPrem.clusterAddress,
        clusterVersion = clusterVersion.version,
        clusterName = clusterInfo.clusterName,
        clusterSerialNumber = onPrem.clusterSerialNumber,
        clusterSystemId = systemInfo.head.systemId,
        isSnapmirrorLicenseExists = licenses.exists(_.name == "snapmirror"),
        licenses = licenses.map(_.name),
        systemManagerUrl = systemManagerUrl,
        location = onPrem.location,
        cifsConf = None)
    }

    val credentials = onPrem.zapiCredentials
    // A status of ON matches whatever the other three extended fields hold; any other status
    // produces None without contacting the cluster further.
    onPremWorkingEnvironmentStatus.status(credentials).flatMap {
      case WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON, _, _, _) => calculateInformation(credentials, onPrem).map(Some(_))
      case _ => Future.successful(None)
    }
  }

  def onPremInfo(): Future[String] = {
    def toJson(responses: Seq[OnPremInformationResponse]) = toPrettyJson(responses)

    onPremsWorkingEnvInfo().map { onPremResponses =>
      // The log line joins the responses with no separator, before they are serialized.
      logger.info(s"generating On Prem working environments information: ${onPremResponses.mkString}")
      toJson(onPremResponses)
    }

  }

}
