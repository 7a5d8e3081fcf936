/*
 * When asked, requests ASUP from every stored ONTAP Cloud working environment by telling each node
 * where to send it. The actor passes an AskForAsup message to execute with
 * askAsupsFromAllWorkingEnvironments; that calls askPerVsa for each environment, which checks its
 * status, lists its nodes and calls askPerNode for each node. Each node gets a SendAsup request
 * whose URI points back at the OCCM private IP and HTTP port. Failures are recovered at the node
 * and environment levels, so the run as a whole still completes successfully.
 */
package com.soltevo.oncloud.asup.actor

import akka.actor.{OccmActor, Props}
import com.soltevo.oncloud.asup.AsupFileUtils
import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.security.OnCloudSecurityManager
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus._
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.zapi.ZapiClient
import com.soltevo.oncloud.common.OccmActorMessage
import com.soltevo.oncloud.asup.actor.AskForAsupFromVsasActor._

import scala.concurrent.Future

object AskForAsupFromVsasActor {
  def props(): Props = {
    Props(new AskForAsupFromVsasActor)
  }

  val ASK_FOR_ASUP_FROM_VSAS = "AskForAsupFromVsas"

  case class AskForAsup(requestContext: RequestContext) extends OccmActorMessage
}

class AskForAsupFromVsasActor extends OccmActor with AskForAsupFromVsas {

  override def receive = {
    case AskForAsup(requestContext) =>
      logger.info("Got AskForAsup - going to ask for ASUP from all ONTAP Clouds")
      execute(requestContext, askAsupsFromAllWorkingEnvironments(), "Ask for ASUP")
    // Any other message is dropped without logging or reply.
    case _ =>
  }

}

trait AskForAsupFromVsas extends DaoFactory with ZapiClient {

  lazy val vsaWorkingEnvironmentDao = makeVsaWorkingEnvironmentDao()
  lazy val asupFileUtils = new AsupFileUtils

  def askAsupsFromAllWorkingEnvironments(): Future[String] = {
    // Reads every working environment from the DAO on each run.
    val wes = makeVsaWorkingEnvironmentDao().getAll()
    logger.info(s"Number of working environments for which going to ask for ASUP: ${wes.size}")
    val occmPrivateIp = this.occmPrivateIp
    // The callback URI needs this IP, so with none no environment is contacted and the run still
    // reports success.
    if (occmPrivateIp.isEmpty) {
      logger.info("Failed asking to send asup because OCCM private IP was not found")
      FSuccess()
    } else {
      // a failure for one working environment does not fail the whole run
      Future.traverse(wes)(we => askPerVsa(we, occmPrivateIp).recover { case e => Success() }).map(_ => Success())
    }
  }

  /**
   * Kept as a method so a mixing class can supply a different IP.
   */
  def occmPrivateIp: String = {
    OCCMProperties.occmPrivateIp
  }

  def calculateStatus(vsa: VsaWorkingEnvironment): Future[WorkingEnvironmentStatusExtended] = {
    VsaFlowFactory.vsaDescriber(vsa).calculateStatus()
  }

  def askPerNode(vsa: VsaWorkingEnvironment, node: ClusterNode, weHash: String, occmIp: String): Future[String] = {
    val uri = Some(s"http://$occmIp:${OCCMProperties.httpPort}/occm/api/occm/asup/asup-from-ontap-cloud/${OnCloudSecurityManager.removeSlashFromHash(weHash)}/${vsa.publicId}")
    // Recovering here means one failing node does not stop the traversal over the other nodes.
    zapiClient.sendOntapCloudAsup(vsa.zapiCredentials, SendAsup(node.nodeName, uri = uri)).recover { case e => Success() }
  }

  def askPerVsa(vsa: VsaWorkingEnvironment, occmIp: String): Future[String] = {
    val weHash = asupFileUtils.hashPublicId(vsa.publicId)
    calculateStatus(vsa).flatMap {
      status => status.status match {
        // Only environments in these states are asked; any other state is logged and skipped.
        case ON | STARTING | STOPPING | FAILED | DEGRADED =>
          zapiClient.describeNodes(vsa.zapiCredentials).flatMap {
            nodes => Future.traverse(nodes)(node => askPerNode(vsa, node, weHash, occmIp)).map(_ => Success())
          }
        case _ =>
          logger.info(s"Working environment with id ${vsa.publicId} is in state '${status.status}'. Not asking to send asup")
          FSuccess()
      }
    }
  }

}
