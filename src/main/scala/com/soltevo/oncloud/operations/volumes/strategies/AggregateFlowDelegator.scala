/*
 * Each method resolves the flow for the given working environment through VsaFlowFactory.flowByWe
 * and passes its arguments to the matching aggregate operation, returning that operation's Future
 * unchanged. No state is kept between calls, so the methods can be called in any order.
 */
package com.soltevo.oncloud.operations.volumes.strategies

import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.rest.CaptainValidator._
import com.soltevo.oncloud.rest.aggregate.model.{AggregateResponse, VsaAggregateCreateRequest}
import com.soltevo.oncloud.rest.validation.PatternValidators._
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

class AggregateFlowDelegator {

  def aggregatesFlow(vsa: VsaWorkingEnvironment): Future[Seq[AggregateResponse]] =
    VsaFlowFactory.flowByWe(vsa).aggregates

  def createAggregateFlow(
      vsa: VsaWorkingEnvironment,
      aggregateName: String,
      amount: Int,
      size: Capacity,
      homeNode: Option[String] = None,
      diskType: Option[String] = None): Future[String] = {
    // The aggregate name goes through unpimpAggregateName before it enters the request, and the
    // working environment contributes only its publicId.
    val request = VsaAggregateCreateRequest(
      unpimpAggregateName(aggregateName),
      vsa.publicId,
      amount,
      size,
      homeNode,
      diskType
    )

    // Creation always skips the limit check, whereas adding disks below performs it unless the
    // caller passes false.
    VsaFlowFactory.flowByWe(vsa).createAggregate(request, limitCheck = false)
  }

  def addDisksToAggregateFlow(
      vsa: VsaWorkingEnvironment,
      aggregateName: String,
      amount: Int,
      limitCheck: Boolean = true): Future[String] =
    VsaFlowFactory.flowByWe(vsa).addDisksToVsaAggregate(aggregateName, amount, limitCheck)

  def deleteAggregateValidationFlow(
      vsa: VsaWorkingEnvironment,
      aggregateName: String,
      weStatusOn: Future[ValidationResult]): Future[AggregateResponse] =
    // weStatusOn is handed over still pending; this method neither waits on it nor reads it.
    VsaFlowFactory.flowByWe(vsa).deleteAggregateValidation(aggregateName, weStatusOn)

  def deleteAggregateFlow(vsa: VsaWorkingEnvironment, aggregate: AggregateResponse): Future[AggregateResponse] =
    VsaFlowFactory.flowByWe(vsa).deleteAggregate(aggregate)

}
