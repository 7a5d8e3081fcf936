/*
 * Resolves the ONTAP deployment configurations ("permutations") that the ConfigClient serves for
 * single-node AWS, AWS HA and Azure environments. The companion object builds the global metadata
 * response, answers license lookups and finds the AMI for a request, and its apply picks the
 * subclass that matches an environment's vsaType. Each subclass finds the running environment's
 * own configuration from cloud data: instance tags, image and type on AWS, or deployment
 * parameters and VM size on Azure. The abstract class then uses that configuration to pick the
 * next license upgrade by capacity limit.
 */
package com.soltevo.oncloud.config

import com.soltevo.oncloud.common.manifest.Manifests._
import com.soltevo.oncloud.capacity.CapacityActionsOperations.ChangeLicenseParameters
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.manifest.{ AwsCommonConfiguration, AzureConfiguration, CommonConfiguration }
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.config.client.ConfigProtocol._
import com.soltevo.oncloud.config.metadata.MetadataVersion
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.metadata.{ InstanceTypeInfo, InvalidMetadataException, LicenseAndInstanceType }
import com.soltevo.oncloud.operations.workingenvironments.AzureHelperMethods
import com.soltevo.oncloud.rest.common.model.Capacity._
import com.soltevo.oncloud.rest.metadata.model.{ CloudOntapManifest, LicenseToAmis, MetadataResponse, RegionalAmi, VsaMetadataRequest }
import com.soltevo.oncloud.server.OccmActorServer
import com.soltevo.oncloud.workingenvironment.model.{ VsaWorkingEnvironment, VsaWorkingEnvironmentType }
import VsaWorkingEnvironmentType._
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.simplicator.client.aws.Messages.Instance
import com.soltevo.oncloud.azure.AzureClient
import com.soltevo.oncloud.simplicator.client.azure.{ AzureMessages, AzureProtocol }

import scala.concurrent.{ ExecutionContext, Future }

object ConfigService {
  /**
   * Every map and flatMap in the object runs on this context; being lazy, the server's context is
   * only read on first use.
   */
  implicit lazy val ec: ExecutionContext = OccmActorServer.ec
  /**
   * A def, so each reference builds a new ConfigClient; readAllManifests alone creates five.
   */
  def configClient: ConfigClient = new ConfigClient()

  def readAllManifests(): Future[MetadataResponse] = {
    /**
     * From a list of permutations, generated a CloudOntapManifest containing RegionalAmis and LicensesToAmis for
     * the given cot version.
     */
    def processPermutations(version: String, perms: Seq[AwsCommonConfiguration]): CloudOntapManifest = {
      // Taken from the first permutation only; groupBy never yields an empty group, so head cannot
      // fail here.
      val allowedToUpgradeFrom = perms.head.config.upgradeableFrom
      val encryptionEnabledInstanceTypes = perms.filter(_.config.features.contains(ENCRYPTION_FEATURE)).map(_.config.instanceType).distinct
      // Region and AMI pairs are split by whether the license needs a platform license, and each
      // license later gets the whole list for its side, not just its own AMIs.
      val paygoRegionalAmis = perms.collect {
        case configuration if !configuration.config.license.platformLicenseRequired =>
          RegionalAmi(configuration.config.region.code, configuration.ami)
      }.distinct
      val byolRegionalAmis = perms.collect {
        case configuration if configuration.config.license.platformLicenseRequired =>
          RegionalAmi(configuration.config.region.code, configuration.ami)
      }.distinct
      // Pairs are (instanceType, !defaultInstance), so sorting on the Boolean puts defaults first:
      // (a,true),(b,false) sorts to b, a. Distinct runs on the pairs, so a type that is both
      // default and non-default in different permutations is listed twice.
      val licenseToAmis = perms.groupBy(config => config.config.license)
        .map {
          case (license, licensePerms) =>
            val instanceTypesWithDefault = licensePerms.map {
              licencePerm => (licencePerm.config.instanceType, !licencePerm.config.defaultInstance)
            }.distinct
            LicenseToAmis(license.`type`, instanceTypesWithDefault.sortBy(_._2).map(_._1),
              if (license.platformLicenseRequired)
                byolRegionalAmis
              else
                paygoRegionalAmis
            )
        }

      CloudOntapManifest(version, allowedToUpgradeFrom, encryptionEnabledInstanceTypes, licenseToAmis.toSeq)
    }

    // The steps run one after another, each starting when the previous future completes; any
    // failed call fails the whole response.
    for {
      licenses <- configClient.licenses()
      regions <- configClient.awsRegions()
      cotVersionsMap <- configClient.envToOccmVersionToCotVersions()
      // LATEST_ONLY is sent with an empty value list for both AWS and HA permutations.
      awsPermutations <- configClient.awsPermutations(Map(LATEST_ONLY -> Seq()))
      haPermutations <- configClient.awsHaPermutations(Map(LATEST_ONLY -> Seq()))
      // AWS and HA are grouped separately, so one version string present in both yields two
      // manifests; the AWS manifests come first in the concatenated result.
      cotManifestsAws = awsPermutations.groupBy(_.config.ontapVersion).map {
        case (version, perms) => processPermutations(version, perms)
      }
      cotManifestsHa = haPermutations.groupBy(_.config.ontapVersion).map {
        case (version, perms) => processPermutations(version, perms)
      }
    } yield MetadataResponse(com.soltevo.oncloud.rest.metadata.model.GlobalManifest(GlobalManifest(licenses, regions, Seq(), cotVersionsMap, Map())), (cotManifestsAws ++: cotManifestsHa).toSeq)
  }

  /**
   * VsaWorkingEnvironmentType.withName throws for a vsaType that is not an enum name, and a known
   * value other than these three fails the match.
   */
  def apply(vsa: VsaWorkingEnvironment): BaseClient with ConfigService { type Configuration >: AwsCommonConfiguration with AzureConfiguration <: CommonConfiguration } = {
    VsaWorkingEnvironmentType.withName(vsa.vsaType) match {
      case AWS => new AwsConfigService(vsa)
      case AWSHA => new AwsHaConfigService(vsa)
      case AZURE => new AzureConfigService(vsa)
    }
  }

  /**
   * Gets the reserved capacity of a certain License Type
   * @param licenseType License Type
   * @return Capacity of the license
   */
  def capacityFor(licenseType: String): Future[Capacity] = {
    getLicenseType(licenseType).map(_.capacityLimit)
  }

  def capacityStringFor(licenseType: String): Future[String] = {
    // toInt drops any fractional part of the size, so 1.5 becomes "1".
    getLicenseType(licenseType).map(_.capacityLimit.size.toInt.toString)
  }

  def requireLicense(licenseType: String): Future[Boolean] = {
    getLicenseType(licenseType).map(_.platformLicenseRequired)
  }

  /**
   * Fetches the full license list on every call; an unknown type fails the future with
   * IllegalArgumentException listing the valid types.
   */
  def getLicenseType(licenseType: String): Future[OntapLicenseType] = {
    configClient.licenses().map { licenses =>
      licenses.find(_.`type` == licenseType).getOrElse(
        throw new IllegalArgumentException(s"License type $licenseType is not supported; Valid licenses are {${licenses.map(_.`type`).mkString(", ")}}")
      )
    }
  }

  def validateMetadataRequestAndFindAmiToUse(vsaMetadata: VsaMetadataRequest, region: String): Future[String] = {
    // Routed on the version's last dot-separated part, so an Azure-suffixed version still queries
    // AWS permutations here.
    val configurations: Future[Seq[AwsCommonConfiguration]] = permutationsAwsTypeByOntapVersion(vsaMetadata.ontapVersion, Map(
      VERSION -> Seq(vsaMetadata.ontapVersion),
      LICENSE -> Seq(vsaMetadata.licenseType),
      INSTANCE_TYPE -> Seq(vsaMetadata.instanceType),
      REGION -> Seq(region)
    ))
    // Only the first matching permutation is used; no match fails the future with
    // InvalidMetadataException.
    val configuration = configurations.map(configs => configs.headOption.getOrElse {
      throw InvalidMetadataException(s"There is no valid configuration for Ontap Version ${vsaMetadata.ontapVersion}, " +
        s"license ${vsaMetadata.licenseType}, instance type ${vsaMetadata.instanceType}, region $region.")
    })

    configuration.map(_.ami)
  }

  def azureMetadataConfiguration(vsaMetadata: VsaMetadataRequest, region: String): Future[AzureConfiguration] = {
    // Azure permutations are queried directly whatever the version's suffix, and the whole
    // configuration is returned rather than an image id.
    configClient.azurePermutations(Map(
      VERSION -> Seq(vsaMetadata.ontapVersion),
      LICENSE -> Seq(vsaMetadata.licenseType),
      INSTANCE_TYPE -> Seq(vsaMetadata.instanceType),
      REGION -> Seq(region)
    )).map {
      configs =>
        configs.headOption.getOrElse(
          throw InvalidMetadataException(
            s"There is no valid configuration for Ontap Version ${vsaMetadata.ontapVersion}, " +
              s"license ${vsaMetadata.licenseType}, instance type ${vsaMetadata.instanceType}, region $region."
          )
        )
    }
  }

  def encryptionSupportedInstanceTypes(ontapVersion: String): Future[Seq[String]] = {
    // Unlike the AMI lookup, this routing also reaches Azure permutations.
    permutationsTypeByOntapVersion(ontapVersion, Map(
      VERSION -> Seq(ontapVersion)
    )).map {
      _.filter(_.config.features.contains(ENCRYPTION_FEATURE)).
        map(_.config.instanceType).distinct
    }
  }

  def permutationsTypeByOntapVersion[T >: CommonConfiguration](ontapVersion: String, filters: Map[String, Seq[String]]): Future[Seq[T]] = {
    // "9.8.ha" gives "ha", while "9.8" gives "8" and falls to the default case; a string without
    // dots is compared whole.
    ontapVersion.split('.').last match {
      case "ha" => configClient.awsHaPermutations(filters)
      case "azure" => configClient.azurePermutations(filters)
      case _ => configClient.awsPermutations(filters)
    }
  }

  def permutationsAwsTypeByOntapVersion[T >: AwsCommonConfiguration](ontapVersion: String, filters: Map[String, Seq[String]]): Future[Seq[T]] = {
    // Any suffix other than "ha", including "azure", selects plain AWS permutations.
    ontapVersion.split('.').last match {
      case "ha" => configClient.awsHaPermutations(filters)
      case _ => configClient.awsPermutations(filters)
    }
  }

}

/**
 * Subclasses fix Configuration to their cloud's type and supply permutations, configurationByVsa,
 * permutationsForCurrentVsaMarketplace and licenseAndInstanceTypesForVsa; the shared methods build
 * on these.
 */
abstract class ConfigService(vsa: VsaWorkingEnvironment) extends Loggable {
  implicit val ec: ExecutionContext
  type Configuration <: CommonConfiguration
  /**
   * One client per service instance, created on first use and separate from the companion
   * object's.
   */
  lazy val configClient = new ConfigClient()

  def permutations(filters: Map[String, Seq[String]], all: Boolean): Future[Seq[Configuration]]

  /**
   * Both this and licenseByVsa make a full configurationByVsa lookup on each call.
   */
  def ontapVersionByVsa(): Future[String] = configurationByVsa().map(_.config.ontapVersion)

  def licenseByVsa(): Future[OntapLicenseType] = configurationByVsa().map(_.config.license)

  def configurationByVsa(): Future[Configuration]

  def permutationsForCurrentVsaMarketplace: Future[Seq[Configuration]]

  def licenseAndInstanceTypesForVsa(): Future[Seq[LicenseAndInstanceType]]

  /**
   * Only licenses that need no platform license get an upgrade suggestion; the others return None
   * without fetching permutations.
   */
  def licenseAndInstanceParametersToUpgradeByVsa(): Future[Option[ChangeLicenseParameters]] = {
    for {
      vsaLicense <- licenseByVsa()
      isByol = vsaLicense.platformLicenseRequired
      changeLicenseParametersO <- if (!isByol)
        licenseAndInstanceToUpgradeByVsa(vsaLicense)
      else
        Future.successful(None)

    } yield changeLicenseParametersO
  }

  /**
   * Empty input is returned as is because maxBy throws on an empty collection.
   */
  def keepOnlyLatestVersion(configurations: Seq[Configuration]): Seq[Configuration] = {
    if (configurations.isEmpty)
      configurations

    else {
      // Versions are compared by MetadataVersion.parse, but kept by exact string equality with the
      // winning version string.
      val maxOntapVersion = configurations.
        map(config => (config.config.ontapVersion, MetadataVersion.parse(config.config.ontapVersion))).maxBy(_._2)._1
      configurations.filter(_.config.ontapVersion == maxOntapVersion)
    }
  }

  /**
   * Takes this environment's permutations, keeps the latest version and non-platform-license ones,
   * picks the next license up and then its instance type.
   */
  def licenseAndInstanceToUpgradeByVsa(vsaLicense: OntapLicenseType): Future[Option[ChangeLicenseParameters]] = {
    for {
      configurations <- permutationsForCurrentVsaMarketplace
      configurationsWithLatestVersion = keepOnlyLatestVersion(configurations)
      noByolConfs = configurationsWithLatestVersion.filter(!_.config.license.platformLicenseRequired)
      newLicenseType = licenseTypeToUpgrade(noByolConfs.map(_.config.license).distinct, vsaLicense)
      defaultInstanceForNewLicense = newLicenseType.map { licenseType =>

        def getNewInstanceType: String = {
          val configurationsPerLicenseType = noByolConfs.filter(_.config.license.`type` == licenseType.`type`)
          // The license's default instance is preferred, then its first permutation in order.
          val newConfiguration = configurationsPerLicenseType.find(_.config.defaultInstance).getOrElse {
            configurationsPerLicenseType.headOption.getOrElse {
              throw new RuntimeException(s"No supported instance type found for License $licenseType for vsa ${vsa.name} in region ${vsa.region}")
            }
          }
          newConfiguration.config.instanceType
        }

        // getNewInstanceType is called once here inside the future's map, so its exception fails
        // the returned future.
        ChangeLicenseParameters(licenseType, newInstanceType = getNewInstanceType)
      }
    } yield defaultInstanceForNewLicense
  }

  def licenseTypeToUpgrade(licenses: Seq[OntapLicenseType], vsaLicense: OntapLicenseType): Option[OntapLicenseType] = {
    logger.info(s"List of licenses is: $licenses and vsaLicense is $vsaLicense")
    // Sorted ascending by capacity, and sortBy is stable, so licenses with equal limits keep their
    // input order.
    val sortedByCapacityLimit = licenses.sortBy(_.capacityLimit)
    val ontapLicenseIndex = sortedByCapacityLimit.indexWhere(_.`type` == vsaLicense.`type`)
    // The highest-capacity license has nothing above it. For limits 2, 10 and 368, a 10 license
    // gets 368 and a 368 license gets None.
    if (ontapLicenseIndex + 1 == sortedByCapacityLimit.length) {
      logger.info(s"No license to upgrade for license $vsaLicense")
      None
    } else {
      // A type missing from the list gives index -1, so the lowest-capacity license is returned;
      // an empty list makes -1 + 1 equal the length, giving None.
      val licenseToUpgrade = sortedByCapacityLimit.apply(ontapLicenseIndex + 1)
      logger.info(s"License to upgrade for $vsaLicense is $licenseToUpgrade")
      Some(licenseToUpgrade)
    }
  }
}

class AwsConfigService(vsa: VsaWorkingEnvironment) extends ConfigService(vsa)
with AwsClient {

  import com.soltevo.oncloud.modules.operations.aws.AwsExtensions._

  type Configuration = AwsCommonConfiguration

  /**
   * Looks up instances by the environment's stack id in its region using its AWS credentials.
   */
  def instances(): Future[Seq[Instance]] =
    awsClient.instancesByStackId(vsa.awsCredentials, vsa.region, vsa.stackId)

  override def permutations(filters: Map[String, Seq[String]], all: Boolean): Future[Seq[AwsCommonConfiguration]] =
    configClient.awsPermutations(filters, all)

  /**
   * With an ONTAP_MANIFEST tag the filter uses that manifest version and the region; without it,
   * the instance's image id is the only key.
   */
  def baseConfigFilter(instance: Instance) =
    instance.tags.get("ONTAP_MANIFEST").fold(Map(
      AMI -> Seq(instance.imageId)
    )) { version =>
        Map(
          ONTAP_MANIFEST_VERSION -> Seq(version),
          REGION -> Seq(vsa.region)
        )
      }

  /**
   * The first instance stands for the environment; an empty instance list fails the future through
   * head.
   */
  override def configurationByVsa(): Future[AwsCommonConfiguration] = {
    for {
      instance <- instances().map(_.head)
      // The extra REGION entry replaces the tag branch's one with the same value, as the
      // right-hand map wins in ++.
      configurations <- permutations(baseConfigFilter(instance) ++ Map(
        INSTANCE_TYPE -> Seq(instance.instanceType),
        REGION -> Seq(vsa.region)
      ), all = true)
    } yield configurations.headOption.getOrElse {
      throw InvalidMetadataException(
        s"Could not determine configuration for instance" +
          s" with ami-id ${instance.imageId}, instance type ${instance.instanceType}, region ${vsa.region}. license not found in" +
          s" the cot manifest"
      )
    }
  }

  override def licenseAndInstanceTypesForVsa(): Future[Seq[LicenseAndInstanceType]] = {
    for {
      instance <- instances().map(_.head)
      // No instance-type filter here, so every license and instance type reachable from this image
      // or manifest is listed.
      configurations <- permutations(baseConfigFilter(instance), all = true)
      configurationsWithLatestVersion = keepOnlyLatestVersion(configurations)
      // One entry per license from the latest version only, each with its instance types and
      // whether they support encryption.
      licenseAndInstanceTypes = configurationsWithLatestVersion.groupBy(_.config.license).map {
        case (license, configs) =>
          LicenseAndInstanceType(license.`type`, license.name, license.description,
            license.capacityLimit,
            configs.map(config => InstanceTypeInfo(
              config.config.instanceType,
              config.config.features.contains(ENCRYPTION_FEATURE),
              config.config.features
            )))
      }
    } yield licenseAndInstanceTypes.toSeq
  }

  /**
   * Same lookup as licenseAndInstanceTypesForVsa but without version filtering; the upgrade logic
   * filters afterwards.
   */
  def permutationsForCurrentVsaMarketplace: Future[Seq[AwsCommonConfiguration]] = {
    for {
      instance <- instances().map(_.head)
      configurations <- permutations(baseConfigFilter(instance), all = true)
    } yield configurations
  }
}

/**
 * Only the permutation source changes; instance lookup and filters are inherited from the AWS
 * service.
 */
class AwsHaConfigService(vsa: VsaWorkingEnvironment) extends AwsConfigService(vsa) {

  override def permutations(filters: Map[String, Seq[String]], all: Boolean): Future[Seq[AwsCommonConfiguration]] =
    configClient.awsHaPermutations(filters, all)

}

class AzureConfigService(vsa: VsaWorkingEnvironment) extends ConfigService(vsa)
with AzureClient {

  type Configuration = AzureConfiguration

  override def permutations(filters: Map[String, Seq[String]], all: Boolean): Future[Seq[AzureConfiguration]] =
    configClient.azurePermutations(filters, all)

  /**
   * The marketplace version and SKU come from the deployment parameters and the instance type from
   * the VM size; the first matching permutation wins.
   */
  override def configurationByVsa(): Future[AzureConfiguration] = {
    for {
      (marketplaceVersion, marketplaceSku) <- marketPlaceVersionAndSku
      vm <- virtualMachine(vsa.creatorUser.azureCredentials, AzureHelperMethods.toResourceGroupName(vsa.name), vsa.name)
      instanceType = vm.size
      configurations <- permutations(Map(
        MARKETPLACE_VERSION -> Seq(marketplaceVersion),
        INSTANCE_TYPE -> Seq(instanceType),
        REGION -> Seq(vsa.region),
        MARKETPLACE_SKU -> Seq(marketplaceSku)), all = true)
    } yield configurations.headOption.getOrElse {
      throw InvalidMetadataException(
        s"Could not determine configuration for instance" +
          s" with marketplace version $marketplaceVersion, instance type $instanceType, region ${vsa.region}. License not found in" +
          s" the cot manifest"
      )
    }
  }

  override def licenseAndInstanceTypesForVsa(): Future[Seq[LicenseAndInstanceType]] = {
    for {
      (marketplaceVersion, marketplaceSku) <- marketPlaceVersionAndSku
      configurations <- permutations(Map(
        MARKETPLACE_VERSION -> Seq(marketplaceVersion),
        MARKETPLACE_SKU -> Seq(marketplaceSku),
        REGION -> Seq(vsa.region)
      ), all = true)

      // Unlike AWS, every version is kept, so distinct removes duplicate instance entries across
      // versions within a license.
      licenseAndInstanceTypes = configurations.groupBy(_.config.license).map {
        case (license, configs) =>
          LicenseAndInstanceType(license.`type`, license.name, license.description,
            license.capacityLimit,
            configs.map(config => InstanceTypeInfo(
              config.config.instanceType, config.config.features.contains(ENCRYPTION_FEATURE), config.config.features
            )).distinct)
      }
    } yield licenseAndInstanceTypes.toSeq
  }

  /**
   * The exception is thrown inside a future's map, so a missing parameter fails that future with
   * InvalidMetadataException.
   */
  private def getParameter(deployment: AzureMessages.Deployment, parameter: String): String = {
    deployment.parameters.getOrElse(
      parameter,
      throw InvalidMetadataException(s"Could not retrieve $parameter from deployment for vsa ${vsa.name}")
    )
  }

  /**
   * The deployment is looked up by the environment's name with the creator's Azure credentials;
   * the version is read before the SKU, so a missing version is reported first.
   */
  private def marketPlaceVersionAndSku: Future[(String, String)] = {
    for {
      deployment <- deployment(vsa.creatorUser.azureCredentials, vsa.name)
      marketplaceVersion = getParameter(deployment, AzureProtocol.paramMarketplaceVersion)
      marketplaceSku = getParameter(deployment, AzureProtocol.paramMarketplaceSKU)
    } yield (marketplaceVersion, marketplaceSku)
  }

  /**
   * Same filters as licenseAndInstanceTypesForVsa, with the raw permutations returned for the
   * upgrade logic.
   */
  def permutationsForCurrentVsaMarketplace: Future[Seq[AzureConfiguration]] = {
    for {
      (marketplaceVersion, marketplaceSku) <- marketPlaceVersionAndSku
      configurations <- permutations(Map(
        MARKETPLACE_VERSION -> Seq(marketplaceVersion),
        MARKETPLACE_SKU -> Seq(marketplaceSku),
        REGION -> Seq(vsa.region)
      ), all = true)
    } yield configurations
  }
}
