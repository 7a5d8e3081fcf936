/*
 * Tracks CloudSync state for on-premises working environments, using the discovering user's AWS
 * credentials for all AWS calls. Status is looked up only when a region is stored and the user has
 * AWS keys. Otherwise it reports not-synced. Discovery probes every region the credentials can
 * describe and saves the first synced one on the stored record. Removal writes null to the same
 * field.
 */
package com.soltevo.oncloud.rest.cloudSync

import com.amazonaws.services.ec2.model.Tag
import com.soltevo.oncloud.common.cloudsync.CloudSyncProperties
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment
import com.soltevo.oncloud.rest.cloudSync.BaseCloudSyncOperations.WeCloudSyncProperties
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.soltevo.oncloud.simplicator.common.utils.TagUtils
import org.apache.commons.lang.StringUtils

import scala.concurrent.Future
import scala.util.Try

class OnPremCloudSyncOperations extends BaseCloudSyncOperations {
  override type WeType = OnPremWorkingEnvironment

  override def getWeUser(we: WeType) = we.discoverUser

  override def getWeAwsCredentials(we: WeType): AwsCredentials = getWeUser(we).awsCredentials

  override def getApiToken(we: WeType) = apiToken(we.discoverUser)

  /**
   * Matches by substring. The first described region containing the given text is returned, and no
   * match throws inside map, which fails the future with BadRequestException.
   */
  override def validateRegion(we: WeType, region: String): Future[String] =
    awsClient.describeRegions(getWeAwsCredentials(we)) map { availableRegions =>
      availableRegions.find(_.contains(region))
        .getOrElse(throw new BadRequestException("Valid Region shall be provided for On-promise working environments."))
    }

  override def basicWeValidation(we: WeType): Future[String] = {
    validateUserHasCloudSyncKeys(getWeUser(we))
    validateAwsKeys(getWeUser(we))
  }

  override def weSyncStatus(we: WeType): Future[CloudSyncProperties] = {
    // An empty or null stored region short-circuits to not-synced with no AWS call.
    if (StringUtils.isEmpty(we.cloudsyncRegion)) {
      Future.successful(CloudSyncProperties(false))
    } else {
      hasAwsKeysDefined(getWeUser(we)).flatMap(hasAwsKeys => {
        if (hasAwsKeys) {
          // Only the stored region is queried, with resources matched by the cluster UUID tag.
          getWeSyncStatus(we.name, we.discoverUser, new Tag(TagUtils.ONTAP_CLUSTER_UUID_TAG, we.clusterUuid), getWeAwsCredentials(we), we.cloudsyncRegion)
        } else {
          Future.successful(CloudSyncProperties(false))
        }
      })
    }
  }

  def discoverCloudSyncRegionForWe(we: WeType): Future[String] =
    // Without AWS keys nothing is probed or saved. With keys, the result is Success() whether or
    // not a synced region was found and written.
    hasAwsKeysDefined(getWeUser(we)) flatMap { hasAwsKeys =>
      if (hasAwsKeys)
        awsClient.describeRegions(getWeAwsCredentials(we)) flatMap { availableRegions =>
          getCloudSyncRegion(we, availableRegions) flatMap { regionO =>
            regionO.fold(FSuccess[String]()) { region =>
              persistSyncInformationOnWe(WeCloudSyncProperties(we, Some(region)))
            } map (_ => Success())
          }
        } else FSuccess()
    }

  def getCloudSyncRegion(we: WeType, regions: Seq[String]): Future[Option[String]] =
    // All regions are probed concurrently, and a failed probe counts as not synced. Results keep
    // input order, so for regions a, b, c with b and c synced the answer is Some(b).
    Future.traverse(regions) { region =>
      getWeSyncStatus(we.name, we.discoverUser, new Tag(TagUtils.ONTAP_CLUSTER_UUID_TAG, we.clusterUuid), getWeAwsCredentials(we), region)
        .map {
          case p: CloudSyncProperties if p.isSynced => Some(region)
          case _ => None
        }
        .recover {
          case _ => None
        }
    }.map(_.flatten.headOption)

  override def weUserTags(weSyncInfo: WeCloudSyncProperties): Future[Map[String, String]] = {
    // Always empty.
    Future.successful(Map.empty)
  }

  private def updateWeCloudSyncRegion(weCloudSyncProperties: WeCloudSyncProperties, region: String) = {
    import weCloudSyncProperties.we

    logger.info(s"Updating CloudSync region to '$region' for working environment '${we.name}'")

    // Reloads the record by public id instead of saving the passed object, so only the region
    // changes. A missing record throws ResourceNotFoundException.
    val onprem = makeOnPremWorkingEnvironmentDao.getByPublicId(weCloudSyncProperties.we.publicId)
      .getOrElse(throw new ResourceNotFoundException(s"Could not find On-Premise working environment with Id ${weCloudSyncProperties.we.publicId}"))

    onprem.cloudsyncRegion = region
    makeOnPremWorkingEnvironmentDao.save(onprem)
    Success()
  }

  override def persistSyncInformationOnWe(weCloudSyncProperties: WeCloudSyncProperties): Future[String] =
    tryToFuture(Try(updateWeCloudSyncRegion(weCloudSyncProperties, weCloudSyncProperties.region)))

  override def removeSyncInformationFromWe(weCloudSyncProperties: WeCloudSyncProperties): Future[String] =
    // A null region makes weSyncStatus report not-synced afterwards.
    tryToFuture(Try(updateWeCloudSyncRegion(weCloudSyncProperties, null)))
}
