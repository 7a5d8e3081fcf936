/*
 * Runs Flyway schema migrations against the database behind PersistenceProvider.jdbcDataSource and
 * reports the current schema version. Each method builds its own Flyway instance on that data
 * source.
 */
package com.soltevo.oncloud.server

import com.soltevo.oncloud.logging.Loggable
import org.flywaydb.core.Flyway
import org.flywaydb.core.internal.util.logging.LogFactory
import org.flywaydb.core.internal.util.logging.slf4j.Slf4jLogCreator

object DatabaseMigration extends Loggable {

  // initialize or migrate database schema if needed
  // return number of migrations applied
  def update(): Int = {
    logger.info("Initiating or upgrading database if needed")
    // redirect flyway messages to slf4j
    LogFactory.setLogCreator(new Slf4jLogCreator())
    val flyway = new Flyway()
    flyway.setDataSource(PersistenceProvider.jdbcDataSource)
    val migrations = flyway.migrate()
    logger.info("Database ready")
    migrations
  }

  // current database schema version
  def currentVersion(): String = {
    val flyway = new Flyway()
    flyway.setDataSource(PersistenceProvider.jdbcDataSource)
    // Reads the version string of the latest applied migration.
    flyway.info().current().getVersion.getVersion
  }
}
