/*
 * Restoring a backup archive against the local MariaDB: the dump it holds replaces the database,
 * its app.conf replaces the configuration without the entries only a backup carries, and a dump
 * the database refuses fails the restore. A scratch database stands in for oncloud, so the other
 * tests' data stays.
 */
package com.soltevo.oncloud.asup

import java.io.File
import java.nio.file.Files
import java.sql.DriverManager

import com.soltevo.oncloud.common.SevenZipPackager
import com.soltevo.oncloud.common.configuration.ConfigActor
import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext}
import scala.sys.process._
import scala.util.Try

class BackupRestorerTest {
  import BackupRestorerTest._

  val restorer = new BackupRestorer with MysqlRestorer {
    val password: String = OCCMProperties.mySqlPassword
    implicit val ec: ExecutionContext = ExecutionContext.global
  }

  @Test
  def aBackupRestoresTheDatabaseAndTheConfigurationItHolds(): Unit = {
    sql(s"DROP DATABASE IF EXISTS $db", s"CREATE DATABASE $db", s"CREATE TABLE $db.marker (name VARCHAR(40))", s"INSERT INTO $db.marker VALUES ('at backup')")
    val archive = backupArchive(dump(), appConf(
      s"""occm { system-id = "restored-system", asup { file-key = "${EncryptedStringType.keyString}", runtime-environment = staging } }"""))
    sql(s"UPDATE $db.marker SET name = 'after backup'", s"INSERT INTO $db.marker VALUES ('after backup')")

    assertEquals(0, Await.result(restorer.restoreBackup(archive), 2.minutes))

    assertEquals(Seq("at backup"), markers())
    val conf = ConfigFactory.parseFile(ConfigActor.appConfigFile)
    assertEquals("restored-system", conf.getString("occm.system-id"))
    assertFalse(conf.hasPath("occm.asup.file-key"))
    assertFalse(conf.hasPath("occm.asup.runtime-environment"))
  }

  @Test
  def aDumpTheDatabaseRefusesFailsTheRestore(): Unit = {
    val broken = Files.createTempFile("backup", ".sql").toFile
    Files.write(broken.toPath, "CREATE TABLE no_database_selected (id INT);".getBytes)
    val archive = backupArchive(rename(broken, BackupRestorer.DUMP_FILE_NAME), appConf("occm {}"))

    val failure = Try(Await.result(restorer.restoreBackup(archive), 2.minutes)).failed.get
    assertTrue(failure.getMessage, failure.getMessage.contains("No database selected"))
  }
}

object BackupRestorerTest {
  val db = "oncloud_restore_test"

  def sql(statements: String*): Unit = {
    val connection = DriverManager.getConnection(s"jdbc:mysql://localhost:${OCCMProperties.mySqlPort}/?useSSL=false", "root", OCCMProperties.mySqlPassword)
    try statements.foreach(connection.createStatement().execute) finally connection.close()
  }

  def markers(): Seq[String] = {
    val connection = DriverManager.getConnection(s"jdbc:mysql://localhost:${OCCMProperties.mySqlPort}/?useSSL=false", "root", OCCMProperties.mySqlPassword)
    try {
      val rs = connection.createStatement().executeQuery(s"SELECT name FROM $db.marker")
      Iterator.continually(rs).takeWhile(_.next()).map(_.getString(1)).toList
    } finally connection.close()
  }

  /**
   * The dump as BackupOperations.dumpTo writes it.
   */
  def dump(): File = {
    val file = new File(Files.createTempDirectory("dump").toFile, BackupRestorer.DUMP_FILE_NAME)
    (Seq(OCCMProperties.mysqldumpExe, "--databases", db, "--skip-comments", "--add-drop-database", "-uroot", s"-p${OCCMProperties.mySqlPassword}") #> file).!!
    file
  }

  def appConf(content: String): File = {
    val file = new File(Files.createTempDirectory("conf").toFile, ConfigActor.appConfigFile.getName)
    Files.write(file.toPath, content.getBytes)
    file
  }

  def rename(file: File, name: String): File = {
    val renamed = new File(Files.createTempDirectory("file").toFile, name)
    Files.move(file.toPath, renamed.toPath)
    renamed
  }

  def backupArchive(files: File*): File = {
    new File(OCCMProperties.occmRoot).mkdirs()
    SevenZipPackager.addToArchive(new File(Files.createTempDirectory("backup").toFile, "occm-backup-test.7z"), files).get
  }
}
