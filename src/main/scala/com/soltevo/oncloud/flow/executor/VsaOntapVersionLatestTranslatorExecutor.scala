/*
 * Fills in the ONTAP version of a VSA metadata request, swapping in the newest configured version
 * when the request asks for the latest. fillOntapVersion decides whether a lookup is needed, and
 * calculate builds the filter and reads the version from the first result. Subclasses supply
 * toVersions as the cloud-specific query, and the companion's apply picks the AWS, AWS HA or Azure
 * variant.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.manifest.CommonConfiguration
import com.soltevo.oncloud.config.ConfigClient
import com.soltevo.oncloud.rest.metadata.model.VsaMetadataRequest

import scala.concurrent.Future

trait VsaOntapVersionLatestTranslatorExecutor extends BaseClient {

  /**
   * Each subclass supplies this as a query on its configuration client, keyed by filter name with
   * a list of values per key.
   */
  val toVersions: Map[String, Seq[String]] => Future[Seq[CommonConfiguration]]

  /**
   * Asks for the latest-only permutation matching the region, instance type and license, then
   * takes the ontapVersion of the first configuration returned.
   */
  def calculate(metadataRequest: VsaMetadataRequest, region: String): Future[String] = {
    toVersions(Map(
      "latest_only" -> Seq("true"),
      "region" -> Seq(region),
      "instance_type" -> Seq(metadataRequest.instanceType),
      "license" -> Seq(metadataRequest.licenseType))
    ).map(_.head.config.ontapVersion)
  }

  def fillOntapVersion(metadataRequest: VsaMetadataRequest, region: String): Future[VsaMetadataRequest] = {
    // A missing useLatestVersion flag acts like false: the request's own ontapVersion is kept and
    // no lookup runs.
    val version: Future[String] = metadataRequest.useLatestVersion.fold(Future.successful(metadataRequest.ontapVersion)) {
      case true => calculate(metadataRequest, region) // use latest
      case false => Future.successful(metadataRequest.ontapVersion)
    }
    version.map {
      v =>
        logger.info(s"user requested to use latest ontap version = region:$region instanceType:${metadataRequest.instanceType} license:${metadataRequest.licenseType} --> $v")
        metadataRequest.copy(ontapVersion = v)
    }
  }
}



object VsaOntapVersionLatestTranslatorExecutor {
  def apply(isAws: Boolean, isHa: Boolean = false):VsaOntapVersionLatestTranslatorExecutor = {
    // Only AWS without HA gets the plain AWS variant, and AWS with HA gets the HA one. Any non-AWS
    // call gets Azure, so apply(false, true) ignores isHa.
    isAws && !isHa match {
      case true => new AwsVsaOntapVersionLatestTranslatorExecutor
      case false if isAws && isHa => new AwsHAVsaOntapVersionLatestTranslatorExecutor
      case _ => new AzureVsaOntapVersionLatestTranslatorExecutor
    }
  }
}

class AwsVsaOntapVersionLatestTranslatorExecutor extends VsaOntapVersionLatestTranslatorExecutor {
  val toVersions: (Map[String, Seq[String]]) => Future[Seq[CommonConfiguration]] = new ConfigClient().awsPermutations(_)
}

class AwsHAVsaOntapVersionLatestTranslatorExecutor extends VsaOntapVersionLatestTranslatorExecutor {
  val toVersions: (Map[String, Seq[String]]) => Future[Seq[CommonConfiguration]] = new ConfigClient().awsHaPermutations(_)
}

class AzureVsaOntapVersionLatestTranslatorExecutor extends VsaOntapVersionLatestTranslatorExecutor {
  val toVersions: (Map[String, Seq[String]]) => Future[Seq[CommonConfiguration]] = new ConfigClient().azurePermutations(_)
}
