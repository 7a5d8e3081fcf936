/*
 * What the extensions resource does with stored extensions: list, look up, add, update in place
 * and remove, through the shared ExtensionDao.
 */
package com.soltevo.oncloud.extension

import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.extension.dao.Extension

trait ExtensionPersistence extends Persistence.DaoFactory {

  def getAll(): Seq[Extension] = makeExtensionDao().getAll()

  def getByPublicId(publicId: String): Option[Extension] = makeExtensionDao().getByPublicId(publicId)

  def add(extension: Extension): Extension = makeExtensionDao().save(extension)

  /**
   * The stored extension keeps its public id and takes name, url and description from updated.
   */
  def update(existing: Extension, updated: Extension): Extension = {
    existing.name = updated.name
    existing.url = updated.url
    existing.description = updated.description
    makeExtensionDao().save(existing)
  }

  def remove(extension: Extension): Unit = makeExtensionDao().removeByPublicId(extension.publicId)
}
