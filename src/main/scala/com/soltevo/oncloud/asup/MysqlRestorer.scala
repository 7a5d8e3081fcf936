/*
 * Loads a database dump (as BackupOperations writes it with mysqldump: the oncloud database with
 * DROP DATABASE first) into the local MySQL server with the mysql client, as root.
 */
package com.soltevo.oncloud.asup

import java.io.File

import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.logging.Loggable

import scala.concurrent.{ExecutionContext, Future, blocking}
import scala.sys.process._

trait MysqlRestorer extends Loggable {

  /**
   * The password of the database's root user.
   */
  def password: String

  implicit def ec: ExecutionContext

  /**
   * Completes with the client's exit code, 0; fails with the client's error output when it exits
   * with another.
   */
  def restoreMysql(dumpFile: File): Future[Int] = Future {
    logger.info(s"Restoring the database from ${dumpFile.getAbsolutePath}")
    val err = new StringBuilder
    val exitCode = blocking {
      (Process(Seq(OCCMProperties.mysqlExe, "-uroot"), None, "MYSQL_PWD" -> password) #< dumpFile) ! ProcessLogger(out => logger.debug(out), e => err.append(e).append('\n'))
    }
    if (exitCode != 0) throw new RuntimeException(s"Restoring the database from ${dumpFile.getName} failed (exit code $exitCode): $err")
    exitCode
  }
}
