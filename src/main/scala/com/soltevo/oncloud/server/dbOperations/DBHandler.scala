/*
 * Passes reads, inserts, deletes and updates of active-directory entries to the shared DAO,
 * returning each Future as the DAO gives it.
 */
package com.soltevo.oncloud.server.dbOperations

import com.soltevo.oncloud.common.activeDirectory.ActiveDirectoryDao.{get => _, _}
import com.soltevo.oncloud.common.activeDirectory.{ActiveDirectoryEntryUpdate, ActiveDirectoryEntry}

import scala.concurrent.{ExecutionContext, Future}

class DBHandler {

  /**
   * The wildcard import hides the DAO's get, so it is named in full here.
   */
  def get() = {
    // TODO: filter the password
    com.soltevo.oncloud.common.activeDirectory.ActiveDirectoryDao.get
  }

  def insert(entry: ActiveDirectoryEntry): Future[Int] = {
    addConnection(entry)
  }

  def delete(publicId: String): Future[Int] = {
    deleteConnection(publicId)
  }

  def update(publicId: String, entry: ActiveDirectoryEntryUpdate)
            (implicit ec: ExecutionContext): Future[Int] = {
    // Only the name, host and port of the update reach the DAO.
    com.soltevo.oncloud.common.activeDirectory.ActiveDirectoryDao.updateConnection(publicId, entry.name, entry.host, entry.port)
  }

}
