/*
 * Fetches deployment configuration (regions, licenses, templates, version lists, permutation
 * catalogs and external trigger flags) from a "config" service found through the service registry.
 * Every public method funnels through httpCall or httpDeleteCall, which wait on one shared service
 * lookup and attach headers built from the current request context. AWS region and permutation
 * queries first ask SupportServicesConfig whether the process runs in GovCloud or IC, so the
 * region list matches the current cloud. All results are Futures, and a failed lookup fails every
 * call that depends on it.
 */
package com.soltevo.oncloud.config

import argonaut.Argonaut._
import argonaut.ArgonautShapeless._
import argonaut.SeqCodecJsons._
import argonaut._
import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.common.manifest.Manifests.{OccmExternalConfiguration, OntapLicenseType, Region}
import com.soltevo.oncloud.common.manifest.{AwsHaConfiguration, AwsConfiguration, AzureConfiguration, MediatorUpdateVersionMetadata, UpdateMediatorFileInfo}
import com.soltevo.oncloud.common.serviceregistry.RegistryDao
import com.soltevo.oncloud.common.utils.{SupportServicesConfig, OccmRoutes, SprayClientUtils}
import com.soltevo.oncloud.config.client.ConfigProtocol._
import com.soltevo.oncloud.modules.operations.aws.AwsClient

import scala.concurrent.Future

class ConfigClient extends AwsClient {

  lazy val supportServicesConfig = new SupportServicesConfig(awsClient)
  /**
   * The lookup starts on first use and its Future is kept, so a failed discovery is never retried
   * by this instance.
   */
  lazy val configServiceFuture = RegistryDao.discoverService("config")

  def httpCall[T: DecodeJson](clazz: Class[T], path: String, kvp: (String, String)*): Future[T] = {
    // A def rather than a val, so the headers are built from requestContext only when the service
    // lookup completes, not when httpCall is invoked.
    def requestHeaderParams = OccmRoutes.asHeaders(RequestContext.toOccmContext(requestContext))
    configServiceFuture.flatMap { service =>
      // The kvp pairs are forwarded as query parameters, and the decoded body is returned as T.
      SprayClientUtils.get[T](clazz, service, path, requestHeaderParams, decompress = true, kvp: _*)(
        actorSystem, ec, implicitly[DecodeJson[T]]).map(result => result.asInstanceOf[T])
    }
  }

  def httpDeleteCall(path: String): Future[String] = {
    def requestHeaderParams = OccmRoutes.asHeaders(RequestContext.toOccmContext(requestContext))
    configServiceFuture.flatMap { service =>
      SprayClientUtils.delete(service, path, requestHeaderParams)(
        actorSystem, ec).map(result => result.asInstanceOf[String])
    }
  }

  def updateCache(): Future[String] = {
    httpCall(classOf[String], "update_cache")
  }

  /**
   * The two cloud checks run one after the other, then their flags become the govcloud and ic
   * parameters of the region request.
   */
  def awsRegions(): Future[Seq[Region]] = {
    for {
      inGovCloud <- supportServicesConfig.runningInGovCloud
      inIc <- supportServicesConfig.runningInIcCloud
      regions <- awsRegions(inGovCloud, inIc)
    } yield regions
  }

  def azureRegions(): Future[Seq[Region]] = {
    httpCall(classOf[Seq[Region]], "azure/regions")
  }

  private def awsRegions(inGovCloud: Boolean, inIc: Boolean): Future[Seq[Region]] = {
    httpCall(classOf[Seq[Region]], "aws/regions", ("govcloud", inGovCloud.toString), ("ic", inIc.toString))
  }

  def licenses(): Future[Seq[OntapLicenseType]] = {
    httpCall(classOf[Seq[OntapLicenseType]], "licenses")
  }

  def cotVersionsToUpgradeTo(): Future[Seq[String]] = {
    httpCall(classOf[Seq[String]], "cot_upgrade_versions")
  }

  def envToOccmVersionToCotVersions(): Future[Map[String, Map[String, Seq[String]]]] = {
    httpCall(classOf[Map[String, Map[String, Seq[String]]]], "cot_versions")
  }

  def mediatorVersions(): Future[Seq[MediatorUpdateVersionMetadata]] = {
    httpCall(classOf[Seq[MediatorUpdateVersionMetadata]], "ha/mediator_versions")
  }

  def awsTemplate(ontapVersion: String, templateType: String): Future[String] = {
    httpCall(classOf[String], "aws/template", ("ontap_version", ontapVersion), ("template_type", templateType))
  }

  def awsConnectivityProbesTemplate(isHa: Boolean): Future[String] = {
    httpCall(classOf[String], "aws/connectivity_probes_template", ("isHa", isHa.toString))
  }

  def azureTemplate(ontapVersion: String, templateType: String): Future[String] = {
    httpCall(classOf[String], "azure/template", ("ontap_version", ontapVersion), ("template_type", templateType))
  }

  /**
   * Filters are narrowed to current-cloud regions before the request; "all" is appended last as a
   * string such as "false".
   */
  def awsPermutations(filters: Map[String, Seq[String]], all: Boolean = false): Future[Seq[AwsConfiguration]] = {
    for {
      filterQueryParams <- awsFiltersQueryParamsWithGovCloudAndIc(filters)
      perms <- httpCall(classOf[Seq[AwsConfiguration]], "aws/permutations", filterQueryParams :+ ("all" -> all.toString): _*)
    } yield perms
  }

  def awsHaPermutations(filters: Map[String, Seq[String]], all: Boolean = false): Future[Seq[AwsHaConfiguration]] = {
    for {
      filterQueryParams <- awsFiltersQueryParamsWithGovCloudAndIc(filters)
      permutations <- httpCall(classOf[Seq[AwsHaConfiguration]], "ha/permutations", filterQueryParams :+ ("all" -> all.toString): _*)
    } yield permutations
  }

  def downloadUpdateMediatorFile(fileName: String, getContent : Boolean): Future[UpdateMediatorFileInfo] = {
    httpCall(classOf[UpdateMediatorFileInfo], "ha/download_update_mediator_file", ("file_name", fileName), ("get_content", getContent.toString))
  }

  /**
   * Unlike the AWS path, no region restriction is applied, and a key with an empty value list
   * contributes no pair at all.
   */
  def azurePermutations(filters: Map[String, Seq[String]], all: Boolean = false): Future[Seq[AzureConfiguration]] = {
    val filterQueryParams = filters.toSeq.flatMap { case (f, values) =>
      values.map(v => (f, v))
    }
    httpCall(classOf[Seq[AzureConfiguration]], "azure/permutations", filterQueryParams :+ ("all" -> all.toString): _*)
  }

  def occmExternalConfiguration(): Future[OccmExternalConfiguration] = {
    httpCall(classOf[OccmExternalConfiguration], "occm_external_configuration")
  }

  def isExternalAsupTriggered(systemId: String): Future[Boolean] = {
    // systemId is inserted into the path unchanged, and the service's JSON reply is decoded as a
    // Boolean.
    httpCall(classOf[Boolean], s"external_asup_trigger/$systemId")
  }

  def deleteExternalAsupTrigger(systemId: String): Future[String] = {
    httpDeleteCall(s"external_asup_trigger/$systemId")
  }

  // Restricts the region filter to the regions available in the current cloud and flattens the filters to query params
  private def awsFiltersQueryParamsWithGovCloudAndIc(filters: Map[String, Seq[String]]): Future[Seq[(String, String)]] = {
    // Repeats the cloud checks and region fetch on every call, since nothing here caches the
    // region list.
    for {
      inGovCloud <- supportServicesConfig.runningInGovCloud
      inIc <- supportServicesConfig.runningInIcCloud
      regions <- awsRegions(inGovCloud, inIc)
      regionCodes = regions.map(_.code)
      // With a REGION filter of Seq("us-east-1", "xx-1") and available codes Seq("us-east-1",
      // "us-west-2"), the result is Seq("us-east-1"); with no REGION filter, every available code
      // is used.
      regionFilter = filters.get(REGION).fold(regionCodes)(_.intersect(regionCodes))
      // Replaces any caller-supplied REGION entry with the restricted list, so the request only
      // ever carries regions valid in this cloud.
      allFilters = filters + (REGION -> regionFilter)
    } yield {
      allFilters.toSeq.flatMap { case (f, values) =>
        // An empty value list, for example a REGION intersection that matched nothing, is sent as
        // (key, "") so the key still reaches the service instead of disappearing.
        if (values.isEmpty) {
          Seq((f, ""))
        } else {
          values.map(v => (f, v))
        }
      }
    }
  }
}
