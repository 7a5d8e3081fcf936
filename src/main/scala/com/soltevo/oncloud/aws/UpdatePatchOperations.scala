/*
 * Finds OCCM patch archives in the S3 patch folder that are newer than the running version, and
 * downloads a chosen one. newUpdates lists the bucket, parses matching keys into versions and
 * returns them newest first as patch names. getCloudPatchFile takes such a name, checks it against
 * the name pattern, then downloads it through the mixed-in readers.
 */
package com.soltevo.oncloud.aws

import com.soltevo.oncloud.modules.operations.aws.AwsClient
import java.io.File

import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.metadata.S3FileReader
import com.soltevo.oncloud.patch.OccmVersion
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException

import scala.concurrent.Future
import scala.util.control.NonFatal

trait UpdatePatchOperations extends AwsClient with S3FileReader with Loggable {

  val fileExtension = "zip"
  val s3Folder = "occm/patch/"
  val awsUserMetaData = "build-time"
  val patchFilePrefix = "occm-"
  val fullPatchPrefix = s"$s3Folder$patchFilePrefix"
  val fullPatchPattern = s"$fullPatchPrefix${OccmVersion.PATTERN.toString}.$fileExtension".r
  val patchNamePattern = s"$patchFilePrefix${OccmVersion.PATTERN.toString}".r

  def currentOccmVersion = OccmVersion.currentVersion

  /**
    * Check for new OCCM updates on S3
    *
    * @return Future[Seq[(patchName, buildTime, version)] - the patches newer than the current version, newest first
    */
  def newUpdates(onlyMinor: Boolean = false): Future[Seq[(String, Long, OccmVersion)]] = {
    logger.info(s"Checking for new updates, current version $currentOccmVersion (build time - ${currentOccmVersion.buildTime})")
    listBucket(bucketName, s3Folder).map { s3Files =>
         s3Files.flatMap { s3Obj =>
            s3Obj.key match {
                // The five groups are bound in the order major, minor, build, timestamp, flag;
                // keys that don't match the full pattern are skipped.
                case fullPatchPattern(major, minor, build, timeStamp, flag) =>
                    logger.info(s"Got the following S3 object $s3Obj")
                    val version = OccmVersion(major.toInt, minor.toInt, build.toInt, flag, timeStamp.toLong)
                    if (version > currentOccmVersion) {
                      // Only a higher major is rejected here, so a newer minor or build within the
                      // same major still passes.
                      if (onlyMinor && version.major > currentOccmVersion.major) {
                        logger.info(s"New updated detected - $version (build time - ${version.buildTime}) - allowing only minor updates - ignoring")
                        None
                      } else {
                        logger.info(s"New updated detected - $version (build time - ${version.buildTime})")
                        // Sorting these pairs relies on an ordering of OccmVersion, with build
                        // time breaking ties; reversing then puts the newest version first.
                        Some((version, version.buildTime))
                      }
                    } else {
                      None
                    }
                case _ => None
             }
        }.sorted.reverse.map { case (version, d) =>
          (patchFilePrefix + version.toString, d, version)}
    }
  }

  def getCloudPatchFile(patchName: String): Future[File] = {
    patchName match {
      case patchNamePattern(_, _, _, _, _) => downloadFile(patchName).recoverWith {
        // Errors are told apart by message text, and an access denial is reported the same way as
        // a missing key.
        case e: SimplicatorException if e.getMessage.contains("key does not exist") || e.getMessage.contains("Access Denied") =>
          val msg = s"Patch $patchName not found"
          logger.error(msg, e)
          throw new ResourceNotFoundException(msg)
        case NonFatal(e) =>
          logger.error(s"Failed updating to $patchName patch", e)
          throw e
      }
      // This throw happens outside any Future, so the caller gets the exception directly instead
      // of a failed Future.
      case _ => val msg = s"Invalid patch $patchName requested"
        logger.error(msg)
        throw new BadRequestException(msg)
    }
  }
}
