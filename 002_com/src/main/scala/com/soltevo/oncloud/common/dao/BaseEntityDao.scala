/*
 * Binds named parameters to a query and optionally limits how many rows it returns.
 */
package com.soltevo.oncloud.common.dao

import javax.persistence.Query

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
