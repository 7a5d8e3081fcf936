/*
 * Serves the config protocol by reading JSON and template files through a caching file reader: the
 * global manifest, ONTAP manifests, deployment templates and mediator update files. Each read
 * builds a fresh CachingFileReader, downloads by name prefix and wraps failures in
 * ConfigException. The permutation builders drive the main data path: they list ONTAP versions,
 * download each version's manifest, expand it against the manifest's licenses and regions, and
 * filter the results by request filters. Global manifest lookups run on every call and share the
 * actor system's execution context.
 */
package com.soltevo.oncloud.config.server

import java.io.File

import akka.actor.ActorSystem
import com.amazonaws.regions.Regions
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.JsonMappingException
import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.environments.Environments
import com.soltevo.oncloud.common.manifest.Manifests.{GlobalManifest, _}
import com.soltevo.oncloud.common.manifest._
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.config.asup_external.ExternalAsupTriggerClient
import com.soltevo.oncloud.config.client.ConfigProtocol._
import com.soltevo.oncloud.config.metadata.MetadataVersion
import com.soltevo.oncloud.config.{ConfigBuildInfo, client}
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.futures.Success
import org.apache.commons.io.FileUtils

import scala.async.Async.{async, await}
import scala.concurrent.{ExecutionContext, Future}
import scala.reflect.ClassTag
import scala.util.control.NonFatal

class ConcreteConfig extends client.ConfigProtocol {
  import ConcreteConfig.{COT_MANIFEST_PREFIX => _, _}

  /**
   * Lazy, so the server's context is first read when a Future is built, not while this object is
   * constructed.
   */
  implicit lazy val ec: ExecutionContext = ConfigActorServer.ec
  implicit lazy val as: ActorSystem = ConfigActorServer.actorSystem

  /**
   * Every call returns a new reader; the extension defaults to "json", and the mediator download
   * passes "deb" for ".deb" files.
   */
  protected def cachingFilerReader(fileExtension: String = "json") = new CachingFileReader(fileExtension)
  protected val awsManifestParser = new AwsManifestParser

  /**
   * Lazy, so the DAO is only created once awsConnectivityProbesTemplate first asks for a probe
   * version.
   */
  lazy val configDao = new ConfigDao(as)

  /**
   * Read once at construction; its toString is the environment key into the global manifest maps.
   */
  val environment: Environments.Value = OCCMProperties.envModeFromPrefs
  val occmVersion = ConfigBuildInfo.occmVersion
  val COT_MANIFEST_PREFIX = "cot.manifest."
  val govCloudCode = Regions.GovCloud.getName
  val icRegionCode = OCCMProperties.icRegionName
  val MEDIATOR_UPDATE_METADATA_PREFIX = "mediator_update-"
  val MEDIATOR_UPDATE_MANIFEST_PREFIX = "mediator.manifest."
  val MEDIATOR_UPDATE_FOLDER = "ontap/mediator-update"
  val JSON_EXTENSION = ".json"
  val DEB_EXTENSION = ".deb"

  /**
   * The cache is evicted first, then all four reads start before the for-comprehension, so they
   * run concurrently. Their values are discarded: the result is Success, or the first failure
   * among the four.
   */
  override def updateCache(): Future[String] = {
    cachingFilerReader().evictAll()

    val globalManifestF = globalManifest
    val externalConfigF = fileFromCacheToJson[OccmExternalConfiguration]("occm.config")
    val cloudOntapTemplatesF = manifestsFromCache(COT_TEMPLATE_PREFIX)
    val cloudOntapManifestsF = manifestsFromCache(COT_MANIFEST_PREFIX)

    for {
      globalManifest <- globalManifestF
      externalConfig <- externalConfigF
      cloudOntapTemplates <- cloudOntapTemplatesF
      cloudOntapManifests <- cloudOntapManifestsF
    } yield Success
  }

  /**
   * Lists files under the prefix and downloads every one concurrently; contents come back in
   * listing order.
   */
  private def manifestsFromCache(manifestPrefix: String) = {
    for {
      s3Infos <- cachingFilerReader().filterBucket(manifestPrefix)
      // Each listed entry becomes a version string through subNameOnly with the prefix length, and
      // the prefix is added back to form the download name.
      manifestsVersions = s3Infos.map(_.subNameOnly("json", manifestPrefix.length))
      manifests <- Future.traverse(manifestsVersions) {
        version => cachingFilerReader().downloadFileContent(s"$manifestPrefix$version").map(_.content)
      }
    } yield manifests
  }

  /**
   * The ClassTag supplies the runtime class the JSON decoder needs, because T is erased.
   */
  private def fileFromCacheToJson[T](filename: String)(implicit ct: ClassTag[T], ec: ExecutionContext): Future[T] = {
    cachingFilerReader().downloadFileContent(filename).map {
      f => JsonSupport.fromJson(f.content, ct.runtimeClass.asInstanceOf[Class[T]])
    }.recover {
        case jpe:JsonParseException =>
          throw ConfigException(s"Failed to parse metadata file $filename", jpe)
        case jme:JsonMappingException =>
          throw ConfigException(s"Failed to parse metadata file $filename", jme)
        case NonFatal(e) =>
          throw ConfigException(s"Failed to retrieve metadata file $filename. ${e.getMessage}", e)
      }
  }

  /**
   * Downloads and decodes the manifest again on each call; every global-manifest method goes
   * through here.
   */
  protected def globalManifest(): Future[GlobalManifest] = fileFromCacheToJson[GlobalManifest]("global.manifest")

  /**
    * @param filters see [[client.ConfigProtocol]]
    */
  override def awsPermutations(all: Boolean, filters: Map[String, Seq[String]]): Future[Seq[AwsConfiguration]] = {
    (new AwsPermutationsBuilder(filters)).permutations(all)
  }

  /**
    * @param filters see [[client.ConfigProtocol]]
    */
  override def awsHaPermutations(all: Boolean, filters: Map[String, Seq[String]]): Future[Seq[AwsHaConfiguration]] = {
    (new AwsHaPermutationsBuilder(filters)).permutations(all)
  }

  /**
    * @param filters see [[client.ConfigProtocol]]
    */
  override def azurePermutations(all: Boolean, filters: Map[String, Seq[String]]): Future[Seq[AzureConfiguration]] = {
    (new AzurePermutationsBuilder(filters)).permutations(all)
  }

  /**
   * Two-level lookup: environment name, then the OCCM version's short string form. A miss at
   * either level throws ConfigException; inside an async block this becomes a failed Future.
   */
  private def cotVersionsForOccmVersion(globalManifest: GlobalManifest, environment: String, occmVersion: String): Seq[String] = {
    globalManifest.cot_versions.get(environment)
      .flatMap(_.get(OccmBuildVersion(occmVersion).asShortStringVersion))
      .getOrElse(throw ConfigException(s"No COT versions defined for current runtime environment $environment and OCCM version $occmVersion"))
  }

  /**
   * Unlike cotVersionsForOccmVersion, this keys by the full occmVersion and returns an empty Seq
   * when either level is missing, instead of failing.
   */
  override def cotUpgradeVersions(): Future[Seq[String]] = {
    for {
      globalManifest <- globalManifest
      cotVersionsToUpgradeTo = globalManifest.cot_versions_to_upgrade_to
      versions = cotVersionsToUpgradeTo.get(environment.toString).flatMap(_.get(occmVersion))
    } yield versions.getOrElse(Seq())
  }

  override def licenses(): Future[Seq[OntapLicenseType]] = {
    globalManifest.map(_.license_types)
  }

  override def awsRegions(inGovCloud: Boolean, inIc: Boolean): Future[Seq[Region]] = {
    // A region passes only when both equality tests match the flags. With both flags false,
    // GovCloud and the IC region are excluded. With inIc true, only the region whose code equals
    // icRegionCode is kept.
    globalManifest.map(_.regions.filter(region => (region.code == govCloudCode) == inGovCloud && (region.code == icRegionCode) == inIc ))
  }

  override def azureRegions(): Future[Seq[Region]] = {
    globalManifest.map(_.azureRegions)
  }

  override def envToOccmVersionToCotVersions() = {
    globalManifest.map(_.cot_versions)
  }

  /**
   * The metadata listing finishes before the manifest listing starts. Each metadata file is paired
   * with the manifest file whose extracted version is equal, or None when no manifest matches. Any
   * non-fatal failure is rewrapped as ConfigException.
   */
  override def mediatorVersions(): Future[Seq[MediatorUpdateVersionMetadata]] = {
    val fileReader = cachingFilerReader();
    (for {
      mediatorUpdates <- fileReader.filterBucket(MEDIATOR_UPDATE_METADATA_PREFIX)
      mediatorUpdateManifests <- fileReader.filterBucket(MEDIATOR_UPDATE_MANIFEST_PREFIX)
    } yield (
      mediatorUpdates.map { file =>
        val mediatorVersion = file.subNameOnly("json", MEDIATOR_UPDATE_METADATA_PREFIX.length)
        val manifestFileNameO = mediatorUpdateManifests
          .find(f => f.subNameOnly("json", MEDIATOR_UPDATE_MANIFEST_PREFIX.length) == mediatorVersion)
          .map(_.nameWithExtension)
        MediatorUpdateVersionMetadata(mediatorVersion, file.lastModified, file.nameWithExtension, manifestFileName = manifestFileNameO)
      }
    )).recover {
      case NonFatal(e) => throw ConfigException(s"Failed to retrieve mediator metadata update files. ${e.getMessage}", e)
    }
  }

  /**
   * An unknown type throws synchronously, before any Future exists, so the caller gets the
   * exception directly and the recover below never sees it. For example, "AwsOntapTemplateType"
   * with version 9.8 downloads "cot.template.9.8".
   */
  def awsTemplate(ontapVersion: String, templateType: String) = {
    val fileName = templateType match {
      case "AwsOntapTemplateType" => s"$COT_TEMPLATE_PREFIX$ontapVersion"
      case "AwsMediatorTemplateType" => s"$COT_MEDIATOR_TEMPLATE_PREFIX$ontapVersion"
      case "AwsSecurityGroupTemplateType" => s"$COT_SECURITY_GROUP_TEMPLATE_PREFIX$ontapVersion"
      case _ => throw new RuntimeException(s"No valid aws template type $templateType")
    }
    // Only download failures reach this recover.
    cachingFilerReader().downloadFileContent(fileName).map(_.content)
      .recover {
        case NonFatal(e) =>
          throw ConfigException(s"Failed to retrieve template for ONTAP version $ontapVersion (type:$templateType). ${e.getMessage}", e)
      }
  }

  /**
   * The HA flag chooses which configured probe version path is read. A failure in that read passes
   * through unchanged, because the recover wraps only the download.
   */
  def awsConnectivityProbesTemplate(isHa: Boolean) = {
    for {
      probeVersion <- configDao.getString( if (isHa) ConfigPaths.CONNECTIVITY_PROBES_VERSION_HA else ConfigPaths.CONNECTIVITY_PROBES_VERSION)(OccmContext())
      fileName = s"$CONNECTIVITY_PROBES_TEMPLATE_PREFIX$probeVersion"
      template <- cachingFilerReader().downloadFileContent(fileName).map(_.content).recover {
        case NonFatal(e) =>
          throw ConfigException(s"Failed to retrieve template for connectivity probe version $probeVersion (filename: $fileName). ${e.getMessage}", e)
      }
    } yield template
  }

  /**
   * Same shape as awsTemplate, without a mediator type; unknown types also throw before a Future
   * is created.
   */
  def azureTemplate(ontapVersion: String, templateType: String) = {
    val fileName = templateType match {
      case "AzureOntapTemplateType" => s"$COT_TEMPLATE_PREFIX$ontapVersion"
      case "AzureSecurityGroupTemplateType" => s"$COT_SECURITY_GROUP_TEMPLATE_PREFIX$ontapVersion"
      case _ => throw new RuntimeException(s"No valid azure template type $templateType")
    }
    cachingFilerReader().downloadFileContent(fileName).map(_.content)
      .recover {
        case NonFatal(e) =>
          throw ConfigException(s"Failed to retrieve azure template for ONTAP version $ontapVersion for type $templateType. ${e.getMessage}", e)
      }
  }

  def occmExternalConfiguration(): Future[OccmExternalConfiguration] = {
    fileFromCacheToJson[OccmExternalConfiguration]("occm.config")
  }

  def updateMediatorFileDownloader(fileName: String, getContent: Boolean): Future[UpdateMediatorFileInfo] = {
    // The extension keeps its leading dot, since it is compared with ".json". A name with no
    // extension throws here synchronously rather than returning a failed Future.
    val fileExtension = com.soltevo.oncloud.simplicator.getExtension(fileName).getOrElse(throw ConfigException(s"Can not extract file name extension from $fileName"))
    if (fileExtension != JSON_EXTENSION && fileExtension != DEB_EXTENSION) { Future.failed(ConfigException(s"Failed to download file with extension $fileExtension")) }
    else {
      // For "m.deb", the name becomes "m" and the reader is built for "deb" (the dot dropped).
      val fileNameNoExtension = fileName.dropRight(fileExtension.length)
      val cacheS3FilerReader = cachingFilerReader(fileExtension.drop(1))
      // The trailing semicolon is needed: without it, the braced block on the next line would be
      // parsed as an argument to createDirectoriesIfNotExists.
      val mediatorUpdateDir = OCCMProperties.createDirectoriesIfNotExists(MEDIATOR_UPDATE_FOLDER);
      {
        if (getContent) {
          // With content requested, the file is read, moved into the update folder, and reported
          // under that folder's path with its content.
          cacheS3FilerReader.downloadFileContent(fileNameNoExtension, generateUniqueName = false, forceDeletion = false)
            .map {
              fileData =>
                moveFileToDirectory(new File(fileData.path), mediatorUpdateDir)
                UpdateMediatorFileInfo(s"${mediatorUpdateDir.getAbsolutePath}/$fileName", Some(fileData.content))
            }
        } else {
          // Without content, only the file is fetched and moved; the result carries no content.
          cacheS3FilerReader.downloadFile(fileNameNoExtension, generateUniqueName = false)
            .map {
              f =>
                moveFileToDirectory(f, mediatorUpdateDir)
                UpdateMediatorFileInfo(s"${mediatorUpdateDir.getAbsolutePath}/${f.getName}", None)
            }
        }
      } recover {
        case NonFatal(e) => throw ConfigException(s"Failed to download mediator update file: $fileName", e)
      }
    }
  }

  def hasAsupExternalTriggerObject(systemId: String): Future[Boolean] = {
    // A new client is made per call; the answer comes entirely from its isTriggered.
    val reader = new ExternalAsupTriggerClient(systemId)
    reader.isTriggered
  }

  def deleteAsupExternalTriggerObject(systemId: String): Future[String] = {
    val deleter = new ExternalAsupTriggerClient(systemId)
    deleter.deleteTrigger(systemId)
  }

  /**
   * A file with the same name already in destDir wins: the source is deleted, if present, rather
   * than moved over it. Otherwise the move creates destDir when it does not exist yet.
   */
  protected def moveFileToDirectory(toRemove: File, destDir: File): Unit = {
    def fileExists(path: String) = new File(path).exists
    if (fileExists(s"${destDir.getAbsolutePath}/${toRemove.getName}")) {
      if (fileExists(toRemove.getPath)) {
        FileUtils.forceDelete(toRemove)
      }
    } else {
      FileUtils.moveFileToDirectory(toRemove, destDir, !destDir.exists())
    }
  }

  /**
   * Subclasses supply the four abstract members as vals. These are only read when permutations
   * runs, after construction has finished, so their initialization order does not matter.
   */
  abstract class PermutationsBuilder[T](filters: Map[String, Seq[String]]) {
    protected val versionFilter: String => Boolean
    protected val manifestParser: ManifestParser { type ManifestType = T }
    protected val configFilter: T => Boolean
    protected val regionsSelector: GlobalManifest => Seq[Region]

    /**
     * Pipeline: load the global manifest; choose and filter versions; sort them newest first;
     * download each manifest concurrently; expand through the parser with licenses and regions;
     * apply configFilter.
     */
    def permutations(all: Boolean): Future[Seq[T]] = {
      for {
        globalManifest <- globalManifest
        licenses = globalManifest.license_types
        regions = this.regionsSelector(globalManifest)
        cotVersions <- versions(all, globalManifest).map(_.filter(this.versionFilter))
        // Only the presence of the LATEST_ONLY key matters; its values are ignored.
        latestOnly = filters contains LATEST_ONLY
        filteredCotVersions = sortedVersionFilteredByLatestIfNeeded(cotVersions, latestOnly)
        cotVersionAndManifests <- Future.traverse(filteredCotVersions) {
          cotVersion => cachingFilerReader().downloadFileContent(s"$COT_MANIFEST_PREFIX$cotVersion").map(_.content).map((cotVersion, _))
        }
        configs = cotVersionAndManifests.flatMap { case (cotVersion, manifest) =>
          this.manifestParser.processOntapManifestSafe(cotVersion, manifest, licenses, regions)
        }
      } yield {
        configs.filter(this.configFilter)
      }
    }

    /**
     * With all set, every manifest in the listing is a candidate. Otherwise the global manifest's
     * list for this environment and OCCM version is used, and a miss fails the Future.
     */
    private def versions(all: Boolean, globalManifest: GlobalManifest): Future[Seq[String]] = {
      async {
        if (all) {
          val s3Infos = await { cachingFilerReader().filterBucket(COT_MANIFEST_PREFIX) }
          s3Infos.map(_.subNameOnly("json", COT_MANIFEST_PREFIX.length))
        } else {
          cotVersionsForOccmVersion(globalManifest: GlobalManifest, environment.toString, occmVersion)
        }
      }
    }

    /**
     * Versions are parsed into MetadataVersion. With latestOnly, entries sharing a sortingKey
     * collapse to the greatest by MetadataVersionOrdering. The order lost by groupBy is restored
     * by the ascending sort and reverse.
     */
    private def sortedVersionFilteredByLatestIfNeeded(cotVersions: Seq[String], latestOnly: Boolean): Seq[String] = {
      val cloudOntapManifestSeq = cotVersions.map(version => (version, MetadataVersion.parse(version)))
      // If two versions share a sortingKey, only the greater of the two is kept.
      val versionAndMetadataSeq = if (latestOnly) { // only retain latest for each version group
        val latestManifest = (manifestsAndVersions: Seq[(String, MetadataVersion)]) => manifestsAndVersions.maxBy(_._2)(MetadataVersion.MetadataVersionOrdering)
        cloudOntapManifestSeq.groupBy { case (_, metadataVersion) => metadataVersion.sortingKey }.mapValues(latestManifest).values.toSeq
      } else cloudOntapManifestSeq
      // sort based on metadata version and reverse to get latest first
      versionAndMetadataSeq.sortBy { case (_, metadataVersion) => metadataVersion }(MetadataVersion.MetadataVersionOrdering).map { case (version, _) => version }.reverse
    }

    /**
      * Combines the given filters into a single predicate; a configuration must pass all of them.
      * Unknown filter keys match every configuration.
      */
    protected def configurationFilter(filters: Map[String, Seq[String]]): Configuration => Boolean = {
      // Each map entry becomes one predicate; the reduce below ANDs them together.
      val filterFunctions = filters map {
        case (VERSION, values) =>
          (config: Configuration) => values.contains(config.ontapVersion)
        case (LICENSE, values) =>
          (config: Configuration) => values.contains(config.license.`type`)
        case (INSTANCE_TYPE, values) =>
          (config: Configuration) => values.contains(config.instanceType)
        // The values are ignored; the filter's mere presence requires defaultInstance to be true.
        case (DEFAULT_INSTANCE_TYPE, _) =>
          (config: Configuration) => config.defaultInstance
        case (REGION, values) =>
          (config: Configuration) => values.contains(config.region.code)
        // All listed features must be present, so an empty list passes every configuration.
        case (FEATURE, values) =>
          (config: Configuration) => values.forall(elem => config.features.contains(elem))
        case _ =>
          (_: Configuration) => true
      }
      // An empty filter map leaves reduceOption with nothing to combine, so the fallback accepts
      // everything.
      filterFunctions.reduceOption((f1, f2) => (config: Configuration) => f1(config) && f2(config)).getOrElse((_: Configuration) => true)
    }
  }

  /**
   * Plain AWS versions are those without an ".ha" or ".azure" suffix, so "9.8.ha" is dropped here.
   */
  class AwsPermutationsBuilder(filters: Map[String, Seq[String]]) extends PermutationsBuilder[AwsConfiguration](filters) {
    override val versionFilter = (version: String) => ! (version.endsWith(".ha") || version.endsWith(".azure"))
    override val manifestParser = new AwsManifestParser
    override val regionsSelector = (globalManifest: GlobalManifest) => globalManifest.regions
    /**
     * AMI takes priority: when present, ami must be listed and the base filter must pass, and
     * ONTAP_MANIFEST_VERSION is ignored. That filter applies only when REGION is also given;
     * otherwise only the base filter runs.
     */
    override val configFilter: AwsConfiguration => Boolean = {
      // compose adapts the shared Configuration predicate to AwsConfiguration by reading its
      // config.
      val configFilterFunc = configurationFilter(filters).compose((awsConfig: AwsConfiguration) => awsConfig.config)
      filters.get(AMI).fold(
        filters.get(ONTAP_MANIFEST_VERSION).fold(configFilterFunc) {
          ontapVersions =>
            if (filters.get(REGION).isEmpty) configFilterFunc else
            (awsConfig: AwsConfiguration) => ontapVersions.contains(awsConfig.config.ontapVersion) && configFilterFunc(awsConfig)
        }
      ) { amis =>
        (awsConfig: AwsConfiguration) => amis.contains(awsConfig.ami) && configFilterFunc(awsConfig)
      }
    }
  }

  /**
   * HA counterpart of AwsPermutationsBuilder: it keeps only ".ha" versions and uses the same AMI,
   * manifest version and region precedence.
   */
  class AwsHaPermutationsBuilder(filters: Map[String, Seq[String]]) extends PermutationsBuilder[AwsHaConfiguration](filters) {
    override val versionFilter = (version: String) => version.endsWith(".ha")
    override val manifestParser = new AwsHaManifestParser
    override val regionsSelector = (globalManifest: GlobalManifest) => globalManifest.regions
    override val configFilter: AwsHaConfiguration => Boolean = {
      val configFilterFunc = configurationFilter(filters).compose((haConfig: AwsHaConfiguration) => haConfig.config)
      filters.get(AMI).fold(
        filters.get(ONTAP_MANIFEST_VERSION).fold(configFilterFunc) {
          ontapVersions =>
            if (filters.get(REGION).isEmpty) configFilterFunc else
              (haConfig: AwsHaConfiguration) => ontapVersions.contains(haConfig.config.ontapVersion) && configFilterFunc(haConfig)
        }
      ) { amis =>
        (haConfig: AwsHaConfiguration) => amis.contains(haConfig.ami) && configFilterFunc(haConfig)
      }
    }
  }

  /**
   * Azure keeps ".azure" versions and draws regions from azureRegions instead of regions.
   */
  class AzurePermutationsBuilder(filters: Map[String, Seq[String]]) extends PermutationsBuilder[AzureConfiguration](filters) {
    override val versionFilter = (version: String) => version.endsWith(".azure")
    override val manifestParser = new AzureManifestParser
    override val regionsSelector = (globalManifest: GlobalManifest) => globalManifest.azureRegions
    override val configFilter: AzureConfiguration => Boolean = {
      val configFilterFunc = configurationFilter(filters).compose((azureConfig: AzureConfiguration) => azureConfig.config)
      // Marketplace version and SKU become extra predicates; any other key yields one that accepts
      // everything.
      val filterFunctions = filters map {
        case (MARKETPLACE_VERSION, values) =>
          (azureConfig: AzureConfiguration) => values.contains(azureConfig.marketplace.version)
        case (MARKETPLACE_SKU, values) =>
          (azureConfig: AzureConfiguration) => values.contains(azureConfig.marketplace.sku)
        case _ =>
          (_: AzureConfiguration) => true
      }
      // Folding from the base filter ANDs it with every marketplace predicate. With no filters,
      // the base predicate accepts all.
      filterFunctions.fold(configFilterFunc) {
        (f1, f2) => (azureConfig: AzureConfiguration) => f1(azureConfig) && f2(azureConfig)
      }
    }
  }
}

/**
 * File-name prefixes are built by concatenation. For example, "cot." + "sec-group." gives
 * "cot.sec-group.", to which a version is appended.
 */
object ConcreteConfig {
  val COT_FILE_PREFIX = "cot."
  val COT_MANIFEST_PREFIX = s"${COT_FILE_PREFIX}manifest."
  val COT_TEMPLATE_PREFIX = s"${COT_FILE_PREFIX}template."
  val COT_SECURITY_GROUP_TEMPLATE_PREFIX = s"${COT_FILE_PREFIX}sec-group."
  val COT_MEDIATOR_TEMPLATE_PREFIX = s"${COT_FILE_PREFIX}mediator."
  val CONNECTIVITY_PROBES_TEMPLATE_PREFIX = "connectivity.probes."
}
