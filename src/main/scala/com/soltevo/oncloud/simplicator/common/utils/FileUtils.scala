/*
 * File helpers of the server and the simplicator: temp files and directories (made under the OCCM
 * temp directory, which DeleteTempFilesActor prunes), reading and writing whole files as UTF-8
 * text, saving console and mediator logs, recursive deletion, the checksum of a downloaded image,
 * and pruning a directory down to its newest entries.
 */
package com.soltevo.oncloud.simplicator.common.utils

import java.io.{File, FileInputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, StandardCopyOption}
import java.security.MessageDigest

import com.soltevo.oncloud.simplicator.common.OCCMProperties
import com.soltevo.oncloud.simplicator.{getExtension, using}
import org.apache.commons.io.{FileUtils => IoFileUtils}

import scala.collection.JavaConverters._

object FileUtils {

  /**
   * Where a path is wanted as text or as a File, either form does.
   */
  implicit def fileToPath(file: File): String = file.getPath

  implicit def pathToFile(path: String): File = new File(path)

  /**
   * A new empty file in the temp directory named prefix, a unique number, suffix and, when given,
   * "." and ext (with or without its dot): ("a", "b", "gzip") gives a123b.gzip, ("a", ".7z") a123.7z.
   */
  def createTempFile(prefix: String, suffix: String, ext: String = ""): File = {
    val extension = if (ext.isEmpty) "" else "." + ext.stripPrefix(".")
    File.createTempFile(prefix, suffix + extension, OCCMProperties.tempDirectory)
  }

  def createTempDir(): File = Files.createTempDirectory(OCCMProperties.tempDirectory.toPath, "occm").toFile

  def writeStringToTempFile(prefix: String, suffix: String, content: String): File =
    writeStringToFile(createTempFile(prefix, suffix), content)

  def writeStringToFile(file: File, content: String): File = {
    Files.write(file.toPath, content.getBytes(UTF_8))
    file
  }

  def readFile(file: File): String = new String(Files.readAllBytes(file.toPath), UTF_8)

  /**
   * Writes content to path, replacing a file that is there, and creates missing parent directories.
   */
  def overrideAndCreateNewFile(path: String, content: Array[Byte]): File = {
    val file = new File(path)
    Option(file.getParentFile).foreach(_.mkdirs())
    Files.write(file.toPath, content)
    file
  }

  /**
   * Saves an instance's console log as <name>-console.log in directory.
   */
  def saveConsoleLog(directory: File, name: String, log: String): File =
    writeStringToFile(new File(directory, s"$name-console.log"), log)

  /**
   * Copies a mediator log archive into target as <name>-mediator-logs with the archive's extension.
   */
  def saveMediatorLog(target: File, name: String, log: File): File = {
    val saved = new File(target, s"$name-mediator-logs${getExtension(log.getName).getOrElse("")}")
    Files.copy(log.toPath, saved.toPath, StandardCopyOption.REPLACE_EXISTING)
    saved
  }

  /**
   * Copies source and everything in it into destination, keeping the files' dates; a file that is
   * being written to (a log) is copied as far as it is there.
   */
  def copyDirectory(source: File, destination: File): Unit = {
    val paths = Files.walk(source.toPath)
    try paths.iterator.asScala.foreach { path =>
      val target = destination.toPath.resolve(source.toPath.relativize(path))
      if (Files.isDirectory(path)) Files.createDirectories(target)
      else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
    } finally paths.close()
  }

  /**
   * Deletes a file, or a directory with everything in it; a missing file is no error.
   */
  def recursiveDelete(file: File): Unit = IoFileUtils.deleteQuietly(file)

  /**
   * Deletes everything inside directory and keeps the directory itself.
   */
  def recursiveEmptyDirectory(directory: File): Unit =
    Option(directory.listFiles).getOrElse(Array.empty[File]).foreach(recursiveDelete)

  /**
   * The SHA-256 digest of the file's bytes as lower-case hex.
   */
  def calculateChecksum(file: File): String = {
    val digest = MessageDigest.getInstance("SHA-256")
    using(new FileInputStream(file)) { in =>
      val buffer = new Array[Byte](1024 * 1024)
      Stream.continually(in.read(buffer)).takeWhile(_ != -1).foreach(digest.update(buffer, 0, _))
    }
    digest.digest().map("%02x".format(_)).mkString
  }

  /**
   * Keeps the numOfFilesToKeep most recently modified files in directory and deletes the older ones;
   * with includeDirectories, subdirectories count as entries too and go with everything in them.
   */
  def keepSpecificNumOfFiles(directory: File, numOfFilesToKeep: Int, includeDirectories: Boolean = false): Unit = {
    val entries = Option(directory.listFiles).getOrElse(Array.empty[File]).filter(f => f.isFile || includeDirectories)
    entries.sortBy(-_.lastModified).drop(math.max(numOfFilesToKeep, 0)).foreach(recursiveDelete)
  }
}
