/*
 * Exposes a single GET route that asks the request's ZAPI service for cron job schedules with the
 * request credentials and renders the result with toJson.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.zapi.ZapiRoutes
import spray.routing.Directives

/**
 * Cron job schedule service routes.
 */
trait CronJobScheduleRoutes extends Directives with ZapiRoutes {
  val zapiService: ZapiProtocol

  val cronJobScheduleRoutes =
    zapiGet() { r => r.service.describeCronJobSchedules(r.creds) map toJson }
}
