/*
 * Binds named parameters to a query and optionally limits how many rows it returns. The generic
 * entity DAO below builds its queries through it.
 */
package com.soltevo.oncloud.common.dao

import javax.persistence.Query

import com.soltevo.oncloud.common.model.BaseEntity
import com.soltevo.oncloud.logging.Loggable

import scala.collection.JavaConversions._
import scala.reflect.ClassTag

trait QueryBuilder {
  def query:Query

  def makeQuery(limit:Int, params: (String, Any)*) = {
    // Sets each name/value pair on the query in order; any limit of zero or below leaves the
    // results uncapped.
    val q = (query /: params) { (q, p) =>
      q.setParameter(p._1, p._2.asInstanceOf[Object])
    }
    if(limit > 0) {
      q.setMaxResults(limit)
    } else {
      q
    }
  }
}

/**
 * Generic access to one entity type, by public id and through the entity's named queries.
 */
trait BaseEntityDao[T <: BaseEntity] {
  def getAll(): Seq[T]
  def getByPublicId(publicId: String): Option[T]
  def save(t: T): T
  def removeByPublicId(publicId: String): Unit
  def removeAll(): Unit
  def count(): Long
}

/**
 * Every operation runs in Persistence.inTransaction, so it joins the caller's transaction when
 * there is one and commits on its own otherwise. Entities come back detached once the outermost
 * transaction ends.
 */
class BaseEntityDaoImpl[T <: BaseEntity](implicit classTag: ClassTag[T]) extends BaseEntityDao[T] with Loggable {

  val entityClass: Class[T] = classTag.runtimeClass.asInstanceOf[Class[T]]

  /**
   * The JPQL name of the entity, which is its simple class name.
   */
  val entityName: String = entityClass.getSimpleName

  def getAll(): Seq[T] = Persistence.inTransaction { em =>
    em.createQuery(s"SELECT e FROM $entityName e", entityClass).getResultList.toList
  }

  def getByPublicId(publicId: String): Option[T] =
    executeQueryString[T](s"SELECT e FROM $entityName e WHERE e.publicId = :publicId", Seq("publicId" -> publicId))

  /**
   * A new entity (id 0) is persisted, so it and the entities it cascades to get their ids; one
   * that was loaded before is merged and the managed copy is returned.
   */
  def save(t: T): T = Persistence.inTransaction { em =>
    if (t.id == 0) {
      em.persist(t)
      t
    } else {
      em.merge(t)
    }
  }

  /**
   * Removes through the entity manager, so the entity's cascades remove its dependents; an unknown
   * public id removes nothing.
   */
  def removeByPublicId(publicId: String): Unit = Persistence.inTransaction { em =>
    getByPublicId(publicId).foreach(t => em.remove(em.merge(t)))
  }

  def removeAll(): Unit = Persistence.inTransaction { em =>
    getAll().foreach(t => em.remove(em.merge(t)))
  }

  def count(): Long = Persistence.inTransaction { em =>
    em.createQuery(s"SELECT COUNT(e) FROM $entityName e", classOf[java.lang.Long]).getSingleResult
  }

  def executeListQuery(namedQuery: String, params: (String, Any)*): Seq[T] = Persistence.inTransaction { em =>
    new QueryBuilder {
      val query = em.createNamedQuery(namedQuery, entityClass)
    }.makeQuery(0, params: _*).getResultList.toList.asInstanceOf[List[T]]
  }

  /**
   * The first row the query gives, or None; further rows are not read.
   */
  def executeSingleResultQuery(namedQuery: String, params: (String, Any)*): Option[T] = Persistence.inTransaction { em =>
    new QueryBuilder {
      val query = em.createNamedQuery(namedQuery, entityClass)
    }.makeQuery(1, params: _*).getResultList.toList.asInstanceOf[List[T]].headOption
  }

  /**
   * Runs the given query text with named parameters and returns its first row, or None.
   */
  def executeQueryString[R](queryString: String, params: Seq[(String, Any)]): Option[R] = Persistence.inTransaction { em =>
    new QueryBuilder {
      val query = em.createQuery(queryString)
    }.makeQuery(1, params: _*).getResultList.toList.asInstanceOf[List[R]].headOption
  }
}
