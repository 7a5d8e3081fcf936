/*
 * Names tables and columns in snake case (Tenant -> tenant, costCenter -> cost_center,
 * VsaWorkingEnvironment -> vsa_working_environment), the names the schema and the code's own
 * SQL and HQL (public_id, config_key) use. Names given in annotations pass through it unchanged
 * when they are already snake case.
 */
package com.soltevo.oncloud.common.db

import org.hibernate.boot.model.naming.{Identifier, PhysicalNamingStrategyStandardImpl}
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment

class SnakeCaseNamingStrategy extends PhysicalNamingStrategyStandardImpl {

  override def toPhysicalTableName(name: Identifier, context: JdbcEnvironment): Identifier = snakeCase(name)

  override def toPhysicalColumnName(name: Identifier, context: JdbcEnvironment): Identifier = snakeCase(name)

  private def snakeCase(name: Identifier): Identifier =
    if (name == null) name
    else Identifier.toIdentifier(SnakeCaseNamingStrategy.snakeCase(name.getText), name.isQuoted)
}

object SnakeCaseNamingStrategy {
  def snakeCase(text: String): String =
    text.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z])([A-Z][a-z])", "$1_$2").toLowerCase
}
