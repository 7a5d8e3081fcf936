/*
 * Collects instance identity, network and placement-role data from AWS plus two boolean settings,
 * and renders them as one pretty-printed JSON string. The three AWS calls start together; the two
 * setting reads run one after another once those finish. Without identity data the result is an
 * empty string.
 */
package com.soltevo.oncloud.asup

import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.logging.Loggable
import scala.concurrent.Future
import com.soltevo.oncloud.common.configuration.{ ConfigPaths, ConfigDao }
import ConfigPaths._
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.simplicator.auto.JsonSupport

case class Configuration(capacityMode: String, defaultView: String)

trait AsupIdentityDataCollector extends AwsClient with Loggable with Persistence.DaoFactory {
  case class AsupIdentityData(identityData: Option[IdentityData], networks: Option[Seq[OccmNetworkData]], configuration: Option[Configuration], instanceRole: Option[String])
  def asJson(data: AsupIdentityData) = JsonSupport.toPrettyJson(data)
  /**
   * Lazy, so the DAO is created only on first use of the settings reads.
   */
  lazy val configurationDao = new ConfigDao(actorSystem)

  def identityData(): Future[String] = {

    // Returns an empty string when identityData is None, even if the other parts are present.
    def extract(identityData: Option[IdentityData], networks: Option[Seq[OccmNetworkData]], configuration: Option[Configuration], instanceRole: Option[String]) = {
      identityData.map {
        _ =>
          {
            asJson(AsupIdentityData(identityData, networks, configuration, instanceRole))
          }
      }.getOrElse("")
    }

    // For example, (true, false) gives Configuration("Automatic", "Classic").
    def fillConfiguration(autoCapacityManagementeEnabled: Boolean, volumeViewDefault: Boolean) = {
      val capacityManagementType = if (autoCapacityManagementeEnabled) "Automatic" else "Manual"
      val viewTypeDefault = if (volumeViewDefault) "Volume" else "Classic"
      Some(Configuration(capacityManagementType, viewTypeDefault))
    }
    //make three async api calls in parallel
    val identityDataF = awsClient.describeIdentityData()
    // Binding these futures before the for-comprehension lets them run at once; calling them
    // inside it would make them sequential.
    val occmNetworkDataF = awsClient.describeOccmNetworkData()
    val placementRoleF = awsClient.describePlacementRole()
    for {
      identityData <- identityDataF
      networks <- occmNetworkDataF
      instanceRole <- placementRoleF
      // Any failed future fails the whole result.
      autoCapacityManagementeEnabled <- configurationDao.getBoolean(AUTO_VSA_CAPACITY_MANAGEMENT_ENABLED)
      volumeViewDefault <- configurationDao.getBoolean(USE_VOLUME_VIEW_AS_DEFAULT)
    } yield extract(identityData, networks, fillConfiguration(autoCapacityManagementeEnabled, volumeViewDefault), instanceRole)
  }
}
