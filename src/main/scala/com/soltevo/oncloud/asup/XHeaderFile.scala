/*
 * The header file of an AutoSupport bundle: "name: value" lines that say which system sent it, from
 * where, with which version and why (user triggered or scheduled). formattedTime is the time stamp
 * format these headers, and the setup data sent at registration, use.
 */
package com.soltevo.oncloud.asup

import java.io.File
import java.util.Locale

import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.config.OCCMContextImplicit.occmContext
import com.soltevo.oncloud.config.ServerBuildInfo
import com.soltevo.oncloud.patch.OccmVersion
import com.soltevo.oncloud.server.OccmActorServer
import com.soltevo.oncloud.simplicator.common.utils.FileUtils
import org.joda.time.format.DateTimeFormat
import org.joda.time.{DateTime, DateTimeZone}

import scala.concurrent.{ExecutionContext, Future}

object XHeaderFile {
  val FILE_NAME = "X-HEADER-DATA.TXT"

  val USER_TRIGGERED = "USER_TRIGGERED"
  val SCHEDULED = "SCHEDULED"

  /**
   * The current time in UTC, e.g. "Sun, 07 Jan 2018 03:00:00 +0000".
   */
  def formattedTime: String =
    DateTime.now(DateTimeZone.UTC).toString(DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss Z").withLocale(Locale.US))
}

trait XHeaderFile {

  import XHeaderFile._

  /**
   * The runtime environment (production, staging, ...).
   */
  def envMode: String

  lazy val xHeaderConfigDao = new ConfigDao()(OccmActorServer.actorSystem)

  private implicit def xHeaderEc: ExecutionContext = OccmActorServer.ec

  def xHeaders(userTriggered: Boolean): Future[Seq[(String, String)]] = {
    val systemIdF = xHeaderConfigDao.getString(ConfigPaths.SYSTEM_ID)
    val companyF = xHeaderConfigDao.getString(ConfigPaths.COMPANY)
    val siteF = xHeaderConfigDao.getString(ConfigPaths.SITE)
    for {
      systemId <- systemIdF
      company <- companyF
      site <- siteF
    } yield Seq(
      "X-Occm-Subject" -> (if (userTriggered) USER_TRIGGERED else SCHEDULED),
      "X-Occm-System-Id" -> systemId,
      "X-Occm-Company" -> company,
      "X-Occm-Site" -> site,
      "X-Occm-Host-Name" -> OCCMProperties.hostName,
      "X-Occm-Version" -> OccmVersion.currentVersion.toString,
      "X-Occm-Build" -> ServerBuildInfo.build,
      "X-Occm-Environment" -> envMode,
      "X-Occm-Time" -> formattedTime)
  }

  def xHeaderFile(targetDir: File, userTriggered: Boolean): Future[File] =
    xHeaders(userTriggered) map { headers =>
      FileUtils.writeStringToFile(new File(targetDir, FILE_NAME), headers.map { case (name, value) => s"$name: $value" }.mkString("", "\n", "\n"))
    }
}
