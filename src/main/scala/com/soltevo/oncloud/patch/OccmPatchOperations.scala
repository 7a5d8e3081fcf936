/*
 * Validates and installs an unpacked Cloud Manager patch directory. validatePatch finds the
 * launcher properties file inside the patch and parses it with parseFile into a PatchInfo. It
 * checks that the patch version is newer and that all six jars exist, copies the properties file
 * and the patch's ivy tree into place, and returns an UpgradeInfo. executeDryRun runs the sbt
 * launcher against a versioned properties file in the working directory, the kind validatePatch
 * writes. deployPatch backs up and then calls restartServer, which installs the files, runs the
 * Java and MySQL updaters and ends the JVM.
 */
package com.soltevo.oncloud.patch

import java.io.File
import java.net.URI

import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.asup.AsupIdentityDataCollector
import com.soltevo.oncloud.backup.BackupOperations
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.patch.OccmPatchOperations.PatchInfo
import com.soltevo.oncloud.rest.occm._
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator._
import com.soltevo.oncloud.simplicator.common.ProxyServerSettings
import org.apache.commons.io.FileUtils

import scala.concurrent.Future
import scala.io.Source
import scala.reflect.io.Directory
import scala.sys.process._
import scala.util.control.NonFatal

/**
 * Mixes in backupOccm from BackupOperations and the logger from Loggable; the patch steps below
 * build on both.
 */
trait OccmPatchOperations extends BackupOperations with Loggable with AsupIdentityDataCollector {

  /**
   * Reads INI-like text where a line such as "[app]" opens a section and each other non-blank line
   * is a property of the nearest section above it. For example, app version "3.9.1.12345" gives
   * appVersion "3.9.1" and timestamp 12345. Throws BadRequestException when there are no sections,
   * when a property comes before the first section, or when a required section or property is
   * absent.
   */
  def parseFile(lineIterator: Iterator[String]): PatchInfo = {

    // The iterator can be read only once, so it is copied into a Seq for the indexed passes below.
    var lines = Seq.empty[String]
    while (lineIterator.hasNext) {
      lines = lines :+ lineIterator.next()
    }
    val lineAndIndexIterator: Seq[(String, Int)] = lines.zipWithIndex

    // Matches a whole line in brackets, allowing trailing whitespace, and captures the name
    // between the brackets.
    val Section = """^\[(.*)\]\s*""".r
    val sections: Seq[(String, Int)] = lineAndIndexIterator collect {
      case (Section(sec), index) => (sec, index)
    }

    // Keeps each non-blank line that is not a section header, with its original index, so it can
    // later be tied to a section.
    val propertiesWithIndex: Seq[(String, Int)] = lineAndIndexIterator filter {
      case (line, _) => !(line.trim.isEmpty || line.matches(Section.regex))
    }

    if (sections.isEmpty) throw new BadRequestException("Badly formatted patch file, no sections were found")
    // Compares the first header's index with the first property's index; a property at index 0
    // under a header at index 1 is rejected.
    if (sections.head._2 >= propertiesWithIndex.head._2) throw new BadRequestException("Badly formatted patch file, properties were defined before sections")

    // Each property goes to the section with the largest index below its own. With headers at 0
    // and 4, a property at 5 goes to the header at 4.
    val linesBySection: Map[String, Seq[String]] = propertiesWithIndex.groupBy {
      case (_, index) => sections.filter { case (_, sectionIndex) => sectionIndex < index }.maxBy { case (_, sectionIndex) => sectionIndex }._1
    }.mapValues(value => value map { case (line, _) => line })

    val versionProperty: String = getProperty(linesBySection, "app", "version")
    val version: String = versionProperty.substring(0, versionProperty.lastIndexOf('.'))

    val build: String = getProperty(linesBySection, "app-properties", "oncloud-build")
    val javaVersion: JavaVersion = JavaVersion(getProperty(linesBySection, "app-properties", "java-version"))
    val mysqlVersion: MySqlVersion = MySqlVersion(getProperty(linesBySection, "app-properties", "mysql-version"))
    // parseLong below throws NumberFormatException if the part after the last dot is not numeric.
    val timeStamp: String = versionProperty.substring(versionProperty.lastIndexOf('.') + 1)

    logger.debug(s"v$version b$build ts$timeStamp")
    PatchInfo(version, build, java.lang.Long.parseLong(timeStamp), javaVersion, mysqlVersion)
  }

  /**
   * Uses the first line in the section that contains "property:". The line must split on ":" into
   * exactly two parts, so "java-version: 11" gives "11", while a value with a colon or an empty
   * value is rejected.
   */
  private def getProperty(linesBySection: Map[String, Seq[String]], section: String, property: String): String = {
    val sectionProperties = linesBySection.getOrElse(section, throw new BadRequestException(s"$section section missing from patch property file"))
    val propertyLine = sectionProperties.find(line => line.contains(s"$property:")).getOrElse(throw new BadRequestException(s"Patch property file section $section does not contain property $property"))
    val array: Array[String] = propertyLine.split(":")
    if (array.length == 2) array(1).trim else throw new BadRequestException(s"patch file contains bad format of property $property: $propertyLine")
  }

  /**
   * Runs the launcher in dry-run mode and yields Success only if the process exits with 0 and some
   * output line contains "Dry-run success". Otherwise it throws BadRequestException.
   */
  def executeDryRun(updateInfo: UpgradeInfo) = {
    val patchVersion: String = updateInfo.version.toString
    Future.tryInFuture {
      // run update with dry run flag
      logger.info(s"Running dry-run of patch version $patchVersion")

      // When a proxy URI is configured, its host and port are passed for both http and https next
      // to the dry-run flag.
      val optionsO: Option[String] = ProxyServerSettings.uriWithUserInfo map (uri => {
        val u: URI = new URI(uri)
        s""" -Ddry.run=true -Dhttp.proxyHost=${u.getHost} -Dhttp.proxyPort=${u.getPort} -Dhttps.proxyHost=${u.getHost} -Dhttps.proxyPort=${u.getPort}"""
      })
      val options = optionsO getOrElse "-Ddry.run=true"

      var dryRunOutput = Seq.empty[String]
      val dryRunCmd = s"${OCCMProperties.javaDir}/bin/java $options -jar ${OCCMProperties.sbtLauncherJar} @occm-launcher-$patchVersion.properties"
      // Blocks until the process ends. Each stdout line is logged and collected for the success
      // check, and each stderr line is logged as an error.
      val dryRunExitCode = dryRunCmd !< ProcessLogger(line => {
        logger.info(line)
        dryRunOutput = dryRunOutput :+ line
      }, error => logger.error(error))
      (dryRunExitCode, dryRunOutput) match {
        case (0, output) if output.exists(_.contains("Dry-run success")) =>
          Success
        case _ =>
          logger.error(s"A dry run installation of the patch failed with exit code $dryRunExitCode")
          throw new BadRequestException(s"Failed applying patch, dry run failed with exit code $dryRunExitCode. Cloud Manager was not updated with the supplied patch.")
      }
    }
  }

  /**
   * The zip is expected beside the directory with the same base name, so "patch-1" maps to
   * "patch-1.zip".
   */
  def zipFileName(patchDirectory: File): String = patchDirectory.getName + ".zip"

  def validatePatch(patchDirectory: File): Future[UpgradeInfo] = {
    Future {

      // Uses the first subdirectory of server that the listing returns, and requires
      // propertiess/occm-launcher.properties under it. Being a def, the search runs again on each
      // call.
      def pathToPropertiesFile: String = {
        val serverDirDescendants: Iterator[Directory] = new Directory(new File(patchDirectory, "com.soltevo.oncloud/server")).dirs
        if (serverDirDescendants.hasNext) {
          val propertiesDir: Directory = serverDirDescendants.next().dirs.find(_.name == "propertiess").getOrElse(throw new BadRequestException("Couldn't find propertiess directory in patch zip file"))
          propertiesDir.files.find(_.name == "occm-launcher.properties").getOrElse(throw new BadRequestException("Couldn't find properties file in patch zip file")).path
        }
        else throw new BadRequestException("Couldn't find any build under server directory")
      }

      def validateVersion(patchVersion: OccmVersion) = {
        // An equal version is rejected as well as an older one.
        if (patchVersion <= currentOncloudVersion) {
          throw new BadRequestException(s"The version of the patch file is $patchVersion. You are currently running Cloud Manager $currentOncloudVersion")
        }
      }

      def validateAllJarsExist(patchVersion: OccmVersion) = {
        // Expected layout: com.soltevo.oncloud/<name>/<version with timestamp>/jars/<name>.jar.
        def jarExists(name: String) = new File(patchDirectory, s"com.soltevo.oncloud/$name/${patchVersion.toStringWithTimestamp}/jars/$name.jar").exists()
        Seq("server", "ui", "simplicator", "audit", "config", "cognito") foreach { jarName =>
          if (!jarExists(jarName))
            throw new BadRequestException(s"Jar file $jarName missing from patch zip file")
        }
      }

      val propertiesFile: File = new File(pathToPropertiesFile)
      val patchInfo: PatchInfo = using(Source.fromFile(propertiesFile)) {
        s => parseFile(s.getLines())
      }
      val patchVersion: OccmVersion = OccmVersion(patchInfo.appVersion, patchInfo.buildTimestamp)
      validateVersion(patchVersion)
      validateAllJarsExist(patchVersion)

      // This copy, named with the app version, is the file that the dry run passes to the
      // launcher.
      val tempPatchPropertiesFilename: String = s"occm-launcher-${patchInfo.appVersion}.properties"
      val sourcePropertiesFile = new File(pathToPropertiesFile)
      FileUtils.copyFile(sourcePropertiesFile, new File(tempPatchPropertiesFilename))
      logger.info(s"Copied file $sourcePropertiesFile to $tempPatchPropertiesFilename")
      val destinationIvyLocal = new File(OCCMProperties.ivyHome + "/local/com.soltevo.oncloud")
      val patchIvyLocal = new File(patchDirectory, "com.soltevo.oncloud")
      logger.info(s"Copying directory $patchIvyLocal to $destinationIvyLocal")
      // Merges the patch's artifacts into the local ivy repository; files already present are
      // overwritten or kept, never removed.
      FileUtils.copyDirectory(patchIvyLocal, destinationIvyLocal)
      UpgradeInfo(patchVersion, patchInfo.buildNumber, patchInfo.javaVersion, patchInfo.mysqlVersion, patchDirectory)
    } recoverWith {
      case e: BadRequestException =>
        val additionalInfo =
          if (e.getMessage.contains("version")) s""" ${e.getMessage}."""
          else ""
        val msg = s"Invalid update file ${zipFileName(patchDirectory)}.$additionalInfo Cloud Manager was not updated with the supplied patch."
        logger.error(msg)
        FileUtils.deleteDirectory(patchDirectory)
        patchDirectory.delete()
        new File(patchDirectory.getParent, zipFileName(patchDirectory)).delete()
        Future.failed(new BadRequestException(msg, e))
      case NonFatal(e) =>
        val msg = s"General error while thrying to patch with file ${zipFileName(patchDirectory)}. Cloud Manager was not updated with the supplied patch."
        logger.error(msg)
        FileUtils.deleteDirectory(patchDirectory)
        patchDirectory.delete()
        new File(patchDirectory.getParent, zipFileName(patchDirectory)).delete()
        Future.failed(new RuntimeException(msg, e))
    }
  }

  /**
   * Returns at once; restartServer runs only after backupOccm succeeds. A failure in either step
   * is only logged, and the recovered future is discarded.
   */
  def deployPatch(updateInfo: UpgradeInfo): Unit = {
    logger.info(s"start deployment")
    (backupOccm map (_ => restartServer(updateInfo))) recover {
      case NonFatal(e) => logger.error(s"Deployment of patch version ${updateInfo.version} failed, Cloud Manager was not updated", e)
    }
  }

  private def restartServer(updateInfo: UpgradeInfo) = {

    // Relative paths here and below resolve against the process working directory.
    val occmPropertiesFile = new File("occm-launcher.properties")
    logger.info(s"Copying properties file from com.soltevo.oncloud/server/${updateInfo.version.toStringWithTimestamp}/propertiess/occm-launcher.properties to $occmPropertiesFile")
    FileUtils.copyFile(new File(updateInfo.patchDirectory, s"com.soltevo.oncloud/server/${updateInfo.version.toStringWithTimestamp}/propertiess/occm-launcher.properties"), occmPropertiesFile)

    val destinationBin = new File("bin")
    val patchBin = new File(updateInfo.patchDirectory, "bin")
    logger.info(s"Merging bin directory from patch: $patchBin into $destinationBin")
    logger.info(s"Copying files: ${patchBin.listFiles().mkString(",")}")
    FileUtils.copyDirectory(patchBin, destinationBin)
    // Only files that came from the patch bin are made executable, and setExecutable(true, false)
    // sets the flag for all users, not only the owner.
    patchBin.listFiles().foreach(f => {
      val name = f.getName
      destinationBin.listFiles().find(f => f.getName == name).foreach(file => {
        logger.info(s"set $name to executable")
        file.setExecutable(true, false)
      })
    })

    logger.info(s"Delete patch zip file ${zipFileName(updateInfo.patchDirectory)}")
    new File(updateInfo.patchDirectory.getParent, zipFileName(updateInfo.patchDirectory)).delete()
    logger.info("Deleting patch directory")
    // The patch files are removed before the updaters run; the updaters receive only the version
    // values held in updateInfo.
    FileUtils.deleteDirectory(updateInfo.patchDirectory)

    logger.info("checking for java update")
    JavaUpdater(updateInfo.javaVersion).updateIfNeeded()
    logger.info("checking for mysql update")
    MySqlUpdater(updateInfo.mysqlVersion).updateIfNeeded()

    logger.info("Restarting service")
    // Ends the JVM with status 1; nothing after this line runs.
    System.exit(1)
  }
}

object OccmPatchOperations {
  /**
   * appVersion has no timestamp segment, and buildTimestamp comes from the last dot-separated part
   * of the app version.
   */
  case class PatchInfo(appVersion: String, buildNumber: String, buildTimestamp: Long, javaVersion: JavaVersion, mysqlVersion: MySqlVersion)
}
