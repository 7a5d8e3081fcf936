/*
 * Writes the parts uploaded under one multipart key (or already opened as streams) into a named file in the temp directory and
 * returns that file, rejecting names that resolve outside that directory.
 */
package com.soltevo.oncloud.modules.support.utils

import java.io.{File, FileOutputStream, InputStream, OutputStream}

import com.soltevo.oncloud.rest.AsyncUtils
import com.soltevo.oncloud.simplicator.common.OCCMProperties
import com.soltevo.oncloud.simplicator.using
import org.apache.commons.io.IOUtils
import org.jboss.resteasy.plugins.providers.multipart.{InputPart, MultipartFormDataInput}

import scala.collection.JavaConversions._

object FileUploader {

  def uploadedFile(input: MultipartFormDataInput, multiPartKey: String, filename: String) = {
    def writeFile(inputPart: InputPart, outFile: OutputStream): Unit = {
      // Each part is read fully into memory before it is written.
      val inputStream = inputPart.getBody(classOf[InputStream], null)
      val bytes = IOUtils.toByteArray(inputStream)
      outFile.write(bytes)
      outFile.flush()
    }

    // A missing key throws before anything touches the disk.
    val parts = Option(input.getFormDataMap.get(multiPartKey))
      .getOrElse(throw new IllegalArgumentException(s"The multi part key $multiPartKey is missing"))
    val tempFile = newTempFile(filename)
    // Every part is appended in order to the same stream, so several parts under the key end up
    // joined into one file.
    using(new FileOutputStream(tempFile)) { outFile =>
      parts.foreach { inputPart =>
        writeFile(inputPart, outFile)
      }
    }
    tempFile
  }

  /**
   * The same for parts the caller has already opened as streams, written in order into one file.
   */
  def uploadedFile(parts: List[InputStream], filename: String): File = {
    val tempFile = newTempFile(filename)
    using(new FileOutputStream(tempFile)) { outFile =>
      parts.foreach(IOUtils.copy(_, outFile))
    }
    tempFile
  }

  private def newTempFile(filename: String): File = {
    AsyncUtils.logger.info(s"Uploading file $filename to ${OCCMProperties.tempDirectory.getAbsolutePath}")
    val tempFile = new File(OCCMProperties.tempDirectory, filename).getAbsoluteFile
    val baseDir = OCCMProperties.tempDirectory.getCanonicalFile
    // Canonical paths resolve ".." and symlinks, so a name such as "../x" lands outside baseDir
    // and is rejected.
    if (!tempFile.getCanonicalFile.toPath.startsWith(baseDir.toPath)) {
      throw new IllegalArgumentException(s"The file name $filename is not valid")
    }
    // make sure we don't have an old file
    tempFile.getParentFile.mkdirs()
    tempFile.delete()
    tempFile
  }
}
