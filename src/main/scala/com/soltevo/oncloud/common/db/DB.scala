package com.soltevo.oncloud.common.db

import com.typesafe.config.ConfigFactory
import com.soltevo.oncloud.common.properties.OCCMProperties
import slick.backend.DatabaseConfig
import slick.driver.MySQLDriver

/**
  * Database configuration for the local MySQL database
  */
object DB {
  lazy val config =   ConfigFactory.parseString(
    s"""
       |slick.dbs.default {
       |    driver = "slick.driver.MySQLDriver$$"
       |    db {
       |      url = "jdbc:mysql://localhost:${OCCMProperties.mySqlPort}/oncloud?useSSL=false"
       |      driver = org.mariadb.jdbc.Driver
       |      user = root
       |      password = ${OCCMProperties.mySqlPassword}
       |      connectionPool = disabled
       |    }
       |}
       |
    """.stripMargin)

  lazy val db: DatabaseConfig[MySQLDriver] = DatabaseConfig.forConfig[MySQLDriver]("slick.dbs.default", config)
}
