/*
 * Builds an SVM's network setup through the ZAPI client: it creates its LIFs, adds a default route
 * and enables its data protocols. The class that mixes this in supplies the client and the
 * ExecutionContext, along with createLifs. The request to enable NFS, CIFS and iSCSI starts right
 * away and runs alongside LIF creation and routing. enableNfs is sent only after both have
 * succeeded.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa.svm

import com.soltevo.oncloud.common.vsa.OperationsData.AddressAndPort
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.common.utils.NetworkingUtils

import scala.concurrent.{ExecutionContext, Future}

object SvmNetworking {
  /**
   * cidr is used here only to derive the default route's gateway; the management address is
   * optional, the data address is not.
   */
  case class NetworkConfig(cidr: String, svmMgmtIp: Option[AddressAndPort], svmDataIp: AddressAndPort)
}

trait SvmNetworking extends Loggable {

  val zapiClient: ZapiProtocol
  implicit val ec: ExecutionContext

  import SvmNetworking._

  def createSvmNetworkResources(credentials: ZapiCredentials, svmName: String, node: String, networkConfig: NetworkConfig): Future[String] = {

    // andThen only logs on success; the returned future still carries the ZAPI call's own result
    // or failure.
    def addNetworkRoute(createNetworkRouteRequest: CreateNetworkRouteRequest): Future[String] = {
      zapiClient.createNetworkRoute(credentials, createNetworkRouteRequest)
        .andThen {
          case scala.util.Success(_) => logger.info(s"Network route ${createNetworkRouteRequest.destination} -> ${createNetworkRouteRequest.gateway} added on svm ${createNetworkRouteRequest.svmName}")
        }
    }

    // The route request is sent only after createLifs succeeds, so a failed LIF creation means no
    // route is attempted.
    def handleRouting = {
      for {
        _ <- createLifs(credentials, svmName, node, networkConfig)
        _ <- addNetworkRoute(CreateNetworkRouteRequest("0.0.0.0/0",
          NetworkingUtils.ipInCidr(networkConfig.cidr, 1), None, svmName))
      } yield Success
    }

    def enableDataProtocols: Future[String] = {
      val enableSvmProtocolsRequest = EnableSvmProtocols(svmName = svmName, allowedProtocols = Seq(Protocol.nfs, Protocol.cifs, Protocol.iscsi))
      zapiClient.enableSvmProtocols(credentials, enableSvmProtocolsRequest)
        .andThen {
          case scala.util.Success(_) => logger.info(s"Successfully enabled NFS, CIFS and iSCSI protocols on svm $svmName")
        }
    }

    // Protocols are enabled while the LIFs and the route are being set up
    val enableProtocolsFuture = enableDataProtocols

    // If routing or protocol enabling fails, the combined future fails and enableNfs is never
    // called.
    for {
      _ <- handleRouting
      _ <- enableProtocolsFuture
      _ <- zapiClient.enableNfs(credentials, svmName)
    } yield Success
  }

  /**
   * Implementations choose which LIFs to create from networkConfig, for example through
   * createDataLif and createManagementLif.
   */
  def createLifs(credentials: ZapiCredentials, svmName: String, node: String, networkConfig: NetworkConfig): Future[String]

  /**
   * For svm "svm1" the LIF is named "svm1_data_lif", with no protocol list and failover disabled.
   */
  def createDataLif(credentials: ZapiCredentials, svmName: String, node: String, addressAndPort: AddressAndPort, netmask: String) =
    createLif(
      credentials,
      CreateLifRequest(
        svmName,
        s"${svmName}_data_lif",
        LifRole.data,
        node,
        addressAndPort.port,
        addressAndPort.address,
        netmask,
        Some(FirewallPolicy.data),
        Seq(),
        Some(FailoverPolicy.disabled)
      ),
      svmName
    )

  /**
   * Differs from the data LIF only in its name suffix, the mgmt firewall policy and a protocol
   * list of Protocol.none.
   */
  def createManagementLif(credentials: ZapiCredentials, svmName: String, node: String, addressAndPort: AddressAndPort, netmask: String) =
    createLif(
      credentials,
      CreateLifRequest(
        svmName,
        s"${svmName}_mgmt_lif",
        LifRole.data,
        node,
        addressAndPort.port,
        addressAndPort.address,
        netmask,
        Some(FirewallPolicy.mgmt),
        Seq(Protocol.none),
        Some(FailoverPolicy.disabled)
      ),
      svmName
    )

  /**
   * The result is the ZAPI client's future; the logging step does not change its value or failure.
   */
  def createLif(credentials: ZapiCredentials, createLifRequest: CreateLifRequest, svmName: String): Future[String] = {
    zapiClient.createLif(credentials, createLifRequest)
      .andThen {
        case scala.util.Success(_) =>
          logger.info(s"Lif ${createLifRequest.lif} with role ${LifRole.data.toString} created on svm $svmName with address ${createLifRequest.address}")
          Success
      }
  }
}
