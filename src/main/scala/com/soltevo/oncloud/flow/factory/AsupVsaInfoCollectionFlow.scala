/*
 * Builds a string of working-environment information, but only when the executor reports the
 * status as ON or DEGRADED. The executor's lookups run one after another, and their results go
 * into its response. If a lookup fails, the result is the executor's empty response. For any other
 * status the result is an empty string.
 */
package com.soltevo.oncloud.flow.factory

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.flow.executor.AsupVsaCollectorFlowExecutor
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus._

import scala.concurrent.Future
import scala.util.control.NonFatal

class AsupVsaInfoCollectionFlow(executor: AsupVsaCollectorFlowExecutor) extends BaseClient {

  def collect(): Future[String] = {
    executor.calculateStatus().flatMap(extended => extended.status match {

      case ON | DEGRADED =>

        // Each step starts only after the previous one succeeds, since advancedData needs
        // vsaResponse.
        val resF = for {
          vsaResponse <- executor.vsaResponse()
          subnets <- executor.subnets()
          cifsConf <- executor.cifsConfiguration()
          ldm <- executor.ldm()
          advancedData <- executor.advancedData(vsaResponse)
          // A failed record update is logged and ignored, so it does not discard the data already
          // collected.
          _ <- executor.setOrUpdateApplicationRecord() recoverWith { case NonFatal(e) =>
              logger.error(s"Error while setting application record on we with id ${executor.publicId}", e)
              Future.successful(())
          }
        } yield executor.asResponse(vsaResponse, subnets, cifsConf, ldm, advancedData)

        resF recoverWith {case NonFatal(e) =>
          logger.error(s"Error while collecting vsa information for working environment with public id ${executor.publicId}", e)
          Future.successful(executor.asEmptyResponse())
        }

      case _ =>
        logger.info(s"Skipping on ${executor.publicId} as it is ${extended.status}")
        Future.successful("")
    })
  }

}
