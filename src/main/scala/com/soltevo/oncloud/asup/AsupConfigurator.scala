/*
 * Reads and saves the AutoSupport configuration (asup.enabled, asup.schedule, asup.url) through the
 * configuration actor. A schedule the configuration does not hold in its written form falls back
 * to the default schedule.
 */
package com.soltevo.oncloud.asup

import com.soltevo.oncloud.asup.AsupConfiguration.AsupSchedule
import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.config.OCCMContextImplicit.occmContext
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.server.OccmActorServer

import scala.concurrent.{ExecutionContext, Future}

object AsupConfigurator {
  /**
   * The keys of the ASUP site and company among the stored settings.
   */
  val ASUP_CONFIG_SITE: String = com.soltevo.oncloud.config.dao.ConfigDao.SITE
  val ASUP_CONFIG_COMPANY: String = com.soltevo.oncloud.config.dao.ConfigDao.COMPANY

  /**
   * Weekly, on Sundays at midnight.
   */
  val DEFAULT_ASUP_SCHEDULE = AsupSchedule(days = 7, dayOfWeek = 7, hour = 0, minute = 0)
}

trait AsupConfigurator extends Loggable {

  import AsupConfigurator._

  lazy val asupConfigDao = new ConfigDao()(OccmActorServer.actorSystem)

  private implicit def asupConfiguratorEc: ExecutionContext = OccmActorServer.ec

  def load(): Future[AsupConfiguration] = {
    val enabledF = asupConfigDao.getBoolean(ConfigPaths.ASUP_ENABLED)
    val scheduleF = asupConfigDao.getString(ConfigPaths.ASUP_SCHEDULE)
    val urlF = asupConfigDao.getString(ConfigPaths.ASUP_URL)
    for {
      enabled <- enabledF
      schedule <- scheduleF
      url <- urlF
    } yield AsupConfiguration(enabled, AsupSchedule.parse(schedule).getOrElse {
      logger.warn(s"ASUP schedule '$schedule' is not valid, using the default schedule")
      DEFAULT_ASUP_SCHEDULE
    }, url)
  }

  /**
   * A request without a schedule keeps the saved one.
   */
  def save(request: AsupConfigurationRequest): Future[String] = {
    for {
      _ <- asupConfigDao.setValue(ConfigPaths.ASUP_ENABLED, Boolean.box(request.enabled))
      _ <- request.schedule.fold(Future.successful(Success()))(schedule => asupConfigDao.setValue(ConfigPaths.ASUP_SCHEDULE, schedule.configValue))
    } yield Success()
  }
}
