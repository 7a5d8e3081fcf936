/*
 * Fetches named configuration files either from an S3 bucket or from a local metadata folder, and
 * deletes objects from that bucket. The S3 classes gather credentials from cognitoClient and the
 * bucket name from a lazily loaded config value, then address the object as folder plus name plus
 * "." plus extension. A downloaded file is renamed beside itself, optionally with a timestamp
 * suffix, and can then be read into ConfigServiceFileData and deleted. LocalFileReader meets the
 * same FileReader contract from a directory chosen by environment mode, ignoring the folder
 * argument and the renaming flag.
 */
package com.soltevo.oncloud.config.server

import java.io.{ File, FileFilter }

import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.cognito.CognitoClient
import com.soltevo.oncloud.common.ServiceLoggable
import com.soltevo.oncloud.common.configuration.{ ConfigDao, ConfigPaths }
import com.soltevo.oncloud.common.manifest.ConfigServiceFileData
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.simplicator.using
import org.apache.commons.io.FileUtils
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.config.server.aws.ConfigAwsClient

import scala.concurrent.{ ExecutionContext, Future }
import scala.io.Source
import scala.util.Success
import scala.util.control.NonFatal

class S3FileDeleter(fileExtension: String, s3Folder: String, bucketConfigKey: String = ConfigPaths.AWS_BUCKET)
  extends ConfigAwsClient {

  /**
   * Being lazy, the bucket lookup starts on first use and this one Future is reused afterwards, so
   * a failed lookup stays failed for this instance.
   */
  lazy val bucketNameF = new ConfigDao().getString(bucketConfigKey)(OccmContext())
  val cognitoClient = new CognitoClient()
  def deleteFile(objectName: String): Future[String] = {
    for {
      awsCredentials <- cognitoClient.createCredentials()(OccmContext())
      bucketName <- bucketNameF
      // No separator is inserted, so s3Folder must end with one: "meta/", "x" and "json" give the
      // key "meta/x.json".
      ret <- awsClient.deleteS3Object(awsCredentials, S3Object(bucketName, s"$s3Folder$objectName.$fileExtension"))
    } yield ret
  }
}

class S3FileReader(fileExtension: String, s3Folder: String, bucketConfigKey: String = ConfigPaths.AWS_BUCKET)
  extends ConfigAwsClient with FileReader {

  lazy val bucketNameF = new ConfigDao().getString(bucketConfigKey)(OccmContext())
  val cognitoClient = new CognitoClient()

  /**
   * The whole file is read into memory; deletion comes only after using has closed the source.
   */
  private def readFile(f: File, forceDeletion: Boolean): String = {
    val fileContent = using(Source.fromFile(f))(source => {
      source.mkString
    })
    if (forceDeletion) {
      FileUtils.forceDelete(f)
    }
    fileContent
  }

  /**
   * The folder argument is the prefix here, not s3Folder, so callers pass the full prefix.
   */
  def listFiles(folder: String)(implicit ec: ExecutionContext): Future[Seq[ObjectInfo]] = for {
    awsCredentials <- cognitoClient.createCredentials()(OccmContext())
    bucketName <- bucketNameF
    s3Objects <- awsClient.describeS3ObjectsWithPrefix(awsCredentials, S3BucketWithPrefix(bucketName, folder))
  } yield s3Objects

  def downloadFile(fileName: String, generateUniqueName: Boolean = true)(implicit ec: ExecutionContext): Future[File] = {
    // moves the downloaded file to fileName (optionally made unique) with the configured extension
    def rename(f: File): File = {
      val newFileName = if (generateUniqueName) {
        // The timestamp is appended with no separator: "meta" at millis 123 becomes
        // "meta123.json".
        fileName + System.currentTimeMillis()
      }
      else {
        fileName
      }
      val renamed = new File(f.getParentFile, s"$newFileName.$fileExtension")
      // An existing file with the target name is deleted first so the rename does not collide with
      // it.
      renamed.exists() match {
        case true => renamed.delete()
        case false =>
      }
      f.renameTo(renamed)
      renamed
    }

    for {
      awsCredentials <- cognitoClient.createCredentials()(OccmContext())
      // The recover only logs and rethrows, so the failed bucket lookup still fails the whole
      // download.
      bucketName <- bucketNameF.recover {
        case NonFatal(e) =>
          logger.info("failed getting bucket:", e)
          throw e
      }
      _ = logger.info(s"reading metadata file $fileName from bucket: $bucketName path: $s3Folder")
      s3object <- awsClient.downloadS3Object(awsCredentials, S3Object(bucketName, s"$s3Folder$fileName.$fileExtension"))
    } yield rename(s3object)
  }

  /**
   * The reported path is the one after renaming, which may carry the timestamp suffix.
   */
  def downloadFileContent(name: String, generateUniqueName: Boolean = true, forceDeletion: Boolean)(implicit ec: ExecutionContext): Future[ConfigServiceFileData] = {
    for {
      file <- downloadFile(name, generateUniqueName)
      _ = logger.info(s"Finished downloading $name")
    } yield ConfigServiceFileData(path = file.getAbsolutePath, content = readFile(file, forceDeletion))
  }
}

/**
 * Local files have no separate key, so name and nameWithExtension both hold the raw file name,
 * extension included.
 */
class FileObjectInfo(fileName: String, override val lastModified: Long) extends ObjectInfo {
  override val name = fileName
  override val nameWithExtension = fileName
}

trait FileReader {
  // TODO - this assumes that the folders are small enough, should break this down to async processing of stream
  def listFiles(folder: String)(implicit ec: ExecutionContext): Future[Seq[ObjectInfo]]

  def downloadFile(fileName: String, generateUniqueName: Boolean = true)(implicit ec: ExecutionContext): Future[File]

  def downloadFileContent(name: String, generateUniqueName: Boolean = true, forceDeletion: Boolean)(implicit ec: ExecutionContext): Future[ConfigServiceFileData]
}

class LocalFileReader(fileExtension: String) extends FileReader with ServiceLoggable {

  val environment = OCCMProperties.envModeFromPrefs
  /**
   * Files live under the metadata directory in a subfolder named by environment mode.
   */
  val metadataPath = OCCMProperties.ontapMetadataDirectory.getPath + "/" + environment

  override def listFiles(folder: String)(implicit ec: ExecutionContext): Future[Seq[ObjectInfo]] = {
    Future {
      // The folder argument is ignored; only non-directory entries of metadataPath are listed.
      new File(metadataPath).listFiles(new FileFilter {
        override def accept(pathname: File): Boolean = !pathname.isDirectory
      }).map(f => new FileObjectInfo(f.getName, f.lastModified())).toSeq
    }
  }

  override def downloadFile(fileName: String, generateUniqueName: Boolean)(implicit ec: ExecutionContext): Future[File] = {
    Future.tryInFuture {
      // The greedy pattern strips everything up to the last slash, so "a/b/c" becomes "c"; the
      // file is returned in place and never renamed.
      val fileNameNoPrefix = fileName.replaceFirst("^.*/", "")
      val uri = s"$metadataPath/$fileNameNoPrefix.$fileExtension"
      new File(uri) match {
        case f if f.exists() => f
        case _ => throw ConfigException(s"File $fileName.$fileExtension does not exist in metadata folder $metadataPath")
      }
    }.andThen {
      // andThen only logs on success and leaves the result, including a ConfigException failure,
      // unchanged.
      case Success(sourceFile) => logger.info(s"reading metadata file $fileName from folder: $metadataPath")
    }
  }

  override def downloadFileContent(name: String, generateUniqueName: Boolean, forceDeletion: Boolean)(implicit ec: ExecutionContext): Future[ConfigServiceFileData] = {
    for {
      file <- downloadFile(name, generateUniqueName)
    } yield {
      // forceDeletion is ignored here, so local metadata files are never deleted by this reader.
      val fileContent = using(Source.fromFile(file))(source => source.mkString)
      ConfigServiceFileData(file.getAbsolutePath, fileContent)
    }
  }
}
