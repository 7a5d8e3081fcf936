/*
 * Slick data access for the service registry table: registering upserts a Registry and returns the
 * saved row, deregistering deletes every row with the given service name, and discovery returns
 * the first match or fails the future.
 */
package com.soltevo.oncloud.common.serviceregistry

import com.soltevo.oncloud.common.db.DB
import slick.driver.MySQLDriver.api._

import scala.concurrent.{ExecutionContext, Future}

object RegistryDao extends TableQuery[RegistryTable](new RegistryTable(_)) {

  def registerService(registry: Registry): Future[Option[Registry]] = {
    val savedRegistry = this returning
      // The generated id is copied into the returned Registry; with insertOrUpdate, Slick gives
      // None when an existing row was updated.
      this.map(_.id) into ((r, id) => r.copy(id = id)) insertOrUpdate registry
    DB.db.db.run(savedRegistry)
  }

  def deRegisterService(serviceName: String): Future[Int] = {
    val q = this.filter(_.serviceName === serviceName)
    val action = q.delete
    DB.db.db.run(action)
  }

  def discoverService(serviceName: String)(implicit ec: ExecutionContext): Future[Registry] = {
    val query = this.filter(_.serviceName === serviceName)
    // Throwing inside map turns a missing service into a failed Future, not an exception at the
    // call site.
    DB.db.db.run(query.result.headOption).map(_.getOrElse {
      throw new RuntimeException(s"Service $serviceName not found in registry")
    })
  }
}
