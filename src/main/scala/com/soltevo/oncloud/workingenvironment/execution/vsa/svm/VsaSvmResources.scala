/*
 * Provisions an SVM on a VSA through ZAPI calls on the injected client. LIF creation derives a
 * netmask from the network CIDR, then creates an optional iSCSI LIF alongside the data LIF.
 * Enabling the admin user sets the vsadmin password and then unlocks the account. User creation
 * does nothing and completes immediately.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa.svm

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.vsa.OperationsData._
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.workingenvironment.execution.vsa.BasicVsaCreateFlowExecutor.{LOCALHOST, VSADMIN_USER_NAME}
import com.soltevo.oncloud.workingenvironment.execution.vsa.svm.SvmNetworking.NetworkConfig
import org.apache.commons.net.util.SubnetUtils

import scala.concurrent.{ExecutionContext, Future}

class VsaSvmResources(val zapiClient: ZapiProtocol)(implicit val ec: ExecutionContext,val actorSystem: ActorSystem) extends SvmResources {
  override def createSvmUsers(clusterCredentials: ZapiCredentials, svmCredentials: SvmCredentials, svmName: String,
                              clusterLoginKey: Option[String]): Future[String] = {
    // No user is created currently
    Future.successful("")
  }

  override def createLifs(credentials: ZapiCredentials, svmName: String, node: String, networkConfig: NetworkConfig): Future[String] = {
    val netmask = new SubnetUtils(networkConfig.cidr).getInfo.getNetmask
    // With no svmMgmtIp, this step is an already-completed future and only the data LIF is
    // created; otherwise the iSCSI LIF takes the management address and port.
    val iscsiLifFuture = networkConfig.svmMgmtIp.fold(FSuccess[String]()) {
      addressAndPort =>
        createIscsiLif(credentials, svmName, addressAndPort.port, addressAndPort.address, netmask)
    }
    val dataLifFuture = createDataLif(credentials, svmName, node, networkConfig.svmDataIp, netmask)
    iscsiLifFuture.flatMap(_ => dataLifFuture.map(_ => Success))
  }

  def createIscsiLif(zapiCreds: ZapiCredentials, svmName: String, port: String, address: String, netmask: String): Future[String] = {
    // It is created as data lif in cDot itself.
    createLif(zapiCreds, CreateLifRequest(svmName, "iscsi", LifRole.data, LOCALHOST, port, address, netmask, None,
      Seq(Protocol.iscsi), Some(FailoverPolicy.disabled)), svmName)
  }

  def createSvmManagementLif(zapiCreds: ZapiCredentials, svmName: String, port: String, address: String, netmask: String): Future[String] = {
    // The separate address and port are combined into AddressAndPort, and the node is always
    // LOCALHOST.
    createManagementLif(zapiCreds, svmName, LOCALHOST, AddressAndPort(address, port), netmask)
  }

  def enableSvmAdminUser(zapiCreds: ZapiCredentials, svmName: String, svmPassword: String): Future[String] = {
    // The password is changed before the account is unlocked; if the change fails, the unlock is
    // never attempted.
    zapiClient.modifyUserPassword(
      zapiCreds,
      ModifyUserPasswordRequest(SvmCredentials(VSADMIN_USER_NAME, svmPassword), svmName)) flatMap {
      _ => zapiClient.unlockUserAccount(zapiCreds, UnlockUserPasswordRequest(VSADMIN_USER_NAME, svmName)) map {
        _ => Success
      }
    }
  }
}
