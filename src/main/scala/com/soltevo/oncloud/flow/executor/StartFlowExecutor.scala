/*
 * Declares the start flow for a VSA working environment, where subclasses supply stack parameters,
 * the instances to start, a license check and instance start-up. Two shared steps are implemented
 * here: starting the CIFS server over ZAPI, and sending a working environment summary to a report
 * actor. The abstract types let each subclass choose its own parameter and instance
 * representations.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.asup.WorkingEnvironmentReportActor
import com.soltevo.oncloud.audit.SubGroupAuditSupervisor
import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.operations.workingenvironments.GeneralWorkingEnvironmentOperations
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.zapi.ZapiClient
import com.soltevo.oncloud.zapi.ZapiOperations._

import scala.concurrent.Future

abstract class StartFlowExecutor(workingEnvironment: VsaWorkingEnvironment) extends ZapiClient with Loggable {

  type StackParameters
  type VsaInstance

  lazy val workingEnvironmentsOps = new GeneralWorkingEnvironmentOperations()

  /**
   * Being lazy, the actor lookup runs once, on first use, and the resulting Future is cached, so a
   * failed resolve stays failed for this executor.
   */
  lazy val workingEnvironmentReportActor = actorSystem.actorSelection(s"akka://oncloud/user/WorkingEnvironmentReportActor").resolveOne()(SubGroupAuditSupervisor.actionsTimeout)

  def stackParameters(): Future[StackParameters]

  def instancesToStart(): Future[Seq[VsaInstance]]

  def checkLicense(params: StackParameters): Future[String]

  def startInternalInstances(): Future[String]

  def startInstances(instances: Seq[VsaInstance]): Future[String]

  /**
   * The default returns FSuccess at once; override it where instances need time before they can
   * serve.
   */
  def waitForInstanceBeReady(instances: Seq[VsaInstance]): Future[String] = {
    /** Ignore it as default behavior */
    FSuccess
  }

  def startCifsServer(): Future[String] = {
    for {
      svmName <- zapiClient.mainSvmName(workingEnvironment.zapiCredentials)
      cifsExists <- workingEnvironmentsOps.cifsConfigurationExists(workingEnvironment.zapiCredentials, svmName)
      // The CIFS server is started only when a CIFS configuration exists on the main SVM;
      // otherwise the step is skipped and the result is still Success.
      _ <- if (cifsExists) zapiClient.startSvmCifsServer(workingEnvironment.zapiCredentials, svmName) else FSuccess
    } yield Success
  }

  /**
   * Completes once the message is sent with a fire-and-forget tell, not once the report is done.
   */
  def sendWEReport(): Future[Unit] = {
    for {
      actor <- workingEnvironmentReportActor
    } yield {
      actor ! WorkingEnvironmentReportActor.SendReport(RequestContext.headless(actionName = "Working Environment Summary", auditEnabled = false, isSched = true))
    }
  }
}
