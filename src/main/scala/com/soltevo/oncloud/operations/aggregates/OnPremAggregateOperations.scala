/*
 * Fetches an on-premises environment's aggregates via the inherited credential lookup, converting
 * each into a response.
 */
package com.soltevo.oncloud.operations.aggregates

import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment
import com.soltevo.oncloud.rest.onprem.OnPremAggregateResponse

import scala.concurrent.Future

class OnPremAggregateOperations extends GeneralAggregateOperations {

  def aggregates(we: OnPremWorkingEnvironment): Future[Seq[OnPremAggregateResponse]] = {
    // A failed lookup stays a failed future, unmapped.
    aggregates(we.zapiCredentials) map { as =>
      as map OnPremAggregateResponse.apply
    }
  }
}
