/*
 * Builds the catalogue of ONTAP upgrade targets. It lists the image and release-notes objects,
 * reads each version's upgradeable-from list from the config permutations, and pairs these by
 * parsed version. It then downloads the needed release notes into the local directory and sends a
 * map from source version to available targets to the metadata update actor.
 * traverseOfONTAPUpgradeFilesS3 drives the whole path: mixAndMatch and
 * upgradeVersionsWithoutCotManifest produce the OntapUpdateS3Metadata, createMetadataMap downloads
 * notes and builds the map, and updateMetadata delivers it. cloudOntapVersionsAvailable later asks
 * the same actor for the stored targets.
 */
package com.soltevo.oncloud.update

import java.io.File

import java.util.concurrent.TimeUnit

import akka.pattern.ask
import akka.util.Timeout
import com.google.common.io.Files
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.config.client.ConfigProtocol
import com.soltevo.oncloud.config.metadata.MetadataVersion
import com.soltevo.oncloud.metadata.{BaseS3FileReader, PdfFileExtension, TgzFileExtension}
import com.soltevo.oncloud.simplicator.client.aws.Messages.S3ObjectInfo
import com.soltevo.oncloud.simplicator.common.utils.FileUtils
import com.soltevo.oncloud.futures._

import scala.concurrent.Future
import scala.math.Ordering.Implicits._

object CloudOntapUpdateS3Operations {

  val COT_FILE_PREFIX = "cot."

  val COT_MANIFEST_PREFIX = s"${COT_FILE_PREFIX}manifest."

  val COT_TEMPLATE_PREFIX = s"${COT_FILE_PREFIX}template."

}

trait CloudOntapUpdateS3Operations extends UpdateS3Operations {
  import CloudOntapUpdateMetadataActor._
  import CloudOntapUpdateS3Operations._

  /**
   * The actor is looked up by path under the user guardian of the "oncloud" system, and the
   * selection is built on first use.
   */
  lazy val metadataUpdateActor = actorSystem.actorSelection(s"akka://oncloud/user/${CloudOntapUpdateMetadataActor.CLOUD_ONTAP_METADATA_UPDATE_SERVICE}")

  /**
   * Picked up implicitly by every resolveOne and ask in this trait, so each lookup or question
   * fails after 30 seconds.
   */
  implicit val versionMetadataTimeout = Timeout(30, TimeUnit.SECONDS)

  lazy val tgzS3Reader = new BaseS3FileReader with TgzFileExtension

  lazy val pdfS3Reader = new BaseS3FileReader with PdfFileExtension

  val imagePrefix = COT_FILE_PREFIX+"image."

  val pdfPrefix = COT_FILE_PREFIX+"release-notes."

  val txtPrefix = COT_FILE_PREFIX+"checksum."

  /**
   * The three listing futures are created before the for-comprehension so they run concurrently.
   * Any failure along the chain fails the result, and then updateMetadata is never reached.
   * Manifest-based metadata and scratch-list metadata are joined without deduplication, and
   * createMetadataMap later drops repeated pairs.
   */
  def traverseOfONTAPUpgradeFilesS3(): Future[Unit] = {

    val imageFilesF = tgzS3Reader.filterFiles(imagePrefix)

    val manifestVersionToAllowedToUpgradeFromF = manifestVersionToAllowedToUpgradeFrom()

    val releaseNotesFilesF = pdfS3Reader.filterFiles(pdfPrefix)

    for {
      imageFiles <- imageFilesF
      manifestVersions <- manifestVersionToAllowedToUpgradeFromF
      releaseNotesFiles <- releaseNotesFilesF
      metadatas = mixAndMatch(imageFiles, manifestVersions, releaseNotesFiles)
      upgradeVersionsMetadatas <- upgradeVersionsWithoutCotManifest(manifestVersions.keys.toSeq, imageFiles, releaseNotesFiles)
      metadataMap <- createMetadataMap(metadatas ++ upgradeVersionsMetadatas)
      _ <- updateMetadata(metadataMap)
    } yield Unit
  }

  /**
   * All three permutation queries start at once. Each pair is (ontapVersion, upgradeableFrom), and
   * distinct removes only identical pairs. When one version has differing lists, toMap keeps the
   * last one. For example, ("9.8", Seq("9.7")) from AWS followed by ("9.8", Seq("9.6","9.7")) from
   * Azure maps "9.8" to the Azure list.
   */
  def manifestVersionToAllowedToUpgradeFrom(): Future[Map[String, Seq[String]]] = {

    val awsPermutationsF = configClient.awsPermutations(Map(ConfigProtocol.LATEST_ONLY -> Seq.empty))
    val haPermutationsF = configClient.awsHaPermutations(Map(ConfigProtocol.LATEST_ONLY -> Seq.empty))
    val azurePermutationsF = configClient.azurePermutations(Map(ConfigProtocol.LATEST_ONLY -> Seq.empty))

    for {
      awsPermutations <- awsPermutationsF
      haPermutations <- haPermutationsF
      azurePermutations <- azurePermutationsF
      configs = awsPermutations.map(_.config) ++ haPermutations.map(_.config) ++ azurePermutations.map(_.config)
    } yield configs.map(config => (config.ontapVersion, config.upgradeableFrom)).distinct.toMap
  }

  /**
   * If resolution or the ask exceeds the 30 second timeout, the future fails. mapTo fails it too
   * when the reply is of another type.
   */
  def cloudOntapVersionsAvailable(vsaVersion: String): Future[Option[Seq[(OntapUpdateImageMetadata, String)]]] = {
    metadataUpdateActor.resolveOne()
      .flatMap { updateActor =>
        (updateActor ? AvailableVersions(requestContext, vsaVersion)).mapTo[Option[Seq[(OntapUpdateImageMetadata, String)]]]
      }
  }

  /**
   * Used both to pair images with manifests in mixAndMatch and to find the image for a
   * scratch-list version.
   */
  def versionsEqual(manifestVersion: MetadataVersion, imageVersion: MetadataVersion): Boolean = {
    // versions also count as equal when their natural keys match
    if ((manifestVersion != imageVersion) && (manifestVersion.naturalKey != imageVersion.naturalKey)) {
      false
    }
    else {
      true
    }
  }

  /**
   * Every manifest, image and release-notes triple is tried, and a triple is kept only when the
   * image equals the manifest version and the notes match both. A manifest without a matching
   * image or notes contributes nothing. Empty inputs give an empty result.
   */
  def mixAndMatch(imageFiles: Seq[S3ObjectInfo], manifestVersionToAllowedToUpgradeFrom: Map[String, Seq[String]], releaseNotesFiles: Seq[S3ObjectInfo]): Seq[OntapUpdateS3Metadata] = {
    logger.info("Correlating ONTAP upgrade metadata files")
    // Each image is parsed from its object name with the "cot.image." prefix and the reader's
    // extension removed.
    val imageVersions = imageFiles.map(image => (MetadataVersion.parse(extractVersion(image, tgzS3Reader.fileExtension, imagePrefix)), image))
    logger info s"image versions: ${imageFiles.map(image => extractVersion(image, tgzS3Reader.fileExtension, imagePrefix)).mkString(",")}"
    val manifestVersions = manifestVersionToAllowedToUpgradeFrom.map{ case (manifestVersion, allowedFrom) => (manifestVersion, MetadataVersion.parse(manifestVersion), allowedFrom) }
    logger info s"manifest versions: ${manifestVersionToAllowedToUpgradeFrom.keys.mkString(",")}"
    val releaseNotesVersions = releaseNotesFiles.map(releaseNote => (MetadataVersion.parse(extractVersion(releaseNote, pdfS3Reader.fileExtension, pdfPrefix)), releaseNote))

    // versionsEqual does not depend on the release note, so for a given manifest and image it
    // either admits every matching note or none.
    val allMetadatas = for (
      (manifestVersion, metadataVersion, allowedFrom) <- manifestVersions;
      image <- imageVersions;
      releaseNotes <-
      releaseNotesVersions.filter(releaseNote =>
        versionsEqual(metadataVersion, image._1) &&
          releaseNotesMatch(metadataVersion, image._1, releaseNote._1))
    ) yield OntapUpdateS3Metadata(image._2, allowedFrom, releaseNotes._2, manifestVersion)

    // Only one metadata is kept per naturalKeyWithWeType of the manifest version. Which one is
    // kept follows the iteration order of the manifest map and the image list.
    val filteredMetadatas = allMetadatas.groupBy { metadata => MetadataVersion.parse(metadata.version).naturalKeyWithWeType }.mapValues(_.head).values
    logger info s"Metadata size ${filteredMetadatas.size}"
    logger info s"Metadata versions: ${filteredMetadatas.map(_.version).mkString(",")}"

    filteredMetadatas.toSeq
  }

  /**
   * The image and notes must agree on everything but the we type, and the manifest and notes must
   * agree on provider type.
   */
  def releaseNotesMatch(manifestVersion: MetadataVersion, imageVersion: MetadataVersion, releaseNotesVersion: MetadataVersion): Boolean = {
    imageVersion.allButWeType == releaseNotesVersion.allButWeType &&
      manifestVersion.asProviderType == releaseNotesVersion.asProviderType
  }

  /**
   * Only the prefix's length is passed on, so the text of the prefix is never checked against the
   * object name.
   */
  def extractVersion(s3ObjectInfo: S3ObjectInfo, extension: String, prefix: String): String = {
    s3ObjectInfo.subNameOnly(extension, prefix.length)
  }

  /**
   * download release notes into the release notes directory
   */
  def downloadReleaseNotes(releaseNotes: Seq[S3ObjectInfo]): Future[Seq[String]] = {
    // The directory is emptied synchronously before any download starts, even when the list is
    // empty, so notes left from earlier runs are removed.
    FileUtils.recursiveEmptyDirectory(OCCMProperties.ontapReleaseNotesDirectory)
    logger info s"Download Release notes"
    // All downloads run concurrently, and a single failed download fails the whole future.
    Future.traverse(releaseNotes)(downloadReleaseNote)
  }

  def downloadReleaseNote(releaseNote: S3ObjectInfo): Future[String] = {
    val deploymentDir = OCCMProperties.ontapReleaseNotesDirectory

    val releaseNoteVersion = extractVersion(releaseNote, pdfS3Reader.fileExtension, pdfPrefix)
    val releaseNotesFileF = pdfS3Reader.downloadFile(releaseNote.nameOnly(pdfS3Reader.fileExtension), false)
    releaseNotesFileF.map { releaseNotesFile =>
      logger info s"Release notes file ${releaseNotesFile.getName} at ${releaseNotesFile.getAbsolutePath}"
      logger.info(s"move to ${deploymentDir.getAbsolutePath + "/" + releaseNoteVersion + "."+pdfS3Reader.fileExtension}")
      // The file is named after the version extracted from the object. That makes the path that
      // createMetadataMap builds with generateUrlNoIp, from the same version and extension, point
      // at this file.
      Files.move(releaseNotesFile, new File(deploymentDir.getAbsolutePath + "/" + releaseNoteVersion + "."+pdfS3Reader.fileExtension))
      Success()
    }
  }

  /**
   * Metadata with an empty upgradeable-from list is dropped before anything is downloaded. The map
   * is built only after every needed release note has downloaded, so a download failure yields no
   * map.
   */
  def createMetadataMap(metadataSeq: Seq[OntapUpdateS3Metadata]): Future[Map[String, Seq[(OntapUpdateImageMetadata,String)]]] = {

    val filteredUpdateS3Metadata: Seq[(OntapUpdateS3Metadata, Seq[String])] =
      metadataSeq.collect{ case metadata if metadata.allowedToUpgradeFrom.nonEmpty => (metadata, metadata.allowedToUpgradeFrom) }

    val releaseNotesS3ObjectInfos = filteredUpdateS3Metadata.map { case (metadata, _) => metadata.releaseNotes }

    // When several metadata share a release-notes object, it is downloaded only once, identified
    // by its name.
    val releaseNotesS3ObjectToDownload: Seq[S3ObjectInfo] = releaseNotesS3ObjectInfos.groupBy(_.name).map { case (_, releaseNotes) => releaseNotes.head }.toSeq

    def buildAvailableUpgradesMap(): Map[String, Seq[(OntapUpdateImageMetadata,String)]] = {
      val allowedToUpgradeFromAndOntapUpdateImageMetadata = filteredUpdateS3Metadata.flatMap { case (metadata, allowedToUpgradeFrom) =>
        val imageVersion = extractVersion(metadata.image, tgzS3Reader.fileExtension, imagePrefix)
        val releaseNotesVersion = extractVersion(metadata.releaseNotes, pdfS3Reader.fileExtension, pdfPrefix)
        // The path has no host, for example "/<notes prefix>/9.9.<extension>".
        val releaseNotesPath = generateUrlNoIp(releaseNotesVersion, OCCMProperties.ontapReleaseNotesDirectoryPrefix, pdfS3Reader.fileExtension)
        // For example, target "9.9" with allowedToUpgradeFrom Seq("9.7","9.8") gives two entries,
        // one keyed "9.7" and one keyed "9.8".
        allowedToUpgradeFrom.map(allowedFrom =>
          (allowedFrom, OntapUpdateImageMetadata(imageVersion, releaseNotesPath, metadata.image.lastModified), metadata.version))
      }

      val availableUpgradesMap: Map[String, Seq[(OntapUpdateImageMetadata,String)]] =
        // Entries are grouped by source version. distinct then drops an identical (image metadata,
        // target) pair that reaches the same source through both the manifest and the scratch-list
        // routes.
        allowedToUpgradeFromAndOntapUpdateImageMetadata.groupBy(_._1).mapValues(_.map {
          case (_, imageMetadata, versionWithWeType) => (imageMetadata, versionWithWeType)
        })
          .map { case (prefix, seq) => (prefix, seq.distinct) }

      logger info availableUpgradesMap.map { case (prefix, seq) =>
        val versions = seq.map(_._2).mkString(",")
        s"Allowed to upgrade from $prefix to versions: $versions"
      }

      availableUpgradesMap
    }

    downloadReleaseNotes(releaseNotesS3ObjectToDownload)
      .map(_ => buildAvailableUpgradesMap())
  }

  /**
   * This is a tell without a reply, so the future completes once the actor is resolved, not once
   * it has stored the map.
   */
  def updateMetadata(metadata: Map[String, Seq[(OntapUpdateImageMetadata,String)]]): Future[Unit] = {
    metadataUpdateActor.resolveOne()
      .map {
        _ ! UpdateMetadata(requestContext, MetadataType.Image, metadata)
      }
  }

  /**
   * Versions come from configClient.cotVersionsToUpgradeTo. A version is kept only if some
   * manifest version shares its type and major.minor and both an image and a release-notes object
   * exist for it. Its upgradeable-from list is derived from older manifest versions rather than
   * read from config.
   */
  def upgradeVersionsWithoutCotManifest(manifestVersionToAllowedToUpgradeFrom: Seq[String], imageFiles: Seq[S3ObjectInfo], releaseNotesFiles: Seq[S3ObjectInfo]): Future[Seq[OntapUpdateS3Metadata]] = {
    val imageVersions = imageFiles.map(image => (MetadataVersion.parse(extractVersion(image, tgzS3Reader.fileExtension, imagePrefix)), image))
    val releaseNotesVersions = releaseNotesFiles.map(releaseNote => (MetadataVersion.parse(extractVersion(releaseNote, pdfS3Reader.fileExtension, pdfPrefix)), releaseNote))
    val versionsToUpgradeFrom = manifestVersionToAllowedToUpgradeFrom.map(MetadataVersion.parse)

    // Keeps manifest versions of the same we type that are strictly older when compared as tuples
    // without template, then reduces each to "major.minor" without duplicates. For example,
    // manifests 9.7.1 and 9.8.0 against upgrade 9.9.0 give "9.7","9.8". Every version needs at
    // least two components for v.tail.head.
    def versionsAllowedToUpgradeFrom(upgradeVersion: MetadataVersion): Seq[String] = {
      versionsToUpgradeFrom.filter(_.asWeType == upgradeVersion.asWeType).
        filter(_.asTupleNoTemplate < upgradeVersion.asTupleNoTemplate).map(_.version).sorted.
        map(v => s"${ v.head }.${ v.tail.head }").distinct
    }

    // Pairs the upgrade version's image file with its release notes file, when both exist
    def buildOntapUpdateS3Metadata(upgradeVersion: String): Option[OntapUpdateS3Metadata] = {
      val metadataVersion = MetadataVersion.parse(upgradeVersion)
      // The first image found with versionsEqual is used. A missing image or missing notes makes
      // the result None, and flatMap then drops the version.
      val imageFile = imageVersions.find { case (imageVersion, _) => versionsEqual(metadataVersion, imageVersion )}.map(_._2)
      if (imageFile.isEmpty) logger.error(s"Image file for upgrade version $upgradeVersion not found in bucket")
      val releaseNotesFile = matchReleaseNotesVersion(releaseNotesVersions, metadataVersion)

      if (releaseNotesFile.isEmpty) logger.info(s"Release notes file for upgrade version $upgradeVersion not found in bucket")

      for (image <- imageFile; releaseNotes <- releaseNotesFile)
        yield OntapUpdateS3Metadata(image, versionsAllowedToUpgradeFrom(metadataVersion), releaseNotes, upgradeVersion)
    }

    // True when some version to upgrade from has the same type and the same major and minor
    // as the upgrade version.
    def generationMajorAppearsInScratchList(upgradeVersion: String): Boolean = {
      val upgradeVersionMetadataVersion = MetadataVersion.parse(upgradeVersion)
      val result = versionsToUpgradeFrom
        .exists(ver =>
          ver.asWeType == upgradeVersionMetadataVersion.asWeType &&
            ver.version.take(2) == upgradeVersionMetadataVersion.version.take(2)
        )

      if (!result) {
        // For example, "9.9.0" is logged as "9.9".
        val versionPrefix = upgradeVersionMetadataVersion.version.take(2).mkString(".")
        logger info s"No appropriate manifest for version $upgradeVersion (one with any version of $versionPrefix) appears in list of cot versions (scratch list)"
      }
      result
    }

    for (upgradeVersions <- configClient.cotVersionsToUpgradeTo())
      yield {
        // The filter runs before the lookups, so versions with no matching manifest generation
        // never produce missing-file logs.
        val versions = upgradeVersions.filter(generationMajorAppearsInScratchList)
          .flatMap(buildOntapUpdateS3Metadata)
        logger.info(s"Upgrade versions without cot manifest: ${versions.map(_.version).mkString(",")}")
        versions
      }
  }

  /**
   * The search has three tiers. An exact match including the template is tried first, then a match
   * ignoring the template, then a match ignoring the qualifier as well. Prefix, version and
   * provider type must always agree, and within a tier the first entry in list order wins.
   */
  def matchReleaseNotesVersion(releaseNotesVersions: Seq[(MetadataVersion, S3ObjectInfo)], upgradeVersion: MetadataVersion): Option[S3ObjectInfo] = {
    releaseNotesVersions.find { case (v, _) =>
      (v.prefix, v.version, v.qualifier, v.template, v.asProviderType) == (upgradeVersion.prefix, upgradeVersion.version, upgradeVersion.qualifier, upgradeVersion.template, upgradeVersion.asProviderType)
    }.orElse(releaseNotesVersions.find { case (v, _) =>
      (v.prefix, v.version, v.qualifier, v.asProviderType) == (upgradeVersion.prefix, upgradeVersion.version, upgradeVersion.qualifier, upgradeVersion.asProviderType)
    }.orElse(releaseNotesVersions.find { case (v, _) =>
      (v.prefix, v.version, v.asProviderType) == (upgradeVersion.prefix, upgradeVersion.version, upgradeVersion.asProviderType)
    })
    ).map(_._2)
  }

}
