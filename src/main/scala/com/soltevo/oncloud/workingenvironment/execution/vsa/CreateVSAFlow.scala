/*
 * Creates a VSA working environment by chaining the executor's asynchronous steps in a fixed
 * order: security group and connectivity check, instance creation and cluster setup, then backup,
 * CIFS, volume, an optional snapshot and registration. Each step starts only after the previous
 * future succeeds, so the first failure skips every later step. The status is set to initializing first and removed once the whole flow
 * ends, on success or failure.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

import com.soltevo.oncloud.common.{BaseClient, WorkingEnvironment}
import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl}
import com.soltevo.oncloud.facade.AndThenAudit._
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.workingenvironment.model.status.VsaWorkingEnviromentStatusUpdater

import scala.concurrent.Future
import scala.util.control.NonFatal

class CreateVSAFlow[T <: WorkingEnvironment](protected val executor: VsaCreateFlowExecutor[T]) extends BaseClient with Loggable {
  implicit val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl

  lazy val vsaStatusOperations = new VsaWorkingEnviromentStatusUpdater

  /**
   * Runs the failure handling of the executor for an error of the creation steps and then fails
   * with that error again, so the flow fails after the rollback. A rollback that fails itself is
   * logged; the flow still fails with the original error.
   */
  private def failWithRollback[A](error: Throwable, forceDelete: Boolean): Future[A] =
    executor.rollback(error, forceDelete).recover {
      case NonFatal(rollbackError) =>
        logger.error(s"Rollback of working environment ${executor.workingEnvironment.name} failed", rollbackError)
        rollbackError.getMessage
    }.flatMap(_ => Future.failed[A](error))

  /**
   * The status change runs before any step starts. The security group id feeds the connectivity
   * check and the stack; the stack output and network info from the early steps, plus the password
   * from setupPassword, feed every later configuration step. A failed connectivity check has
   * already been rolled back by the check itself; any other failure goes to the executor's
   * rollback. Failures in startFlow's later steps do not.
   */
  private def createVsaInstance(forceDelete: Boolean): Future[executor.CreateStackOutput] = {
    vsaStatusOperations.changeVsaStatusToInitializing(executor.workingEnvironment.publicId)

    def createAndConfigure(secGroupIdO: Option[String]): Future[executor.CreateStackOutput] = {
      val svmName = executor.svmName
      for {
        createStack <- executor.createVsaStack(secGroupIdO)
        networkInfo <- executor.fetchNetworkInfo(createStack)
        _ <- executor.persistWorkingEnvironment(createStack, networkInfo)
        _ <- executor.waitForVsaBootUp(createStack, networkInfo)

        svmPassword <- executor.setupPassword(networkInfo)

        _ <- executor.setupPreClusterLifs(networkInfo, svmPassword)
        _ <- executor.configureCluster(networkInfo, svmPassword)
        _ <- executor.setupPostClusterLifs(networkInfo, svmPassword)
        _ <- executor.persistClusterUuid()

        _ <- executor.createUser(networkInfo, svmPassword)
        _ <- executor.addLicence(networkInfo, svmPassword)
        _ <- executor.createDns(networkInfo, svmPassword)

        _ <- executor.setupEncryption(createStack, networkInfo)
        _ <- executor.configureExtraDisks(createStack, networkInfo)
        _ <- executor.createAggregateOne(createStack, networkInfo)
        _ <- executor.tagResources(createStack, networkInfo)

        _ <- executor.createSvmAndResources(networkInfo, svmName)
        _ <- executor.addSvmAggregate(networkInfo, svmName)
        _ <- executor.configureIscsiAndSvmManagement(networkInfo)

        _ <- executor.configureHa(networkInfo, createStack)
        _ <- executor.enableHa(networkInfo)
        _ <- executor.configureNetworkOptimization()
        _ <- if (executor.needToSetWritingSpeedToHigh) executor.setWritingSpeedToHigh() else FSuccess[String]()
        _ <- executor.updateCloudSubscription()
      } yield createStack
    }

    for {
      secGroupIdO <- executor.createOrFetchSecurityGroup().recoverWith {
        case NonFatal(e) => failWithRollback[Option[String]](e, forceDelete)
      }
      _ <- executor.executeConnectivityCheckIfRequired(secGroupIdO, forceDelete)
      createStack <- createAndConfigure(secGroupIdO).recoverWith {
        case NonFatal(e) => failWithRollback[executor.CreateStackOutput](e, forceDelete)
      }
    } yield createStack
  }

  /**
   * When no snapshot is needed, an already-completed future lets the flow continue. Otherwise the
   * VSA is stopped, snapshotted and restarted, in that order.
   */
  private def takeSnapShot(createStackOutput: executor.CreateStackOutput): Future[String] = {
    if (executor.needToTakeSnapshot) {
      for (
        _ <- executor.stopVsa(createStackOutput);
        _ <- executor.takeSnapshots(createStackOutput);
        _ <- executor.start(createStackOutput)
      ) yield Success()
    }
    else FSuccess()
  }

  /**
   * forceDelete is handed to the rollback of a failed creation (and to the connectivity check's
   * own rollback).
   */
  def startFlow(forceDelete: Boolean = false): Future[T] = {
    val flow = for {
      createStackOutput <- createVsaInstance(forceDelete)
      _ <- executor.configureOffboxBackup()
      _ <- executor.setupCifs()
      _ <- executor.createVolume()
      _ <- takeSnapShot(createStackOutput)
      _ <- executor.register(createStackOutput)
    } yield executor.workingEnvironment

    // Each callback is attached to the same flow separately and runs in no fixed order with the
    // others. Only the future from the status removal is returned, and it completes with flow's
    // result.
    flow andThen { case x => executor.recordCreateCloudInstance(x) }

    AndThenAudit(flow) andThenAudit(Some(executor.workingEnvironment.publicId))

    flow andThen { case _ => vsaStatusOperations.removeCurrentVsaStatus(executor.workingEnvironment.publicId) }
  }
}
