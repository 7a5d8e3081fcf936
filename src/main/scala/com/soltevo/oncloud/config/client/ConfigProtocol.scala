/*
 * Declares the asynchronous calls a client makes to the config server, each returning a Future,
 * plus a companion object of string key constants. The lookups for regions, licenses,
 * permutations, templates and mediator files do not depend on one another.
 */
package com.soltevo.oncloud.config.client

/**
  * Define the protocol to communicate with config server
  */

import com.soltevo.oncloud.common.manifest.Manifests._
import com.soltevo.oncloud.common.manifest.{MediatorUpdateVersionMetadata, UpdateMediatorFileInfo, _}

import scala.concurrent.Future

trait ConfigProtocol {

  /**
    * update local cache in case the version is updated
    */
  def updateCache(): Future[String]

  /**
   * The two flags choose which set of regions is returned.
   */
  def awsRegions(inGovCloud: Boolean, inIc: Boolean): Future[Seq[Region]]
  def azureRegions(): Future[Seq[Region]]

  def licenses(): Future[Seq[OntapLicenseType]]

  /**
   * filters maps each key to its accepted values, the same shape the HA and Azure permutation
   * calls take.
   */
  def awsPermutations(all: Boolean, filters: Map[String, Seq[String]]): Future[Seq[AwsConfiguration]]

  def awsHaPermutations(all: Boolean, filters: Map[String, Seq[String]]): Future[Seq[AwsHaConfiguration]]

  def azurePermutations(all: Boolean, filters: Map[String, Seq[String]]): Future[Seq[AzureConfiguration]]

  /**
   * The outer key is an environment and the inner key an OCCM version, giving the COT versions for
   * that pair.
   */
  def envToOccmVersionToCotVersions(): Future[Map[String, Map[String, Seq[String]]]]

  def awsTemplate(ontapVersion: String, templateType: String): Future[String]

  def awsConnectivityProbesTemplate(isHa: Boolean): Future[String]

  def occmExternalConfiguration(): Future[OccmExternalConfiguration]

  def updateMediatorFileDownloader(filename: String, getContent: Boolean): Future[UpdateMediatorFileInfo]

  def mediatorVersions(): Future[Seq[MediatorUpdateVersionMetadata]]

  def cotUpgradeVersions(): Future[Seq[String]]
}

object ConfigProtocol {
  val VERSION = "VERSION"
  val LICENSE = "LICENSE"
  val INSTANCE_TYPE = "INSTANCE_TYPE"
  val DEFAULT_INSTANCE_TYPE = "DEFAULT_INSTANCE_TYPE"
  val REGION = "REGION"
  val FEATURE = "FEATURE"
  val LATEST_ONLY = "LATEST_ONLY"
  val AMI = "AMI"
  val MARKETPLACE_VERSION = "MARKETPLACE_VERSION"
  val MARKETPLACE_SKU = "MARKETPLACE_SKU"
  val ONTAP_MANIFEST_VERSION = "ONTAP_MANIFEST_VERSION"
  /**
   * Unlike the keys above, whose values equal their own names, these last four are lowercase
   * hyphenated strings.
   */
  val FOUR_NICS = "four-nics"
  val ENCRYPTION_FEATURE = "encryption"
  val NETWORK_UTILIZATION_FEATURE = "network-utilization"
  val DONT_FRAGMENT = "dont-frag"
}
