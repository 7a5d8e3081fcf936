/*
 * Cost rows and the record of monthly cost retrievals. facade.CostFacade fills them from the AWS
 * detailed billing report in a user's cost bucket and reads them back per working environment;
 * cost.UpdateCostActor runs that update on a timer. A cost row is the cost of one AWS product for
 * one working environment in one month (YYYY-MM), with the part of it that paid for storage.
 */
package com.soltevo.oncloud.cost

import java.util.Date
import javax.persistence.{Entity, Table, Temporal, TemporalType}

import com.soltevo.oncloud.common.dao.{BaseEntityDaoImpl, Persistence}
import com.soltevo.oncloud.common.model.BaseEntity

import scala.beans.BeanProperty
import scala.collection.JavaConversions._

@Entity
@Table(catalog = "oncloud")
class Cost extends BaseEntity {
  @BeanProperty var workingEnvironmentId: String = _
  @BeanProperty var month: String = _
  @BeanProperty var productName: String = _
  @BeanProperty var amount: Double = _
  @BeanProperty var storageAmount: Double = _
}

object Cost {
  def apply(workingEnvironmentId: String, month: String, productName: String, amount: Double, storageAmount: Double): Cost = {
    val cost = new Cost
    cost.workingEnvironmentId = workingEnvironmentId
    cost.month = month
    cost.productName = productName
    cost.amount = amount
    cost.storageAmount = storageAmount
    cost
  }
}

/**
 * When a user's cost report of a month was last read.
 */
@Entity
@Table(catalog = "oncloud")
class MonthlyCostRetrieval extends BaseEntity {
  @BeanProperty var userPublicId: String = _
  @BeanProperty var month: String = _
  @Temporal(TemporalType.TIMESTAMP)
  @BeanProperty var retrievedAt: Date = _
}

class CostDao extends BaseEntityDaoImpl[Cost] {

  /**
   * In one transaction: drops the month's rows of the working environments the new rows name and
   * saves the new rows, so a report read again replaces what an earlier read of it stored.
   */
  def replaceMonth(month: String, costs: Seq[Cost]): Unit = Persistence.inTransaction { em =>
    val ids = costs.map(_.workingEnvironmentId).distinct
    if (ids.nonEmpty) {
      em.createQuery("DELETE FROM Cost c WHERE c.month = :month AND c.workingEnvironmentId IN :ids")
        .setParameter("month", month)
        .setParameter("ids", seqAsJavaList(ids))
        .executeUpdate()
    }
    costs.foreach(em.persist)
  }

  def costsOfWorkingEnvironment(workingEnvironmentId: String): Seq[Cost] = Persistence.inTransaction { em =>
    em.createQuery("SELECT c FROM Cost c WHERE c.workingEnvironmentId = :id ORDER BY c.month, c.productName", classOf[Cost])
      .setParameter("id", workingEnvironmentId)
      .getResultList.toList
  }
}

class MonthlyCostRetrievalDao extends BaseEntityDaoImpl[MonthlyCostRetrieval] {

  /**
   * Sets the time the user's report of the month was read, keeping one row per user and month.
   */
  def recordRetrieval(userPublicId: String, month: String, at: Date): MonthlyCostRetrieval = Persistence.inTransaction { em =>
    val retrieval = executeQueryString[MonthlyCostRetrieval](
      "SELECT r FROM MonthlyCostRetrieval r WHERE r.userPublicId = :user AND r.month = :month",
      Seq("user" -> userPublicId, "month" -> month)).getOrElse {
      val created = new MonthlyCostRetrieval
      created.userPublicId = userPublicId
      created.month = month
      created
    }
    retrieval.retrievedAt = at
    save(retrieval)
  }

}
