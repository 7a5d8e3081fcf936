/*
 * Holds the process-wide database connection pool and the JPA EntityManagerFactory built on it.
 * Both are created in declaration order when the object is first used, so the data source exists
 * before the factory that refers to it. overrideEntityManagerFactory replaces what
 * entityManagerFactory returns from then on.
 */
package com.soltevo.oncloud.server

import javax.persistence.{EntityManagerFactory, Persistence}
import javax.sql.DataSource

import com.soltevo.oncloud.common.properties.OCCMProperties
import org.apache.commons.dbcp.BasicDataSource

import scala.collection.JavaConversions._

object PersistenceProvider {

  val jdbcDataSource: DataSource = {
    // Pools connections to a database on localhost at the configured port, using the MariaDB
    // driver, and keeps up to 50 prepared statements open for reuse.
    val dataSource = new BasicDataSource

    dataSource.setDriverClassName("org.mariadb.jdbc.Driver")
    dataSource.setUrl(s"jdbc:mysql://localhost:${OCCMProperties.mySqlPort}/oncloud?useSSL=false")
    dataSource.setUsername("root")
    dataSource.setPassword(OCCMProperties.mySqlPassword)
    dataSource.setPoolPreparedStatements(true)
    dataSource.setMaxOpenPreparedStatements(50)
    // 30 seconds
    dataSource.setMaxWait(30 * 1000)
    // 30 minutes
    dataSource.setTimeBetweenEvictionRunsMillis(30 * 60 * 1000)
    dataSource
  }

  def entityManagerFactory = privateEntityManagerFactory

  def overrideEntityManagerFactory(emf: EntityManagerFactory): Unit = privateEntityManagerFactory = emf

  private var privateEntityManagerFactory: EntityManagerFactory =
    // Builds the oncloud-non-jta persistence unit and passes the pooled data source to Hibernate,
    // so every entity manager draws its connections from jdbcDataSource.
    Persistence.createEntityManagerFactory("oncloud-non-jta",
      Map("hibernate.connection.datasource" -> jdbcDataSource))
}
