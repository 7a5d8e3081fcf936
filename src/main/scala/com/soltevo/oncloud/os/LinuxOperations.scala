/*
 * Keeps the proxy setting in /etc/yum.conf in step with a given URL by running grep and sed as
 * child processes: a non-empty URL replaces any existing proxy line, and an empty or null one
 * removes it.
 */
package com.soltevo.oncloud.os

import com.soltevo.oncloud.logging.Loggable
import org.apache.commons.lang.StringUtils
import scala.sys.process._
import scala.util.{Failure, Success, Try}

object LinuxOperations extends Loggable {

  def updateProxy(url: String) = {
    if (StringUtils.isNotEmpty(url))
      updateYumWithProxy(url)
    else clearProxyFromYum()
  }

  private def clearProxyFromYum() = {
    // grep exits non-zero when nothing matches, and `!!` throws on a non-zero exit, so Failure
    // means there is no proxy line to delete.
    val needToClearYumProxy = Try(exCommandwithStringResult(Seq("grep", "proxy", "/etc/yum.conf"))) match {
      case Success(value) => true
      case Failure(exception) => false
    }
    if (needToClearYumProxy) {
      exCommand(Seq("sed", "-i", "/proxy=/d", "/etc/yum.conf"))
    }
  }

  private def updateYumWithProxy(url: String) = {
    logger.info("Updating yum.conf")
    // Clearing first keeps the file to a single proxy line when this is called repeatedly.
    clearProxyFromYum()
    // The sed address matches every line containing "main" and appends the proxy line after each
    // match.
    exCommand(Seq("sed", "-i", s"/main/a proxy=${sedAppendText(url)}", "/etc/yum.conf"))
  }

  private def sedAppendText(value: String): String = {
    // A line break would end sed's append text early.
    require(!value.exists(c => c == '\n' || c == '\r'), "proxy url must be a single line")
    value.replace("\\", "\\\\")
  }

  private def exCommand(updateCmd: Seq[String]): Int = {
    updateCmd !< ProcessLogger(line => logger.info(line))
  }

  private def exCommandwithStringResult(updateCmd: Seq[String]): String = {
    updateCmd !!
  }
}
