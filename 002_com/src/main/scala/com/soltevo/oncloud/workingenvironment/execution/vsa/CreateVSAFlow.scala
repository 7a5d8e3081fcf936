/*
 * Creates a VSA working environment by chaining the executor's asynchronous steps in a fixed
 * order: instance creation and cluster setup, then backup, CIFS, volume, an optional snapshot and
 * registration. Each step starts only after the previous future succeeds, so the first failure
 * skips every later step. The status is set to initializing first and removed once the whole flow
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

class CreateVSAFlow[T <: WorkingEnvironment](protected val executor: VsaCreateFlowExecutor[T]) extends BaseClient with Loggable {
  implicit val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl

  lazy val vsaStatusOperations = new VsaWorkingEnviromentStatusUpdater

  /**
   * The status change runs before any step starts. The stack output and network info from the
   * early steps, plus the password from setupPassword, feed every later configuration step.
   */
  private def createVsaInstance(): Future[executor.CreateStackOutput] = {
    vsaStatusOperations.changeVsaStatusToInitializing(executor.workingEnvironment.publicId)
    val response = for  (

      createStack <- executor.createVsaStack();
      networkInfo <- executor.fetchNetworkInfo(createStack);
      _ <- executor.persistWorkingEnvironment(createStack, networkInfo);

      svmPassword <- executor.setupPassword(networkInfo);

      _ <- executor.setupPreClusterLifs(networkInfo, svmPassword);
      _ <- executor.configureCluster(networkInfo, svmPassword);
      _ <- executor.setupPostClusterLifs(networkInfo, svmPassword);

      _ <- executor.createUser(networkInfo, svmPassword);

      _ <- executor.addLicence(networkInfo, svmPassword);

      _ <- executor.createDns(networkInfo, svmPassword);

      _ <- executor.setupEncryption(createStack, networkInfo);

      volumeInfo <- executor.createAggregateOne(createStack, networkInfo);
      _ <- executor.tagResources(createStack, networkInfo, volumeInfo);

      _ <- executor.createSvmAndResources(networkInfo);

      _ <- executor.addSvmAggregate(networkInfo);
      _ <- executor.configureIscsi(networkInfo)

    ) yield createStack

    // A failure in any step above goes to the executor's rollback handler. Failures in startFlow's
    // later steps do not.
    response.recoverWith(executor.recoverWithRollback())
  }

  /**
   * When no snapshot is needed, an already-completed future lets the flow continue. Otherwise the
   * VSA is stopped, snapshotted and restarted, in that order.
   */
  private def takeSnapShot(createStackOutput: executor.CreateStackOutput): Future[String] = {
    if (executor.needToTakeSnaphot) {
      for (
        _ <- executor.stopVsa(createStackOutput);
        _ <- executor.takeSnapshot(createStackOutput);
        _ <- executor.start(createStackOutput)
      ) yield Success()
    }
    else FSuccess()
  }

  def startFlow(): Future[T] = {
    val flow = for {
      createStackOutput <- createVsaInstance()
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
