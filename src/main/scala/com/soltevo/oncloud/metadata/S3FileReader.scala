/*
 * Downloads metadata files from one S3 folder of the root bucket, reads them as text and lists
 * folder objects by key substring. Each S3 call first gets credentials from the Cognito provider,
 * then calls the AWS client inside the resulting Future. Downloaded files are renamed locally to
 * the requested name plus extension. readFile deletes the local copy once it has been read.
 */
package com.soltevo.oncloud.metadata

import java.io.File

import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.operations.aws.AwsClient
import com.soltevo.oncloud.modules.operations.aws.credentials.AwsCognitoProvider
import com.soltevo.oncloud.simplicator.client.aws.Messages.{S3BucketWithPrefix, S3Object, S3ObjectInfo}
import com.soltevo.oncloud.simplicator.{SimplicatorSettings, using}
import org.apache.commons.io.FileUtils

import scala.concurrent.{ExecutionContext, Future}
import scala.io.Source

trait S3FileReader extends MetadataFileReader with AwsClient with Loggable {

  def rootBucket: String = SimplicatorSettings.rootBucketName

  // abstract members
  val s3Folder: String
  val fileExtension: String
  val awsCognitoProvider: AwsCognitoProvider

  // members
  lazy val bucketName: String = rootBucket

  // reads the whole file and deletes it afterwards
  def readFile(f: File): String = {
    // using closes the Source after mkString, so the file is closed before it is deleted.
    val fileContent = using(Source.fromFile(f)) {
      br => br.mkString
    }
    // forceDelete throws if deletion fails, and the content is then not returned.
    FileUtils.forceDelete(f)
    fileContent
  }

  // returns a Future of files in a bucket with a prefix
  def listBucket(name: String, folder: String): Future[Seq[S3ObjectInfo]] =
    awsCognitoProvider.createCredentials().flatMap { creds =>
      awsClient.describeS3ObjectsWithPrefix(creds, S3BucketWithPrefix(name, folder))
    }

  // downloads a single file from a bucket
  def downloadFile(fileName: String, generateUniqueName: Boolean = true)(implicit ec: ExecutionContext): Future[File] = {
    logger.info(s"reading metadata file $fileName from bucket: $bucketName path: $s3Folder")
    // renames the downloaded file to the requested name, optionally suffixed with the current time
    def rename(f: File): File = {
      // With fileName "report", extension "tgz" and a unique name requested, the result is
      // "report<millis>.tgz" in the download's own directory.
      val newFileName = if (generateUniqueName) fileName + System.currentTimeMillis() else fileName
      val renamed = new File(f.getParentFile, s"$newFileName.$fileExtension")
      if (renamed.exists()) {
        renamed.delete()
      }
      f.renameTo(renamed)
      renamed
    }
    awsCognitoProvider.createCredentials().flatMap { creds =>
      // The key is built by plain concatenation: folder "meta/", name "a" and extension "json"
      // give "meta/a.json".
      awsClient.downloadS3Object(creds, S3Object(bucketName, s3Folder + fileName + s".$fileExtension"))
    }.map(rename)
  }

  // downloads a file and returns its content as a string
  def downloadFileContent(name: String)(implicit ec: ExecutionContext): Future[String] = {
    val future = downloadFile(name)
    logger.info(s"Finished downloading $name")
    future.map(f => readFile(f))
  }

  /**
   * Gets the files in the folder whose key contains the filter
   * @param filter the substring to look for in the object keys
   *
   * @return the matching objects
   */
  def filterFiles(filter: String)(implicit ec: ExecutionContext): Future[Seq[S3ObjectInfo]] = {
    logger.info(s"reading metadata files matching $filter from bucket: $bucketName path: $s3Folder")
    // Matching runs on the full key, folder included, so a filter that occurs in s3Folder matches
    // every object.
    listBucket(bucketName, s3Folder).map(_.filter(_.key.contains(filter)))
  }

}

/**
 * fileExtension stays abstract here; a concrete reader mixes in one of the extension traits below.
 */
abstract class BaseS3FileReader(implicit val awsCognitoProvider: AwsCognitoProvider, val s3Folder: String) extends S3FileReader with Loggable

trait TgzFileExtension {
  val fileExtension: String = "tgz"
}

trait JsonFileExtension {
  val fileExtension: String = "json"
}

trait PdfFileExtension {
  val fileExtension: String = "pdf"
}

trait TxtFileExtension {
  val fileExtension: String = "txt"
}
