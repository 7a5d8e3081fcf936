/*
 * Reads and writes Active Directory connection rows through the shared DB.db.db database. Each
 * method builds one Slick action and runs it as a Future. Rows are found by publicId, except on
 * insert.
 */
package com.soltevo.oncloud.common.activeDirectory

import com.soltevo.oncloud.common.db.DB
import slick.driver.MySQLDriver.api._

import scala.concurrent.{ExecutionContext, Future}

/**
  * data access object for active directory connection table
  * active directory connection table is used to store connection information to different active directory used
  * by OCCM users
  */
object ActiveDirectoryDao {
  val queryObj = TableQuery[ActiveDirectoryTable]

  def addConnection(connection: ActiveDirectoryEntry): Future[Int] =
    // Returns the generated id of the new row, not a row count.
    DB.db.db.run(queryObj returning queryObj.map(_.id) += connection)

  def deleteConnection(publicId: String): Future[Int] =
    // The Future holds the number of rows deleted, which is 0 when no row has that publicId.
    DB.db.db.run(filterByPublicId(publicId).delete)

  def updateConnection(publicId: String, name: Option[String], host: Option[String], port: Option[Int])
                      (implicit ec: ExecutionContext): Future[Int] = {
    val q = filterByPublicId(publicId)
    // Reads the first matching row, then writes its patched copy back. The Future fails if no row
    // matches, because head needs at least one row.
    val u = q.result.head flatMap (data => q update (data.patch(name, host, port)))
    DB.db.db.run(u)
  }

  def get(): Future[Seq[ActiveDirectoryEntry]] =
    DB.db.db.run(queryObj.result)

  private def filterByPublicId(publicId: String) = queryObj.filter(_.publicId === publicId)
}
