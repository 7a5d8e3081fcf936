/*
 * Root of the JPA entities: a database-assigned id and a public id that callers use to name the
 * entity outside the database. The public id is issued when the object is built, so a caller can
 * link to it (user working environments, audit records) before the entity is saved; callers that
 * recover or restore an entity overwrite it.
 */
package com.soltevo.oncloud.common.model

import javax.persistence._

import scala.beans.BeanProperty
import scala.util.Random

@MappedSuperclass
abstract class BaseEntity extends Serializable {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @BeanProperty
  var id: Int = _

  @Column(name = "public_id", nullable = false, unique = true)
  @BeanProperty
  var publicId: String = BaseEntity.newPublicId(getClass)
}

object BaseEntity {
  /**
   * The entity's class name, a dash and eight random letters or digits, e.g. "Tenant-4fZp01Qa",
   * the same form the audit service gives its rows.
   */
  def newPublicId(clazz: Class[_]): String = s"${clazz.getSimpleName}-${Random.alphanumeric.take(8).mkString}"
}
