/*
 * Restores the database from an uploaded archive as one future chain: check the archive, back up
 * the current database, restore, re-save the caller, reapply the earlier proxy. It yields
 * restoreBackup's Int, any failing step skips the rest, and the uploaded file is then deleted.
 */
package com.soltevo.oncloud.modules.support.utils

import java.io.File

import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.SevenZipPackager
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.rest.occm.BackupUtility
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.common.{ProxyServerSettings, ProxySettings}

import javax.ws.rs.BadRequestException

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

object RestoreDatabase extends Loggable with Persistence.DaoFactory {

  def restore(restoreFile: File, asupService: BackupUtility, user: User)
             (implicit ec: ExecutionContext): Future[Int] = {

    val filename = restoreFile.getName
    logger.info(s"Restoring Cloud Manager database from $filename")

    // Read before the chain starts, so the proxy comes from the database being replaced.
    val defaultProxy = new ConfigDao().defaultProxy
    val asupServiceImpl = asupService

    // An invalid archive fails with BadRequestException before any backup or restore; the 0 is
    // discarded.
    val validFile = if (SevenZipPackager.isValidArchive(restoreFile)) Future.successful(0)
    else Future.failed(new BadRequestException(s"File ${restoreFile.getName} is not a valid restore file."))

    // Back up the current database first; after restoring, re-save the caller and reapply the proxy kept before the restore
    val restoreFuture = for {
      _ <- validFile
      _ <- asupServiceImpl.backupDb(includeEncryptionKey = true, asupServiceImpl.createNewBackupDirectory)
      result <- asupServiceImpl.restoreBackup(restoreFile)
      _ <- asupServiceImpl.saveUser(user)
      _ <- Future(ProxyServerSettings.updateProxy(ProxySettings(defaultProxy)))
    } yield result

    // Try turns an exception from delete into a failed value.
    def cleanupFiles() = tryToFuture(Try(restoreFile.delete()))

    // andThen only adds logging and auditing; the caller still gets restoreFuture's result or
    // failure.
    restoreFuture andThen {
      case Success(_) =>
        logger.info(s"Successfully restored Cloud Manager database from $filename")
        asupServiceImpl.auditRestore(restoreFuture, user, filename)
      case Failure(t) =>
        logger.error("Restoring Cloud Manager database failed", t)
    } always cleanupFiles()
  }
}
