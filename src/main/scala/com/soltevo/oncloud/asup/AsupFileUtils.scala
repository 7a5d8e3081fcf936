/*
 * Stores ONTAP Cloud auto support uploads for each working environment, and bundles all stored
 * uploads into one 7z archive for download. An upload must pass a hash check of the public id and
 * a lookup of the working environment. It is then written under asup/<name>-<publicId>, and older
 * files there are pruned.
 */
package com.soltevo.oncloud.asup

import java.io.File

import com.soltevo.oncloud.common.properties.OCCMProperties._
import com.soltevo.oncloud.common.{ BaseClient, Compression }
import com.soltevo.oncloud.common.exception.OnCloudAuthorizationException
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations
import com.soltevo.oncloud.security.OnCloudSecurityManager._
import com.soltevo.oncloud.simplicator.common.utils.FileUtils
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import org.joda.time.{ DateTime, DateTimeZone }
import org.joda.time.format.DateTimeFormat

import scala.concurrent.Future

class AsupFileUtils() extends BaseClient with Loggable with Compression {

  val vsaWorkingEnvironmentOperations = new VsaWorkingEnvironmentOperations

  def saveOntapCloudAsup(input: Array[Byte], fileName: String, workingEnvironmentIdHash: String, workingEnvironmentId: String) = {
    // The caller must present the hash of the working environment's public id
    if (!hashPublicId(workingEnvironmentId).contentEquals(addSlashToHash(workingEnvironmentIdHash))) {
      Future.failed(new OnCloudAuthorizationException("Block ONTAP Cloud Auto Support file"))
    } else {
      val vsaDao = vsaWorkingEnvironmentOperations.makeVsaWorkingEnvironmentDao()
      vsaDao.getByPublicId(workingEnvironmentId).fold(
        Future.failed[Unit](new OnCloudAuthorizationException("Block ONTAP Cloud Auto Support file"))
      ) { we => saveAsupFile(input, fileName, we) }
    }
  }

  def saveAsupFile(input: Array[Byte], fileName: String, we: VsaWorkingEnvironment) = {
    Future {
      // HA pairs on AWS keep two files per environment and all others keep one. Pruning runs only
      // after the new file is written.
      val numOfFilesToKeep = if (we.isAwsHa) 2 else 1

      val asupVsaDirectory = createDirectoriesIfNotExists(s"asup/${we.name}-${we.publicId}")
      val asupBasePath = asupVsaDirectory.getCanonicalFile.toPath
      val asupTargetPath = new File(asupVsaDirectory.getAbsoluteFile, fileName).getCanonicalFile.toPath
      // A name such as ../x resolves outside the environment directory, and an empty name resolves
      // to the directory itself. Both are rejected before anything is written.
      if (!asupTargetPath.startsWith(asupBasePath) || asupTargetPath.equals(asupBasePath)) {
        throw new IllegalArgumentException(s"Invalid ONTAP Cloud Auto Support file name: $fileName")
      }
      FileUtils.overrideAndCreateNewFile(s"${asupVsaDirectory.getAbsoluteFile}/$fileName", input)
      FileUtils.keepSpecificNumOfFiles(asupVsaDirectory, numOfFilesToKeep)
      logger.info(s"Finish saving ONTAP Cloud Auto support file at path ${asupVsaDirectory.getAbsolutePath}")
    }
  }

  def hashPublicId(publicId: String): String = {
    toSha256AsBase64(publicId)
  }

  def downloadOntapCloudAsupFiles() = {
    val format = DateTimeFormat.forPattern("d-MMMM-yyyy_hh-mm-ss")
    val archiveFileName = s"ontap-cloud-asup-${DateTime.now().withZone(DateTimeZone.UTC).toString(format) }.7z"
    val asupVsaDirectory = new File("asup")
    if (!asupVsaDirectory.exists()) {
      asupVsaDirectory.mkdir()
    }
    // The listing is taken before the archive is built, so the new archive is not among the files
    // added.
    val filesToZip = asupVsaDirectory.listFiles.toSeq
    val arch = new File(asupVsaDirectory, archiveFileName)
    if (filesToZip.nonEmpty) {
      filesToZip.foreach(f => { addToArchive(arch, Seq(f)) })
    } else {
      // With nothing stored, the packager is still called with an empty list rather than skipping
      // the archive.
      com.soltevo.oncloud.common.SevenZipPackager.addToArchive(arch, Seq())
    }
    Future.successful(arch)
  }
}
