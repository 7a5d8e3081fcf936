/*
 * Slick mapping of the active_directories table onto ActiveDirectoryEntry rows.
 */
package com.soltevo.oncloud.common.activeDirectory

import com.soltevo.oncloud.common.db.model.BaseTable
import slick.driver.MySQLDriver.api._
import slick.lifted.{ProvenShape, Tag}

class ActiveDirectoryTable(tag: Tag) extends BaseTable[ActiveDirectoryEntry](tag, "active_directories") {

  def name = column[String]("name")

  def host = column[String]("host")

  def port = column[Int]("port")

  /**
   * Tuple order must match ActiveDirectoryEntry's fields, because tupled and unapply convert by
   * position.
   */
  def * : ProvenShape[ActiveDirectoryEntry] = (id, publicId, name, host, port) <> (ActiveDirectoryEntry.tupled, ActiveDirectoryEntry.unapply)
}
