/*
 * Builds the AutoSupport bundle: one 7z archive holding a database backup without the encryption
 * key, the header file, the server's logs, the console and HA logs of the ONTAP Cloud working
 * environments, and the collected ONTAP Cloud, on-premises and identity information as JSON. A part
 * whose collection fails is left out (and logged), so one unreachable system does not stop the
 * bundle.
 */
package com.soltevo.oncloud.asup

import java.io.File

import com.soltevo.oncloud.backup.BackupOperations
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.simplicator.common.utils.FileUtils
import org.joda.time.format.DateTimeFormat
import org.joda.time.{DateTime, DateTimeZone}

import scala.concurrent.Future
import scala.util.control.NonFatal

object AsupPacker {
  val SERVER_LOGS = "server-logs"
  val CONSOLE_LOGS = "ontap-cloud-console-logs"
  val HA_LOGS = "ontap-cloud-ha-logs"
  val ONTAP_CLOUD_INFO = "ontap-cloud-info.json"
  val ON_PREM_INFO = "on-prem-info.json"
  val IDENTITY_DATA = "identity-data.json"
}

trait AsupPacker extends BackupOperations with XHeaderFile {

  import AsupPacker._

  lazy val asupLogCollector = new AsupLogCollector
  lazy val asupInfoCollector = new AsupInfoCollector

  /**
   * Builds the bundle in tmpDir; the caller removes tmpDir.
   */
  def asupFile(tmpDir: File, userTriggered: Boolean): Future[File] = {
    val contentDir = new File(tmpDir, "content")
    val consoleLogsDir = new File(contentDir, CONSOLE_LOGS)
    val haLogsDir = new File(contentDir, HA_LOGS)
    Seq(consoleLogsDir, haLogsDir).foreach(_.mkdirs())
    val archive = new File(tmpDir, s"occm-asup-${DateTime.now.withZone(DateTimeZone.UTC).toString(DateTimeFormat.forPattern("d-MMMM-yyyy_hh-mm-ss"))}.7z")

    def writeJson(name: String)(json: String): File = FileUtils.writeStringToFile(new File(contentDir, name), json)

    // every part is collected whatever the others do
    val parts: Seq[Future[Seq[File]]] = Seq(
      part("database backup")(backupDb(includeEncryptionKey = false, contentDir).map(Seq(_))),
      part("header file")(xHeaderFile(contentDir, userTriggered).map(Seq(_))),
      part("server logs")(asupLogCollector.serverLogs(contentDir).map(_.toSeq)),
      part("console logs")(asupLogCollector.vsaConsoleLogs(consoleLogsDir).map(_ => Seq(consoleLogsDir))),
      part("HA logs")(asupLogCollector.haRelatedLogs(haLogsDir).map(_ => Seq(haLogsDir))),
      part("ONTAP Cloud information")(asupInfoCollector.vsaInfo().map(_.map(writeJson(ONTAP_CLOUD_INFO)).toSeq)),
      part("on-premises information")(asupInfoCollector.onPremInfo().map(info => Seq(writeJson(ON_PREM_INFO)(info)))),
      part("identity data")(asupInfoCollector.identityData().map(info => Seq(writeJson(IDENTITY_DATA)(info)))))

    for {
      files <- Future.sequence(parts).map(_.flatten)
      _ = logger.info(s"Packing ASUP file ${archive.getName} with ${files.map(_.getName).mkString(", ")}")
      asup <- addToArchive(archive, files)
    } yield asup
  }

  private def part(name: String)(collect: => Future[Seq[File]]): Future[Seq[File]] =
    Future.tryInFuture(collect).flatMap(files => files).recover {
      case NonFatal(e) =>
        logger.error(s"Failed to collect the $name for the ASUP file, leaving it out", e)
        Seq.empty
    }
}
