/*
 * Loads deployment metadata (a global manifest, per-version ONTAP manifests, ONTAP templates and
 * an external configuration) from a cached S3 folder, and answers license, instance-type and
 * version questions from it. Reads pass through downloadFileContent and filterFiles, which the
 * concrete finder sends to a caching reader. fromJson parses those reads, and the public methods
 * combine the results. The global manifest picks which ONTAP versions apply to the running
 * environment and build version. License lookups then walk the manifests to tie an AMI id and
 * instance type to a license entry in the global manifest.
 */
package com.soltevo.oncloud.metadata

import com.amazonaws.regions.Regions
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.JsonMappingException
import com.soltevo.oncloud.common.utils.SupportServicesConfig
import com.soltevo.oncloud.config.BuildInfo
import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl}
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.metadata.MetadataVersion._
import com.soltevo.oncloud.metadata.VsaMetadataFinder._
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._
import com.soltevo.oncloud.modules.operations.aws.{AwsClient, AwsModule}
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.rest.metadata.model._
import com.soltevo.oncloud.simplicator.SimplicatorSettings.Environments
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.aws.Messages.S3ObjectInfo
import com.soltevo.oncloud.simplicator.{SimplicatorSettings => Settings}
import com.soltevo.oncloud.update.CloudOntapUpdateS3Operations
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future.traverse
import scala.concurrent.{ExecutionContext, Future}
import scala.reflect.ClassTag

/**
 * Manifest and template files are named by appending an ONTAP version to these prefixes, for
 * example "cot.manifest." followed by the version.
 */
object VsaMetadataFinder {
  val COT_FILE_PREFIX = "cot."
  val COT_MANIFEST_PREFIX = s"${COT_FILE_PREFIX}manifest."
  val COT_TEMPLATE_PREFIX = s"${COT_FILE_PREFIX}template."

  /**
   * Sends every read and listing to the caching reader, so repeat reads hit the cache until
   * updateCache evicts it.
   */
  class ConcreteVsaMetadataFinder extends VsaMetadataFinder {
    override def rootBucket: String = Settings.rootBucketName

    /**
     * Must stay a def returning a constant, because the trait builds its caching reader from
     * s3Folder before any subclass val would be initialised.
     */
    override def s3Folder: String = "occm/cot/"

    override def downloadFileContent(name: String)(implicit ec: ExecutionContext): Future[String] = {
      cacheingS3FilerReader.readFile(name)
    }

    override def filterFiles(filter: String)(implicit ec: ExecutionContext): Future[Seq[S3ObjectInfo]] = {
      cacheingS3FilerReader.filterBucket(filter)
    }
  }
}

trait VsaMetadataFinder extends MetadataFileReader with AwsClient with Loggable {

  /**
   * Built during trait initialisation from s3Folder and shared by all reads, so evicting it
   * affects every later call.
   */
  protected val cacheingS3FilerReader = new CacheingS3FileReader("json", s3Folder)

  lazy val currentEnvironment: Environments.Value = Settings.envMode

  lazy val currentOccmVersion: String = BuildInfo.version.toString

  val govCloudCode = Regions.GovCloud.getName

  lazy val supportServicesConfig = new SupportServicesConfig(awsClient)

  /**
   * An anonymous operations instance with its own audit facade and AWS module; updateCache uses it
   * only to walk the ONTAP upgrade files.
   */
  val ontapUpdateS3Operations = new CloudOntapUpdateS3Operations {
    implicit val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl

    override lazy val awsModule: AwsModule = AwsModule()(actorSystem)
  }

  /**
   * The cache is evicted first so the reads below refill it from S3. The upgrade-file traversal
   * runs only after all four reads succeed, and any failure fails the returned future.
   */
  def updateCache(): Future[Unit] = {
    cacheingS3FilerReader.evictAll()
    // all reads are started before they are combined
    val globalManifestF = globalManifestFromCache()
    val externalConfigF = occmExternalConfigurationFromCache()
    val cloudOntapTemplatesF = allOntapTemplatesFromCache()
    val cloudOntapManifestsF = allOntapManifestsFromCache()
    for {
      globalManifest <- globalManifestF
      externalConfig <- externalConfigF
      cloudOntapTemplates <- cloudOntapTemplatesF
      cloudOntapManifests <- cloudOntapManifestsF
      _ <- ontapUpdateS3Operations.traverseOfONTAPUpgradeFilesS3()
    } yield ()
  }

  /**
   * Any failure, including a parse error already wrapped by fromJson, is rewrapped with a message
   * naming the global manifest.
   */
  def globalManifestFromCache(): Future[GlobalManifest] = fromJson[GlobalManifest]("global.manifest").recoverWith {
    case t: Throwable => throw new InvalidMetadataException(s"Failed to retrieve global manifest. ${t.getMessage}", t)
  }

  /*
  The occm.config json file should contain json with the same structure as OccmExternalConfiguration
   */
  def occmExternalConfigurationFromCache(): Future[OccmExternalConfiguration] = fromJson[OccmExternalConfiguration]("occm.config")
    .recoverWith {
    case t: Throwable => throw new InvalidMetadataException(s"Failed to retrieve external configuration. ${t.getMessage}", t)
  }

  /**
   * The file name is the manifest prefix followed by the version, for example "cot.manifest." plus
   * "9.1".
   */
  def ontapManifestFromCache(version: String): Future[CloudOntapManifest] = fromJson[CloudOntapManifest](s"$COT_MANIFEST_PREFIX$version").recoverWith {
    case t: Throwable => throw new InvalidMetadataException(s"Failed to retrieve manifest for Cloud ONTAP version $version. ${t.getMessage}", t)
  }

  /**
   * Lists the manifest files, turns each listing entry back into the version part appended to the
   * prefix, then reads all of them concurrently. One bad file fails the whole result.
   */
  def allOntapManifestsFromCache(): Future[Seq[CloudOntapManifest]] = {
    for {
      manifestsVersion <- filterFiles(COT_MANIFEST_PREFIX).map(_.map(_.subNameOnly("json", COT_MANIFEST_PREFIX.length)))
      manifests <- traverse(manifestsVersion) { version =>
        fromJson[CloudOntapManifest](s"$COT_MANIFEST_PREFIX$version")
      }
    } yield manifests
  }

  /**
   * Works like allOntapManifestsFromCache but returns the raw template text unparsed, in listing
   * order.
   */
  def allOntapTemplatesFromCache(): Future[Seq[String]] = {
    for {
      templatesVersions <- filterFiles(COT_TEMPLATE_PREFIX).map(_.map(_.subNameOnly("json", COT_TEMPLATE_PREFIX.length)))
      templates <- traverse(templatesVersions) { version =>
        downloadFileContent(s"$COT_TEMPLATE_PREFIX$version")
      }
    } yield templates
  }

  def ontapTemplateFromCache(version: String): Future[String] = {
    downloadFileContent(s"$COT_TEMPLATE_PREFIX$version").recoverWith {
      case t: Throwable => throw new InvalidMetadataException(s"Failed to retrieve template for Cloud ONTAP version $version", t)
    }
  }

  def getTemplate(ontapVersion: String): Future[String] = {
    ontapTemplateFromCache(ontapVersion)
  }

  /**
   * Both reads start before they are combined. Manifests are sorted by MetadataVersionOrdering and
   * then reversed, so the newest version comes first.
   */
  def readAllManifests(): Future[MetadataResponse] = {
    val globalManifestF = globalManifest
    val ontapManifestsF = allOntapManifestsFromCache()

    for {
      globalManifest <- globalManifestF
      ontapManifests <- ontapManifestsF
    } yield {
      MetadataResponse(globalManifest, sortManifests(ontapManifests).reverse)
    }
  }

  /**
   * In GovCloud, only manifests with at least one AMI in the GovCloud region are kept. Otherwise
   * every manifest selected by the global manifest is returned.
   */
  def readLatestManifestsByCurrentGlobalManifest: Future[MetadataResponse] = {
    def filteredManifests(inGovCloud: Boolean, manifests: Seq[CloudOntapManifest]): Seq[CloudOntapManifest] = {
      if (inGovCloud) {
        // GovCloud is detected here from the already filtered regions of globalManifest, which
        // keeps GovCloud only when running there.
        manifests.filter(_.license_to_ami_mapping.exists(_.amis.exists(_.region == govCloudCode)))
      } else manifests
    }

    for {
      global <- globalManifest
      manifests <- ontapManifestsByGlobalManifest(global)
    } yield MetadataResponse(global, filteredManifests(global.regions.exists(_.code == govCloudCode), manifests))
  }

  def ontapManifestByOntapVersion(ontapVersion: String): Future[CloudOntapManifest] = {
    ontapManifestFromCache(ontapVersion)
  }

  def ontapManifestsByGlobalManifest(globalManifest: GlobalManifest): Future[Seq[CloudOntapManifest]] =
    latestOntapManifestsByVersions(manifestsForCurrentVersion(globalManifest))

  /**
   * Blank or null string fields fall back to fixed defaults, and a missing features object gets
   * empty flags. Any failure to read or parse the file yields the default configuration object
   * instead of a failed future.
   */
  def occmExternalConfiguration: Future[OccmExternalConfiguration] = {
    def getValue(value: String, defaultValue: String) = {
      Option(value).filter(_.trim.nonEmpty).getOrElse(defaultValue)
    }

    def getValueBoolean(value: Boolean, defaultValue: Boolean) = {
      Option(value).getOrElse(defaultValue)
    }

    occmExternalConfigurationFromCache().map { occmConfig =>
      val email = getValue(occmConfig.email, "contact@product.example")
      val awsProductPage = getValue(occmConfig.aws_product_page, "https://aws.amazon.com/marketplace/pp/B00OMA42XU")
      val intercomProductId = getValue(occmConfig.intercom_prod_app_id, "INTERCOM_PROD_APP_ID")
      val intercomTestId = getValue(occmConfig.intercom_test_app_id, "INTERCOM_TEST_APP_ID")
      val liveChatLicense = getValue(occmConfig.livechat_license, "LIVECHAT_LICENSE")
      val occmFeatures = if (Option(occmConfig.features).isDefined) occmConfig.features else OccmFeaturesFlags()
      val intercom = getValueBoolean(occmFeatures.intercom, defaultValue = false)
      val awsEnvironmentCollector = getValueBoolean(occmFeatures.aws_environment_collector, defaultValue = false)

      OccmExternalConfiguration(email, awsProductPage, intercomProductId, intercomTestId, liveChatLicense,
        OccmFeaturesFlags(
          intercom = intercom,
          aws_environment_collector = awsEnvironmentCollector
        )
      )
    }.recover {
      case _: Throwable => OccmExternalConfiguration.defaultOccmExternalConfiguration
    }
  }

  /**
   * Keeps one version per sorting key. Versions are grouped by the sorting key of their parsed
   * MetadataVersion, and the maximum of each group survives. For example, if two listed versions
   * share a key, only the higher one by MetadataVersionOrdering remains. The survivors are sorted
   * newest first and their manifests fetched concurrently, so the result keeps that order.
   */
  def latestOntapManifestsByVersions(ontapVersionsToReadManifestForF: Future[Seq[String]]) = {
    val versionsFilteredF = ontapVersionsToReadManifestForF.map { ontapVersionsToReadManifestFor =>
      val cloudOntapManifestSeq: Seq[(String, MetadataVersion)] = ontapVersionsToReadManifestFor.map(version => (version, parse(version)))
      val ontapVersionKeyToManifestsAndVersions: Map[SortingKey, Seq[(String, MetadataVersion)]] = cloudOntapManifestSeq.groupBy(_._2.sortingKey)
      val versionAndMetadataSeq: Seq[(String, MetadataVersion)] = ontapVersionKeyToManifestsAndVersions.mapValues(latestManifest).values.toSeq
      versionAndMetadataSeq.sortBy(_._2)(MetadataVersionOrdering).map(_._1).reverse
    }
    versionsFilteredF.flatMap { versionsFiltered =>
      Future.traverse(versionsFiltered) {
        version => ontapManifestFromCache(version)
      }
    }
  }

  /**
   * maxBy throws on an empty sequence, but groupBy never produces an empty group.
   */
  private def latestManifest: Seq[(String, MetadataVersion)] => (String, MetadataVersion) = {
    manifestsAndVersions => manifestsAndVersions.maxBy(_._2)(MetadataVersionOrdering)
  }

  /**
   * Sorts ascending by the parsed ontap_version. Callers reverse it to get newest first.
   */
  def sortManifests(manifests: Seq[CloudOntapManifest]): Seq[CloudOntapManifest] = {
    manifests.map { m => (parse(m.ontap_version), m) }.sortBy(_._1)(MetadataVersionOrdering).map(t => t._2)
  }

  /**
   * cot_versions is looked up first by the environment name and then by the build version. A miss
   * at either level logs and returns a failed future rather than an empty list.
   */
  private def manifestsForCurrentVersion(globalManifest: GlobalManifest): Future[Seq[String]] = {

    globalManifest.cot_versions.get(currentEnvironment.toString)
      .fold[Future[Seq[String]]] {
      logger.error(s"No COT versions defined for the current runtime environment $currentEnvironment")
      Future.failed(InvalidMetadataException("No eligible COT versions found for the current environment"))
    } {
      cotVersionsByOccmVersion =>
        cotVersionsByOccmVersion.get(currentOccmVersion)
          .fold[Future[Seq[String]]] {
          logger.error(s"No COT versions defined for current runtime environment $currentEnvironment and OCCM version $currentOccmVersion")
          Future.failed(InvalidMetadataException("No eligible COT versions found for current version"))
        } {
          cotVersions => Future.successful(cotVersions)
        }
    }
  }

  /**
   * Only JSON parse and mapping errors are wrapped here, and download failures pass through
   * unchanged. The ClassTag supplies the runtime class the JSON library needs.
   */
  def fromJson[T](filename: String)(implicit ct: ClassTag[T], ec: ExecutionContext): Future[T] =
    downloadFileContent(filename).map(f => JsonSupport.fromJson[T](f, ct.runtimeClass.asInstanceOf[Class[T]])).recover {
      case e: JsonParseException => throw new InvalidMetadataException(s"Failed to parse metadata file $filename", e)
      case e: JsonMappingException => throw new InvalidMetadataException(s"Failed to parse metadata file $filename", e)
    }

  /**
    * Reads the global manifest object and filters regions and sorts license types
    *
    * @return updated global manifest object
    */
  def globalManifest: Future[GlobalManifest] = {
    val globalF = globalManifestFromCache()
    val inGovCloudF = supportServicesConfig.runningInGovCloud

    for {
      inGovCloud <- inGovCloudF
      global <- globalF
    } yield global.copy(
      // sorting license types by capacity
      global.license_types.sortBy(_.capacityLimit),

      // filtering out unsupported regions
      global.regions.filter(region => (region.code == govCloudCode) == inGovCloud)
    )
  }

  /**
   * Resolves the version through the file listing, using the first match. An empty listing fails
   * the returned future with InvalidMetadataException.
   */
  def template(ontapVersion: String): Future[String] = {
    filterFiles(s"$COT_TEMPLATE_PREFIX$ontapVersion").flatMap { s3Objects =>
      s3Objects.headOption.fold(throw InvalidMetadataException(s"No template was found for ONTAP version $ontapVersion")) {
        s3Object => getTemplate(s3Object.subNameOnly("json", COT_TEMPLATE_PREFIX.length))
      }
    }
  }

  /**
   * A null list of encryption-enabled instance types means no instance type supports encryption.
   */
  def isEncryptionEnabled(manifest: CloudOntapManifest, instanceType: String): Boolean = {
    (manifest.encryption_enabled_instance_types != null) && manifest.encryption_enabled_instance_types.contains(instanceType)
  }

  /**
   * Manifests arrive newest first, so the newest manifest holding a license with this AMI decides
   * the instance types. If none holds it, the future fails. The partition keeps the original order
   * inside each group.
   */
  def instanceTypesForAmi(imageId: String): Future[Seq[InstanceTypeInfo]] = {
    val appropriateLicense = readAllManifests()
      .map(_.ontapManifests)
      .map(manifests => {
        manifests
          .flatMap(manifest => {
            manifest.license_to_ami_mapping
              .find(license => license.amis.exists(_.ami_id == imageId))
              .map(_.instance_types)
              .map(instanceTypes => instanceTypes.map(instanceType => {
                InstanceTypeInfo(instanceType, isEncryptionEnabled(manifest, instanceType))
              }))
          })
          .headOption
      })
    // sort instance types so that m4 will appear first
    appropriateLicense.map(_.getOrElse(throw InvalidMetadataException(s"Could not find the license for imageId $imageId"))
      .partition(_.instanceType.contains("m4")))
      .map { case (m4s, others) => m4s ++ others }
  }

  /**
   * Uses the first instance of the stack. An empty result fails the future with the exception
   * raised by head.
   */
  def licenseByVsaWe(vsaWe: VsaWorkingEnvironment): Future[OntapLicenseType] =
    for {
      instance <- awsClient.instancesByStackId(vsaWe.awsCredentials, vsaWe.region, vsaWe.stackId).map(_.head)
      manifests <- readAllManifests
    } yield
      licenseByManifest(instance.imageId, instance.instanceType, manifests)

  /**
   * Among the licenses mapped to the AMI, the first whose instance types include the given type
   * wins, and its type is resolved in the global manifest. No match throws synchronously.
   */
  def licenseByManifest(imageId: String, instanceType: String, manifests: MetadataResponse): OntapLicenseType = {
    val targetLicense = licenseAndInstanceTypes(imageId, manifests)
      .find(licenseAndInstance => {
        licenseAndInstance.instanceTypes.exists(_.instanceType == instanceType)
      })

    targetLicense.fold(throw InvalidMetadataException(s"Could not determine license and max capacity for instance with ami-id $imageId, instance type $instanceType. license not found in the cot manifest")
    )(licenseAndInstance => {
      licenseByType(licenseAndInstance.licenseType, manifests.globalManifest)
    })
  }

  /**
   * Matches on the license type string, and the first match wins. A missing type throws
   * InvalidMetadataException.
   */
  def licenseByType(licenseType: String, globalManifest: GlobalManifest): OntapLicenseType = {
    globalManifest.license_types
      .find(_.`type` == licenseType)
      .fold(throw InvalidMetadataException(s"Could not find license $licenseType in the global manifest"))(license => license)
  }

  def licenseAndInstanceTypes(imageId: String, manifests: MetadataResponse): Seq[LicenseAndInstanceType] = {
    // Scans manifests in the given order and returns the first whose licenses contain the AMI. A
    // null license mapping counts as no match rather than an error.
    def findTargetManifest(imageId: String, manifests: MetadataResponse): CloudOntapManifest = {
      val ontapManifests = manifests.ontapManifests

      val manifestsLicenseAmi = for (manifest <- ontapManifests) yield (manifest, manifest.license_to_ami_mapping)

      manifestsLicenseAmi.find { ma =>
        val licenses = ma._2
        Option(licenses).fold(false) { l =>
          l.exists(license =>
            license.amis.exists(_.ami_id == imageId))
        }
      }.map(_._1)
        .getOrElse(throw InvalidMetadataException(s"Could not find an ONTAP manifest with a license that contains the ami-id $imageId"))
    }

    // Merges a manifest's license entry with the global license record. Capacity is converted to
    // the model type, and encryption support is marked per instance type.
    def populateLicenseAndInstanceType(licenseToAmis: LicenseToAmis, cotManifest: CloudOntapManifest, globalManifest: GlobalManifest) = {
      val license = licenseByType(licenseToAmis.license_type, globalManifest)
      LicenseAndInstanceType(license.`type`, license.name, license.description,
        Capacity.simplicatorCapacity2ModelCapacity(license.capacityLimit),
        licenseToAmis.instance_types.map(instanceType =>
              InstanceTypeInfo(instanceType, isEncryptionEnabled(cotManifest, instanceType))))
    }

    // Every license entry in the chosen manifest that lists the AMI produces one result, and the
    // lookup throws if its type is absent from the global manifest.
    val targetManifest = findTargetManifest(imageId, manifests)
    targetManifest.license_to_ami_mapping.filter(licenseToAmis => {
      licenseToAmis.amis.exists(_.ami_id == imageId)
    }).map(licenseToAmis => populateLicenseAndInstanceType(licenseToAmis, targetManifest, manifests.globalManifest))
  }
}

/**
 * A license from the global manifest paired with the instance types that one manifest allows for
 * it.
 */
case class LicenseAndInstanceType(licenseType: String, name: String, description: String, capacityLimit: Capacity, instanceTypes: Seq[InstanceTypeInfo])

/**
 * An instance type, whether the manifest lists it as encryption-enabled, and the features its
 * configuration lists (the S3 manifests list none).
 */
case class InstanceTypeInfo(instanceType: String, supportsEncryption: Boolean, supportedFeatures: Set[String] = Set.empty)

/**
 * The read contract the finder relies on: fetching a file's text by name and listing the objects
 * that match a filter within rootBucket and s3Folder.
 */
trait MetadataFileReader extends AwsClient {
  def downloadFileContent(name: String)(implicit ec: ExecutionContext): Future[String]

  def filterFiles(filter: String)(implicit ec: ExecutionContext): Future[Seq[S3ObjectInfo]]

  def rootBucket: String

  def s3Folder: String
}
