/*
 * A backup as the program makes it (BackupOperations.backupDb: the oncloud dump, app.conf with the
 * database key, application.json) restored against the local MariaDB: the dump replaces the
 * database, its app.conf replaces the configuration without the entries only a backup carries, and
 * the key it was made with is the key in use again; a dump the database refuses fails the restore.
 */
package com.soltevo.oncloud.asup

import java.io.{File, IOException}
import java.nio.file.Files
import java.sql.DriverManager

import com.soltevo.oncloud.backup.BackupOperations
import com.soltevo.oncloud.common.SevenZipPackager
import com.soltevo.oncloud.common.configuration.ConfigActor
import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.config.dao.ConfigDaoTest
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.Try

class BackupRestorerTest {
  import BackupRestorerTest._

  /**
   * The restorer under test is mixed with MysqlRestorer, which uses the configured MySQL password
   * and the global execution context.
   */
  val restorer = new BackupRestorer with MysqlRestorer {
    val password: String = OCCMProperties.mySqlPassword
    implicit val ec: ExecutionContext = ExecutionContext.global
  }

  @Test
  def aBackupBringsBackTheDatabaseTheConfigurationAndTheKeyItWasMadeWith(): Unit = {
    // The key in use is captured first; the finally block writes it back to the key file and
    // reloads it, whatever the test leaves behind.
    val keyAtBackup = EncryptedStringType.keyString
    try {
      // A one-row marker table shows which state of the database the restore brings back: 'at
      // backup' from the dump, or 'after backup' from the change made later.
      sql("CREATE DATABASE IF NOT EXISTS oncloud", "DROP TABLE IF EXISTS oncloud.backup_marker",
        "CREATE TABLE oncloud.backup_marker (name VARCHAR(40))", "INSERT INTO oncloud.backup_marker VALUES ('at backup')")
      val backup = new BackupOperations { def envMode: String = "staging" }
      val archive = Await.result(backup.backupDb(includeEncryptionKey = true, Files.createTempDirectory("backup").toFile), 2.minutes)
      val content = SevenZipPackager.extract(archive, Files.createTempDirectory("content").toFile).get
      // The archive holds exactly the dump, app.conf and application.json.
      assertEquals(Set(BackupRestorer.DUMP_FILE_NAME, ConfigActor.appConfigFile.getName, "application.json"), content.list.toSet)
      // The key travels inside the backup's app.conf only; the app.conf on disk does not keep the
      // entry after backupDb returns.
      assertFalse("the key is in the backup only", ConfigFactory.parseFile(ConfigActor.appConfigFile).hasPath("occm.asup.file-key"))

      // another installation: other rows, another key
      sql("UPDATE oncloud.backup_marker SET name = 'after backup'")
      // A different key is written to the key file and reloaded, so a restore that left the key
      // alone would fail the key assertion below.
      Files.write(EncryptedStringType.keyFile.toPath, "AAAAAAAAAAAAAAAAAAAAAA==".getBytes)
      EncryptedStringType.useKeyFile()
      assertNotEquals(keyAtBackup, EncryptedStringType.keyString)

      // restoreBackup completes with 0 on success.
      assertEquals(0, Await.result(restorer.restoreBackup(archive), 2.minutes))

      // The marker row is back to its value at backup time, and the key is again the one in use at
      // backup.
      assertEquals(Seq("at backup"), query("SELECT name FROM oncloud.backup_marker"))
      assertEquals(keyAtBackup, EncryptedStringType.keyString)
      val conf = ConfigFactory.parseFile(ConfigActor.appConfigFile)
      assertFalse(conf.hasPath("occm.asup.file-key"))
      // The restored app.conf drops the entries only a backup carries, here the file key and the
      // runtime environment.
      assertFalse(conf.hasPath("occm.asup.runtime-environment"))
    } finally {
      Files.write(EncryptedStringType.keyFile.toPath, keyAtBackup.getBytes)
      EncryptedStringType.useKeyFile()
      sql("DROP TABLE IF EXISTS oncloud.backup_marker")
    }
  }

  @Test
  def aBackupWhoseArchivingFailsKeepsTheKeyOutOfTheConfiguration(): Unit = {
    // addToArchive is overridden to fail, as it would on a full disk, to show that backupDb still
    // takes the key entries out of app.conf on that path.
    val backup = new BackupOperations {
      def envMode: String = "staging"
      // as on a full disk
      override def addToArchive(archiveFile: File, files: Seq[File]): Future[File] = Future.failed(new IOException("No space left on device"))
    }
    assertTrue(Try(Await.result(backup.backupDb(includeEncryptionKey = true, Files.createTempDirectory("backup").toFile), 2.minutes)).isFailure)
    val conf = ConfigFactory.parseFile(ConfigActor.appConfigFile)
    assertFalse(conf.hasPath("occm.asup.file-key"))
    assertFalse(conf.hasPath("occm.asup.runtime-environment"))
  }

  @Test
  def aDumpTheDatabaseRefusesFailsTheRestore(): Unit = {
    val broken = Files.createTempFile("backup", ".sql").toFile
    // The statement names no database and the dump selects none, so MySQL refuses it. The
    // assertion expects MySQL's own message to reach the failed future.
    Files.write(broken.toPath, "CREATE TABLE no_database_selected (id INT);".getBytes)
    val archive = backupArchive(rename(broken, BackupRestorer.DUMP_FILE_NAME), appConf("occm {}"))

    val failure = Try(Await.result(restorer.restoreBackup(archive), 2.minutes)).failed.get
    assertTrue(failure.getMessage, failure.getMessage.contains("No database selected"))
  }

  @Test
  def anEmptyFileOfABackupIsExtractedAsAnEmptyFile(): Unit = {
    // An empty app.conf packed alone must come back as a zero-length file, not as a missing one.
    val archive = backupArchive(appConf(""))
    val content = SevenZipPackager.extract(archive, Files.createTempDirectory("content").toFile).get
    val extracted = new File(content, ConfigActor.appConfigFile.getName)
    assertTrue(extracted.isFile)
    assertEquals(0, extracted.length)
  }
}

object BackupRestorerTest {
  @BeforeClass
  def startConfigActor(): Unit = ConfigDaoTest.startConfigActor()

  /**
   * The URL names no database, so every statement in these tests qualifies its tables with
   * oncloud.
   */
  private def connection = DriverManager.getConnection(s"jdbc:mysql://localhost:${OCCMProperties.mySqlPort}/?useSSL=false", "root", OCCMProperties.mySqlPassword)

  def sql(statements: String*): Unit = {
    val c = connection
    // Statements run in order, each on a new Statement, and the first that throws stops the rest.
    // The connection is closed either way.
    try statements.foreach(c.createStatement().execute) finally c.close()
  }

  def query(select: String): Seq[String] = {
    val c = connection
    try {
      val rs = c.createStatement().executeQuery(select)
      // Reads the first column of every row, as strings in row order; an empty result gives an
      // empty list.
      Iterator.continually(rs).takeWhile(_.next()).map(_.getString(1)).toList
    } finally c.close()
  }

  def appConf(content: String): File = {
    // The file gets app.conf's real name, in a fresh directory, so packing it gives the entry name
    // the restorer looks for.
    val file = new File(Files.createTempDirectory("conf").toFile, ConfigActor.appConfigFile.getName)
    Files.write(file.toPath, content.getBytes)
    file
  }

  def rename(file: File, name: String): File = {
    // Moving the file into a fresh directory gives it an exact name without clashing with other
    // files.
    val renamed = new File(Files.createTempDirectory("file").toFile, name)
    Files.move(file.toPath, renamed.toPath)
    renamed
  }

  def backupArchive(files: File*): File = {
    new File(OCCMProperties.occmRoot).mkdirs()
    SevenZipPackager.addToArchive(new File(Files.createTempDirectory("backup").toFile, "occm-backup-test.7z"), files).get
  }
}
