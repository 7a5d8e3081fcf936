/*
 * Restores a backup archive that BackupOperations.backupDb made: the 7z archive holds the database
 * dump (backup.sql), the configuration overrides (app.conf) and application.json. The dump replaces
 * the database, the archived app.conf replaces the current one, and the database encryption key the
 * backup carries in it becomes this server's key.
 */
package com.soltevo.oncloud.asup

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import com.soltevo.oncloud.common.SevenZipPackager
import com.soltevo.oncloud.common.configuration.{ConfigActor, ConfigPaths}
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.common.utils.FileUtils
import com.soltevo.oncloud.userworkingenvironment.model.UserWorkingEnvironment
import com.typesafe.config.{ConfigFactory, ConfigRenderOptions}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

object BackupRestorer {
  val DUMP_FILE_NAME = "backup.sql"
}

trait BackupRestorer extends Persistence.DaoFactory with Loggable {
  this: MysqlRestorer =>

  import BackupRestorer._

  implicit def ec: ExecutionContext

  /**
   * Completes with the database client's exit code once database and configuration are restored.
   */
  def restoreBackup(backupFile: File): Future[Int] = {
    val extractDir = FileUtils.createTempDir()
    val restored = for {
      dir <- tryToFuture(SevenZipPackager.extract(backupFile, extractDir))
      dumpFile <- Future(findFile(dir, DUMP_FILE_NAME).getOrElse(throw new IllegalArgumentException(s"The backup ${backupFile.getName} holds no database dump")))
      exitCode <- restoreMysql(dumpFile)
      _ <- Future(findFile(dir, ConfigActor.appConfigFile.getName).foreach(restoreConfiguration))
    } yield exitCode
    restored always FileUtils.recursiveDelete(extractDir)
  }

  /**
   * The archived overrides replace app.conf without the entries only a backup carries; the key the
   * backup was made with is written as the database key and is the one in use from then on.
   */
  def restoreConfiguration(archivedAppConf: File): Unit = {
    val archived = ConfigFactory.parseFile(archivedAppConf)
    val fileKeyPath = s"occm.${ConfigPaths.FILE_KEY}"
    if (archived.hasPath(fileKeyPath)) {
      val backupKey = archived.getString(fileKeyPath)
      if (backupKey != EncryptedStringType.keyString) {
        logger.warn("The backup was made with another database key; it is restored and used from now on")
        Files.write(EncryptedStringType.keyFile.toPath, backupKey.getBytes(UTF_8))
        EncryptedStringType.useKeyFile()
      }
    }
    val appConf = archived.withoutPath(fileKeyPath).withoutPath(s"occm.${ConfigPaths.RUNTIME_ENVIRONMENT}")
    FileUtils.writeStringToFile(ConfigActor.appConfigFile, appConf.root.render(ConfigRenderOptions.concise().setFormatted(true)))
    logger.info(s"Restored ${ConfigActor.appConfigFile.getAbsolutePath} from the backup")
  }

  /**
   * Keeps the given user in the restored database: one with the same public id there stays as it
   * is, otherwise the user is added with its role and tenant as the restored database has them.
   */
  def saveUser(user: User): Future[User] = Future {
    val userDao = makeUserDao()
    userDao.getByPublicId(user.publicId).getOrElse {
      logger.info(s"$user is not in the restored database, adding it")
      val restoredUser = new User(user.email, user.password, user.firstName, user.lastName,
        Option(user.tenant).flatMap(tenant => makeTenantDao().getByPublicId(tenant.publicId)).orNull,
        Option(user.role).flatMap(role => makeRoleDao().getByPublicId(role.publicId)).orNull,
        new java.util.ArrayList[UserWorkingEnvironment](), null, user.s3Bucket)
      restoredUser.publicId = user.publicId
      restoredUser.providerKeysJson = user.providerKeysJson
      userDao.save(restoredUser)
    }
  }

  private def findFile(dir: File, name: String): Option[File] =
    Option(dir.listFiles).toSeq.flatten.flatMap { f =>
      if (f.isDirectory) findFile(f, name) else if (f.getName == name) Some(f) else None
    }.headOption
}
