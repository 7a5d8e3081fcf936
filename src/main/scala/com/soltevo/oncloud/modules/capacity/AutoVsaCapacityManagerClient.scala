/*
 * Starts a manual auto VSA capacity management cycle. activate() reads the enable flag from
 * config. If the flag is set, it sends a start message to the manager actor and completes with
 * Success. If it is not set, the future fails with BadRequestException.
 */
package com.soltevo.oncloud.modules.capacity

import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.modules.capacity.AutoVsaCapacityManagerActor.{AUTO_VSA_CAPACITY_MANAGER_ACTOR, StartVsaCapacityManagementCycle, headlessRequestContextForAutoVsaCapacity}
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.futures._

import scala.concurrent.Future
import com.soltevo.oncloud.config.OCCMContextImplicit._

class AutoVsaCapacityManagerClient extends BaseClient {
  lazy val configDao = new ConfigDao(actorSystem)

  def activate(): Future[String] = {
    configDao.getBoolean(ConfigPaths.AUTO_VSA_CAPACITY_MANAGEMENT_ENABLED).map {
      case false => throw new BadRequestException("Auto VSA Capacity Management is currently disabled")
      case true =>
        // Fire-and-forget tell: activate does not wait for the cycle, and if no actor lives at
        // this path the message goes to dead letters.
        actorSystem.actorSelection(s"akka://oncloud/user/$AUTO_VSA_CAPACITY_MANAGER_ACTOR") ! StartVsaCapacityManagementCycle(headlessRequestContextForAutoVsaCapacity, isManual = true)
        Success
    }
  }
}
