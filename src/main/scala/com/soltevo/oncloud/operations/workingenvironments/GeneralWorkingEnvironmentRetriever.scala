/*
 * Builds one uniform summary list of the cloud (VSA) and on-premises working environments a user
 * may see, each with its current status. The retriever loads both kinds, gets each one's status,
 * and calls cluster info only for environments that are ON, so that their cluster UUID is stored
 * if it is not yet persisted. The two asynchronous lists are then joined, cloud entries first. A
 * failure in any single status or cluster-info call fails the whole result.
 */
package com.soltevo.oncloud.operations.workingenvironments

import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.ExternalProtocols
import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment
import com.soltevo.oncloud.replication.ReplicationOperations
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{ ZapiCredentials }
import com.soltevo.oncloud.workingenvironment.{ OnPremWorkingEnvironmentGeneral, VsaWorkingEnvironmentGeneral }
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.{ ON, WorkingEnvironmentStatus }
import scala.concurrent.Future

object GeneralWorkingEnvironment {
  /**
   * The cluster UUID is always wrapped in Some from the stored entity, while the status and error
   * message come from the extended status.
   */
  def apply(we: VsaWorkingEnvironment, extendedStatus: WorkingEnvironmentStatusExtended): GeneralWorkingEnvironment = GeneralWorkingEnvironment(we.publicId, we.tenantId, we.name, Some(we.clusterUuid), we.zapiCredentials, extendedStatus.status, extendedStatus.errMsg)
  def apply(we: OnPremWorkingEnvironment, extendedStatus: WorkingEnvironmentStatusExtended): GeneralWorkingEnvironment = GeneralWorkingEnvironment(we.publicId, we.tenantId, we.name, Some(we.clusterUuid), we.zapiCredentials, extendedStatus.status, extendedStatus.errMsg)
  /**
   * These implicit conversions assume ON with an empty message, so a value made through them never
   * reflects a real status check.
   */
  implicit def convertVsa(we: VsaWorkingEnvironment): GeneralWorkingEnvironment = apply(we, WorkingEnvironmentStatusExtended(ON, ""))
  implicit def convertOnPrem(we: OnPremWorkingEnvironment): GeneralWorkingEnvironment = apply(we, WorkingEnvironmentStatusExtended(ON, ""))
}

case class GeneralWorkingEnvironment(publicId: String, tenantId: String, name: String, clusterUuid: Option[String], credentials: ZapiCredentials, status: WorkingEnvironmentStatus, statusErrorMessage: String)

/**
 * Retrieve the presentation of [[GeneralWorkingEnvironment]] of a specific user
 */
class GeneralWorkingEnvironmentRetriever extends VsaWorkingEnvironmentGeneral
    with OnPremWorkingEnvironmentGeneral
    with ExternalProtocols
    with Loggable {

  /**
   * Lazy, so it is created only when an on-prem status is first requested; an empty on-prem list
   * never touches it.
   */
  lazy val onPremStatusOperations: OnPremWorkingEnvironmentOperations = new OnPremWorkingEnvironmentOperations()

  /**
   * return the requested kinds of working environments which the given user has authorization for
   */
  def generalWorkingEnvironmentsOfSpecificUser(tenantId: Option[String], user: User, vsa: Boolean = true, onPrem: Boolean = true): Future[Seq[GeneralWorkingEnvironment]] = {

    // A false flag skips that lookup entirely; with both flags false the result is an empty list.
    val vsaWes: Seq[VsaWorkingEnvironment] = if (vsa) {
      vsaWorkingEnvironmentsOfSpecificUser(tenantId, user)
    } else {
      Seq.empty
    }

    val onPremWes: Seq[OnPremWorkingEnvironment] = if (onPrem) {
      onPremWorkingEnvironmentsOfSpecificUser(tenantId)(user)
    } else {
      Seq.empty
    }

    // Future.traverse starts every per-environment chain and keeps the input order in its result.
    val vsaWesGeneralF: Future[Seq[GeneralWorkingEnvironment]] = Future.traverse(vsaWes) { vsaWe =>
      calculateStatus(vsaWe).flatMap { extendedStatus =>
        if (extendedStatus.status == ON) {
          // The summary still carries the entity's own clusterUuid, not info.clusterUuid.
          zapiClient.describeClusterInfo(vsaWe.zapiCredentials).map { info =>
            ReplicationOperations.saveVsaClusterUuidIfNotPersisted(vsaWe, info.clusterUuid, makeVsaWorkingEnvironmentDao)
            GeneralWorkingEnvironment(vsaWe, extendedStatus)
          }
        } else {
          // Environments that are not ON are returned with their status and message without
          // contacting the cluster.
          Future.successful(GeneralWorkingEnvironment(vsaWe, extendedStatus))
        }
      }
    }

    val onPremWesGeneralF: Future[Seq[GeneralWorkingEnvironment]] = Future.traverse(onPremWes) { onPremWe =>
      // On-prem status is derived from the credentials alone, unlike calculateStatus for VSA
      // entries.
      onPremStatusOperations.status(onPremWe.zapiCredentials).flatMap { extendedStatus =>
        if (extendedStatus.status == ON) {
          zapiClient.describeClusterInfo(onPremWe.zapiCredentials).map { info =>
            ReplicationOperations.saveOnPremClusterUuidIfNotPersisted(onPremWe, info.clusterUuid, makeOnPremWorkingEnvironmentDao)
            GeneralWorkingEnvironment(onPremWe, extendedStatus)
          }
        } else {
          Future.successful(GeneralWorkingEnvironment(onPremWe, extendedStatus))
        }
      }
    }

    // Both futures are already running because the vals above are evaluated eagerly. With 2 VSA
    // and 1 on-prem environments, the result is 3 entries, the VSA ones first.
    vsaWesGeneralF.flatMap { vsaWesGeneral =>
      onPremWesGeneralF.map { onPremWesGeneral =>
        vsaWesGeneral ++ onPremWesGeneral
      }
    }

  }

}
