/*
 * Starts a fixed list of services once instance placement is known, leaving out kinesis, cognito
 * and cloudsync when placement reports ic. Each service is added to a name-keyed map only after
 * its start future succeeds, and that map is what restartAllServices later restarts.
 */
package com.soltevo.oncloud.services

import com.soltevo.oncloud.cognito.CognitoActorServer
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.common.metadata.InstancePlacementResponse
import com.soltevo.oncloud.config.server.ConfigActorServer
import com.soltevo.oncloud.kinesis.KinesisActorServer
import com.soltevo.oncloud.metadata.MetadataProvider
import com.soltevo.oncloud.server.OccmMain

import scala.collection.immutable.Iterable
import scala.concurrent.Future

object ServicesOperations extends BaseClient {
  /**
   * Structural type, so any object with a no-argument restart returning a Future qualifies without
   * sharing a trait; Scala calls it through reflection.
   */
  type Restartable = { def restart(): Future[_] }

  case class Service(service: Restartable) {

    def restart(): Future[_] = service.restart()
  }

  /**
   * The var is replaced with a new immutable map rather than changed in place, and registering a
   * name twice keeps only the last service.
   */
  var serviceMapping: Map[String, Service] = Map.empty

  def registerService(name: String, service: Restartable): Unit = {
    serviceMapping = serviceMapping.updated(name, Service(service))
  }

  def restartAllServices(): Future[Iterable[Any]] = {
    // Every restart call is made during traversal without waiting on earlier ones, and the
    // combined future fails if any restart fails.
    Future.traverse(serviceMapping) { case (name, service) =>
      logger.info(s"Restarting $name")
      service.restart()
    }
  }

  case class StartableService(name: String, service: Restartable, start: () => Future[Any])

  def filteredServicesByPlacement(services: Seq[StartableService],
                                          placementO: Option[InstancePlacementResponse]): Seq[StartableService] = {
    // services that are not started when running in ic
    val excludeInIc = Seq("kinesis", "cognito", "cloudsync")

    placementO match {
      // With ic placement, only audit, active-directory and config remain; a missing placement
      // keeps all six.
      case Some(placement) if placement.ic => services.filterNot(ns => excludeInIc contains ns.name)
      case _ => services
    }
  }

  def startAndRegisterServices(): Future[String] = {
    val auditServer = OccmMain.auditServer

    for {
      placement <- MetadataProvider.instancePlacement()

      _ = logger.info(s"starting microservices. In ic: ${placement.fold("false")(p => if (p.ic) "true" else "false")}")

      services = Seq(
        StartableService("audit", auditServer, auditServer.boot),
        StartableService("cognito", CognitoActorServer, CognitoActorServer.start),
        StartableService("kinesis", KinesisActorServer, KinesisActorServer.start),
        StartableService("active-directory", OccmMain.activeDirectoryService, OccmMain.activeDirectoryService.boot),
        StartableService("config", ConfigActorServer, () => ConfigActorServer.start(placement.exists(_.ic))),
        StartableService("cloudsync", OccmMain.cloudSyncServer, OccmMain.cloudSyncServer.boot)
      )

      filteredServices = filteredServicesByPlacement(services, placement)

      // A service whose start future fails is never registered.
      _ <- serializeFutures(filteredServices) {
          service =>
            service.start().map { _ =>
              registerService(service.name, service.service)
            }
        }
      _ = logger.info("successfully started microservices")
    } yield Success
  }

}
