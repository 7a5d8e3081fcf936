/*
 * Sequences asynchronous executor calls to discover, recover and validate VSA working
 * environments. Discovery finds new environments, loads their data and maps each item to a
 * response, and validation runs discovery first. Recovery builds an environment from the request,
 * checks its status, and saves it either at once or after collecting SVM and cluster data over
 * ZAPI.
 */
package com.soltevo.oncloud.flow

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.flow.executor.{VsaDiscoverValidatorExecutor, VsaDiscoveryExecutor}
import com.soltevo.oncloud.flow.executor.VsaDiscoveryExecutor.WorkingEnvRequest
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, WorkingEnvironmentStatus}
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future

class DiscoveryVsaFlow[T, U <: WorkingEnvRequest](protected val executor: VsaDiscoveryExecutor[T, U]) extends BaseClient with ZapiClient {

  def startDiscoverFlow(): Future[Seq[T]] = {
    val discoverInstancesDataF = for {
      instances <- executor.newWorkingEnvironments()
      discoverInstances <- executor.discoverInstancesData(instances)
    } yield {
      discoverInstances
    }
    // Each discovered item is converted with toDiscoveredVsaResponse, keeping the order of the
    // sequence.
    discoverInstancesDataF.map(_.map(executor.toDiscoveredVsaResponse(_)))
  }

  def startRecoverFlow(request: U): Future[(VsaWorkingEnvironment, Option[String])] = {
    val vsaWorkingEnvironment = executor.recoveredVsaWorkingEnvironment(request)
    executor.calculateStatus(vsaWorkingEnvironment).flatMap {
      (workingStatus: WorkingEnvironmentStatusExtended) ⇒
        // An environment whose status is OFF is saved at once with no SVM name and no ZAPI calls.
        // A null status falls through to the ZAPI path.
        if (workingStatus != null && WorkingEnvironmentStatus.OFF == workingStatus.status) Future.successful {
          (executor.saveVsaWorkingEnvironment(vsaWorkingEnvironment, request.publicId), None)
        } else {
          if (workingStatus != null) {
            val errMsg = workingStatus.errMsg
            val causes = workingStatus.failureCauses
            if (causes != null && true == causes.invalidOntapCredentials) {
              // This throw happens inside flatMap, so the returned Future fails with
              // BadRequestException instead of the call throwing.
              throw new BadRequestException(errMsg)
            }
          }
          // Both futures start before the for, so the two ZAPI queries run at the same time.
          // handlePostRecoverActions starts only after both succeed.
          val svmF = executor.existSvmDataName(vsaWorkingEnvironment.zapiCredentials())
          val clusterInfoF = zapiClient.describeClusterInfo(vsaWorkingEnvironment.zapiCredentials())
          for {
            svm ← svmF
            clusterInfo ← clusterInfoF
            _ ← executor.handlePostRecoverActions(vsaWorkingEnvironment)
          } yield {
            // The cluster UUID is set before saving so the stored environment includes it.
            vsaWorkingEnvironment.clusterUuid = clusterInfo.clusterUuid
            (executor.saveVsaWorkingEnvironment(vsaWorkingEnvironment, request.publicId), Some(svm.svmName))
          }
        }
    }
  }

  def startValidationFlow(validationExecutor: VsaDiscoverValidatorExecutor[T, U]): Future[U] = {
    startDiscoverFlow().map {
      case instances =>
        validationExecutor.validate(instances)
    }
  }

}
