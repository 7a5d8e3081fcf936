/*
 * Builds an application backup: a directory named by version and creation time, holding a 7z
 * archive with a MySQL dump, the config file and a bundled application.json, plus copies of the
 * launcher properties and config file. backupOccm starts the database backup and the artifact copy
 * together and yields the directory once both finish. The database path runs mysqldump as an
 * external process and, while archiving, keeps the runtime environment and optionally the file key
 * in the config store, removing them afterwards.
 */
package com.soltevo.oncloud.backup

import java.io.File
import java.util.Date

import com.soltevo.oncloud.common.configuration.{ConfigActor, ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.simplicator.common.utils.FileUtils
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.common.{BaseClient, Compression}
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.patch.OccmVersion
import org.apache.commons.io.FileUtils._
import org.joda.time.format.DateTimeFormat
import org.joda.time.{DateTime, DateTimeZone}
import scala.sys.process._

import scala.concurrent.Future

trait BackupOperations extends BaseClient with Persistence.DaoFactory with Compression {
  import ConfigPaths._
  import com.soltevo.oncloud.config.OCCMContextImplicit._

  lazy val configDao = new ConfigDao

  def envMode: String

  def password: String = OCCMProperties.mySqlPassword

  def dumpTo(targetDir: File) = {
    val err = new StringBuilder
    // The single-function logger receives every output line; stdout goes to the dump file, so the
    // buffer mostly gathers error text, appended without separators.
    val procLogger = ProcessLogger(err append _)

    // The second block turns any failure into a RuntimeException whose message is the collected
    // process output.
    Future.tryInFuture {
      val dumpFile = new File(targetDir, "backup.sql")
      logger.info(s"Creating DB dump file to ${dumpFile.getAbsolutePath}")
      (Process(s"${OCCMProperties.mysqldumpExe} --databases oncloud --skip-comments --add-drop-database -uroot", None, "MYSQL_PWD" -> password) #> dumpFile) !! procLogger
      dumpFile
    } { t =>
      logger.error(s"failed to create DB dump file ${t.getMessage} ${err.toString}")
      new RuntimeException(err.toString, t)
    }
  }

  def currentOncloudVersion: OccmVersion = OccmVersion.currentVersion

  def backupsDirectory = OCCMProperties.backupsHomeDirectory

  def backupOccm(): Future[File] = {
    val currentBackupDir = createNewBackupDirectory

    // Both futures are created before the for-comprehension, so the dump and the file copy run
    // concurrently.
    val dbBackup = backupDb(includeEncryptionKey = true, destinationDirectory = currentBackupDir)
    val applicationsBackup = backupArtifacts(currentBackupDir)

    for {
      _ <- dbBackup
      _ <- applicationsBackup
    } yield currentBackupDir
  }

  def backupDb(includeEncryptionKey: Boolean, destinationDirectory: File): Future[File] = {
    val fmt = DateTimeFormat.forPattern("d-MMMM-yyyy_hh-mm-ss")
    val archive = new File(destinationDirectory, s"occm-backup-${DateTime.now.withZone(DateTimeZone.UTC).toString(fmt)}" + ".7z")

    val file = new File(destinationDirectory, "application.json")
    copyInputStreamToFile(getClass.getResourceAsStream("/application.json"), file)

    def removeKeys() = configDao.deleteKey(RUNTIME_ENVIRONMENT).flatMap(_ => configDao.deleteKey(FILE_KEY))

    for {
      dumpFile <- dumpDbFile(destinationDirectory)
      _ <- configDao.setValue(RUNTIME_ENVIRONMENT, envMode)
      _ <- if (includeEncryptionKey)
        configDao.setValue(FILE_KEY, EncryptedStringType.keyString)
      else FSuccess
      // andThen deletes the dump whether archiving succeeds or fails, leaving the archive result
      // unchanged.
      archiveWithDb <- addToArchive(archive, Seq(dumpFile, ConfigActor.appConfigFile, file)).andThen {
        case _ => dumpFile.delete()
      }.recoverWith {
        case t => removeKeys().flatMap(_ => Future.failed(t))
      }
      // When archiving fails, the removals run in recoverWith above before the failure is passed on;
      // otherwise they happen here.
      _ <- removeKeys()
    } yield archiveWithDb
  }

  def dumpDbFile(destinationDirectory: File): Future[File] = {
    Future.retry(dumpTo(destinationDirectory), 2)
  }

  def backupArtifacts(destinationDir: File = FileUtils.createTempDir()): Future[File] = Future {
    // This relative path resolves against the process working directory.
    copyFileToDirectory(new File("occm-launcher.properties"), destinationDir)
    copyFileToDirectory(ConfigActor.appConfigFile, destinationDir)
    destinationDir
  }

  def createNewBackupDirectory: File = {
    val dir = new File(backupsDirectory, s"occm_${currentOncloudVersion}_${new Date().getTime}")
    forceMkdir(dir)
    dir
  }

}
