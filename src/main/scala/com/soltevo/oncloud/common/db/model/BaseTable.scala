/*
 * Gives Slick tables shared id and public_id columns, so each entity's table only adds its own
 * fields.
 */
package com.soltevo.oncloud.common.db.model

import slick.driver.MySQLDriver.api._

/**
  * Define a basic table with "id" and "publicId" columns.
  * "id" is the primary key of this table
  * @param tag database tag
  * @param name the table name
  * @tparam T the entity class
  */
abstract class BaseTable[T](tag: Tag, name: String) extends Table[T](tag, name) {
  /**
   * The database assigns this key on insert.
   */
  def id = column[Int]("id", O.PrimaryKey, O.AutoInc)

  def publicId = column[String]("public_id")
}
