/*
 * Packs files into an archive by running an external 7-Zip executable, and unpacks .7z and .tgz
 * archives into a target directory. Compression wraps the synchronous addToArchive in a Future.
 * extract chooses the unpacker by file suffix. A .7z is read in-process. A .tgz is gunzipped to a
 * sibling .tar inside the target directory, handed to the system tar command, then deleted.
 * In-process extraction checks each entry with requireInside, and isValidArchive probes a file by
 * opening it with the matching reader.
 */
package com.soltevo.oncloud.common

import java.io._
import java.util.zip.GZIPInputStream

import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.logging.SimplicatorLoggable
import com.soltevo.oncloud.simplicator._
import com.soltevo.oncloud.simplicator.common.utils.FileUtils._
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.io.FilenameUtils

import scala.sys.process.{ProcessLogger, stringSeqToProcess, stringToProcess}
import scala.concurrent.Future
import scala.util.Try

trait Compression {
  /**
   * Future.fromTry evaluates its argument eagerly, so the 7-Zip run finishes on the calling thread
   * and an already-completed Future is returned.
   */
  def addToArchive(archiveFile: File, files: Seq[File]): Future[File] = Future.fromTry(SevenZipPackager.addToArchive(archiveFile, files))
}

object SevenZipPackager extends SimplicatorLoggable {

  def addToArchive(archiveFile: File, files: Seq[File]) = {
    val err = new StringBuilder
    val procLogger = ProcessLogger(e => err.append(e))

    //Use intermediate file to get around Windows max commandline length
    val filesString = files.map(_.getAbsolutePath).mkString("\n\r")
    // Paths are written one per entry to a temp list file that 7-Zip reads through the @ switch.
    // This happens before the Try, so a failure here throws instead of giving a Failure.
    val listFile = writeStringToTempFile("listOfFiles", ".txt", filesString)

    Try {
      logger.info(s"Adding \\n$filesString \\nto archive ${archiveFile.getAbsolutePath}")
      val archiveFilePathTemp = archiveFile.getAbsolutePath
      // getByOs picks one of two forms: the bare path, or the quoted path prefixed with the -ssw
      // switch.
      val archiveFilePath = OCCMProperties.getByOs(archiveFilePathTemp, s"""-ssw "$archiveFilePathTemp"""")
      val sevenZipCommand = s"${OCCMProperties.sevenZipExe} a -bd $archiveFilePath @${OCCMProperties.resolvePath(listFile.getAbsoluteFile)}"
      logger.info("About to execute " + sevenZipCommand)
      // !! throws when 7-Zip exits non-zero, which the Try turns into a Failure. The finally
      // deletes the list file on both success and failure.
      try sevenZipCommand !! procLogger
      finally listFile.delete()
      archiveFile
    }
  }

  def extract(archiveFile: File, targetDir: File): Try[File] = {
    // Both this check and the unknown-suffix case throw directly rather than returning a Failure.
    // A name such as data.tar.gz matches neither suffix and raises IllegalArgumentException.
    if (!archiveFile.exists) throw new FileNotFoundException(s"Could not find archive ${archiveFile.getAbsolutePath}")
    archiveFile.getName match {
      case fileName if fileName.endsWith(".7z") => basicExtract(archiveFile, targetDir)
      case fileName if fileName.endsWith(".tgz") => extractTgz(archiveFile, targetDir)
      case _ => throw new IllegalArgumentException("Unexpected archive type")
    }
  }

  /**
    * Extract a 7z archive.
    *
    * @param archiveFile - The file to extract
    * @param targetDir   - The directory to extract the file to
    * @return a Try containing the target directory.
    */
  def basicExtract(archiveFile: File, targetDir: File): Try[File] = {
    Try {
      using(new SevenZFile(archiveFile)) { sevenZFile =>
        var entryOpt = Option(sevenZFile.getNextEntry)
        while (entryOpt.isDefined) {
          val entry = entryOpt.get
          logger.info(s"Reading from entry ${entry.getName}")

          // The whole entry is held in one buffer sized from its declared size and filled by a
          // single read call.
          val content = new Array[Byte](entry.getSize.toInt)
          sevenZFile.read(content, 0, content.length)

          // The destination is checked before anything is created or written, so an escaping entry
          // aborts the extraction with an IOException.
          val file = requireInside(targetDir, new File(s"${targetDir.getAbsolutePath}/${entry.getName}"))
          if (!entry.isDirectory) {
            file.getParent.mkdirs()
            if (!file.exists())
              file.createNewFile()
            using(new FileOutputStream(file)) { out =>
              out.write(content)
            }
          } else {
            file.mkdirs()
          }
          entryOpt = Option(sevenZFile.getNextEntry)
        }
      }
      targetDir
    }
  }

  /**
    * Extract a tgz archive.
    *
    * @param archiveFile - The tgz file to extract
    * @param targetDir   - The directory to extract the file to
    * @return a Try containing the target directory
    */
  def extractTgz(archiveFile: File, targetDir: File): Try[File] = {
    // replace changes every occurrence, so backup.tgz becomes backup.tar, which is written into
    // targetDir.
    val tar = archiveFile.getName.replace(".tgz", ".tar")
    // flatMap runs tar only if decompression succeeded, and the finally removes the intermediate
    // .tar whatever tar's outcome.
    Try {
      using(new FileInputStream(archiveFile)) { fin =>
        using(new BufferedInputStream(fin)) { in =>
          val destFile = new File(targetDir, tar)
          using(new FileOutputStream(destFile)) { out =>
            using(new GzipCompressorInputStream(in)) { gzIn =>
              // Decompression streams in 1 MiB chunks, so memory use does not grow with archive
              // size.
              val content = new Array[Byte](1024 * 1024) //1kB * 1024 = 1MB
              var n = gzIn.read(content)
              while (n != -1) {
                out.write(content, 0, n)
                n = gzIn.read(content)
              }
              destFile
            }
          }
        }
      }
    }.flatMap { f =>
      // Use the terminal to untar the file.
      try untarWithTerminal(f, targetDir)
      finally f.delete()
    }
  }

  def untarWithTerminal(archiveFile: File, targetDir: File): Try[File] = {
    val processLogger = ProcessLogger(o => logger.info(s"tar:  $o"), e => logger.warn(s"tar:  $e"))
    Try {
      // The Seq form passes each argument unsplit, so paths with spaces stay whole. ! returns the
      // exit code instead of throwing, and -v sends each extracted name to the info log.
      val exitCode = Seq("tar","-xvf",archiveFile.toPath.toString,"--directory",targetDir.getAbsolutePath) ! processLogger
      if (exitCode != 0) throw new IOException(s"tar exited with code $exitCode")
      targetDir
    }
  }

  /**
   * Unpacks a plain .tar in-process; extract does not route to it.
   */
  def untar(archiveFile: File, targetDir: File): Try[File] = {
    Try {
      using(new FileInputStream(archiveFile)) { inputStream =>
        using(new TarArchiveInputStream(inputStream)) { tarInputStream =>
          var ar = tarInputStream.getNextTarEntry
          while (ar != null) {
            val file = requireInside(targetDir, new File(targetDir, ar.getName))
            if (ar.isDirectory) {
              file.mkdirs()
            } else {
              file.getParentFile.mkdirs()
              using(new FileOutputStream(file)) { outputStream =>
                val content = new Array[Byte](ar.getSize.asInstanceOf[Int])
                tarInputStream.read(content, 0, ar.getSize.asInstanceOf[Int])
                outputStream.write(content)
              }
            }
            ar = tarInputStream.getNextTarEntry
          }
        }
      }
      targetDir
    }
  }

  /**
    * Check if the given archive is valid
    * @param file - The archive
    * @return true if file is valid, false otherwise
    */
  def isValidArchive(file: File) = {
    // The extension match is case-sensitive, so archive.7Z returns false.
    FilenameUtils.getExtension(file) match {
      case "7z" => is7Z(file)
      case "tgz" => isTgz(file)
      case _ => false
    }
  }

  /**
   * Canonical paths resolve ".." and symlinks, and Path.startsWith compares whole name elements.
   * With targetDir /out, the entry ../x resolves to /x and is rejected; /out2/a is also rejected.
   */
  private def requireInside(targetDir: File, file: File): File = {
    val base = targetDir.getCanonicalFile.toPath
    if (!file.getCanonicalFile.toPath.startsWith(base))
      throw new IOException(s"Archive entry ${file.getPath} is outside ${targetDir.getAbsolutePath}")
    file
  }

  /**
   * The constructor parses the archive headers, so any exception while opening means the file is
   * reported invalid.
   */
  private def is7Z(file: File) = {
    Try {
      using(new SevenZFile(file)) { zipFile =>
        // NoOp
      }
    }.isSuccess
  }

  /**
   * Only the first tar header is read. An empty tar still counts as valid, because getNextEntry
   * then returns null without failing.
   */
  private def isTgz(file: File) = {
    Try {
      using(new FileInputStream(file)) { fileInput => {
        using(new GZIPInputStream(fileInput)) { gzInput => {
          using(new TarArchiveInputStream(gzInput)) { tarInput => {
            tarInput.getNextEntry
          }
          }
        }
        }
      }
      }
    }.isSuccess
  }
}
