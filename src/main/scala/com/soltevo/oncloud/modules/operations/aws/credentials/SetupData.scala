/*
 * Gathers a system's setup details into a string map: company, site and system id from
 * configuration, plus the user list, host name, current time and a version line built from
 * about().
 */
package com.soltevo.oncloud.modules.operations.aws.credentials

import com.soltevo.oncloud.asup.XHeaderFile
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.config.dao.ConfigDao.{COMPANY, SITE, SYSTEM_ID}
import com.soltevo.oncloud.rest.occm.ConfigResource.About
import com.soltevo.oncloud.simplicator.common.OCCMProperties

trait SetupData extends Persistence.DaoFactory {

  def about(): About // need to be provided by the real implementation

  /**
   * If any key is missing, the for-comprehension stops at None, so the map is built only when all
   * three values exist.
   */
  def setupData: Option[Map[String, String]] = {
    for {
      company <- makeConfigDao().valueByKey(COMPANY).map(_.configValue)
      site <- makeConfigDao().valueByKey(SITE).map(_.configValue)
      systemId <- makeConfigDao().valueByKey(SYSTEM_ID).map(_.configValue)
    } yield setupDataMap(company, site, systemId)
  }

  def setupDataMap(company: String, site: String, systemId: String): Map[String, String] = {
    val about_ = about()
    val users = makeUserDao().getAll

    // Each user becomes "email (full name)", and the entries are joined with commas.
    Map(
      "user" -> (users.map(user => s"${user.email} (${user.fullName})") mkString ", "),
      "company" -> company,
      "site" -> site,
      "system-id" -> systemId,
      "host_name" -> OCCMProperties.hostName,
      "time" -> XHeaderFile.formattedTime,
      "version" -> s"OnCommand Cloud Manager ${about_.version} Build: ${about_.build} Environment: ${about_.environment} Build Time: ${about_.buildTimestamp}"
    )
  }
}
