/*
 * Supplies Shiro, through its Factory interface, with PersistenceProvider's JDBC data source.
 */
package com.soltevo.oncloud.server

import javax.sql.DataSource

import org.apache.shiro.util.Factory

class ShiroDataSourceFactory extends Factory[DataSource] {
  def getInstance(): DataSource = {
    PersistenceProvider.jdbcDataSource
  }
}
