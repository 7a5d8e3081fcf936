/*
 * Maps the service_registry table to Registry rows, adding the name, ip and port columns to the id
 * and publicId columns from BaseTable.
 */
package com.soltevo.oncloud.common.serviceregistry

import com.soltevo.oncloud.common.db.model.BaseTable
import slick.driver.MySQLDriver.api._
import slick.lifted.ProvenShape

class RegistryTable(tag: Tag) extends BaseTable[Registry](tag, "service_registry") {

  def serviceName = column[String]("service_name")
  def ip =                           column[String]("ip")
  def port =                         column[String]("port")

  /**
   * The tuple order must match Registry's fields, because tupled and unapply convert by position.
   */
  def * : ProvenShape[Registry] = (id, publicId, serviceName, ip, port) <> (Registry.tupled, Registry.unapply)
}
