/*
 * Sets up an ONTAP 8.4-and-later cluster on an AWS instance by overriding steps of the inherited
 * AWS create flow. fetchNetworkInfo gathers the VPC, the subnet and its CIDR, the cluster setup
 * addresses and the DHCP domain names into one AwsNetworkInfo. configureCluster creates the
 * cluster over ZAPI as the admin user on the primary node-management address and polls until the
 * cluster is active. setupPostClusterLifs then adds the cluster-management and intercluster LIFs,
 * using a netmask derived from the subnet CIDR; no LIFs are created before the cluster exists.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

import com.soltevo.oncloud.futures.{FSuccess, Success}
import com.soltevo.oncloud.modules.encryption.EncryptionModule.OntapEncryptionInfo
import com.soltevo.oncloud.modules.operations.aws.AwsExtensions.toAwsInstanceHelper
import com.soltevo.oncloud.rest.vsa.CreateVSAWorkingEnvironmentRequest
import com.soltevo.oncloud.rest.validation.Validatable.pimpMyValidatable
import com.soltevo.oncloud.simplicator.client.Workflow.monitorTrue
import com.soltevo.oncloud.simplicator.client.zapi.Messages.FailoverPolicy.disabled
import com.soltevo.oncloud.simplicator.client.zapi.Messages.LifRole.{cluster_mgmt, intercluster}
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.workingenvironment.execution.vsa.BasicVsaCreateFlowExecutor.{ADMIN_USER_NAME, BasicSvmPassword, CLUSTER_MONITOR_RETRIES, LOCALHOST}
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.twitter.util.NonFatal
import org.apache.commons.net.util.SubnetUtils

import scala.async.Async.{async, await}
import scala.concurrent.Future

class AwsVsa84CreateFlowExecutor(override val workingEnvironment: VsaWorkingEnvironment,
                                 override val request: CreateVSAWorkingEnvironmentRequest,
                                 override val ontapEncryption: Option[OntapEncryptionInfo])
  extends AwsVsaCreateFlowExecutor(workingEnvironment, request, ontapEncryption) {

  /**
   * Fixed at true for this executor, whatever the request contains.
   */
  override protected def isOntapVersion84AndUp: Boolean = true

  /**
   * Always a one-element sequence holding the request's single provided license, so when none was
   * given the element is None rather than the sequence being empty.
   */
  override protected def providedLicensesOpts: Seq[Option[String]] = Seq(request.vsaMetadata.providedLicense)

  /**
    * Fetch all required network information before cluster creation.
    */
  override def fetchNetworkInfo(createStackOutput: CreateStackOutput): Future[NetworkInfo] = async {
    // Each await finishes before the next lookup starts, so these calls run one after another. The
    // VPC comes first because its dhcpOptionsId drives the domain-name lookup and its CIDR block
    // is kept.
    val vpc = await(fetchVpc)
    // Needs the instance id from the created stack, so this can only run after the stack exists.
    val clusterSetupAddresses = await(awsModule.awsOperations.clusterSetupAddresses(
      awsCredentialsWithReg, request.subnetId, createStackOutput.instanceId))
    val subnetCidrBlock = await(awsModule.awsOperations.cidrBlock(
      awsCredentialsWithReg, request.subnetId))
    val dhcpDomainNamez = await(awsClient.dhcpDomainNames(
      awsCredentialsWithReg.credentials, awsCredentialsWithReg.region, vpc.dhcpOptionsId))
    val vpcCidrBlock = vpc.cidrBlock
    val subnetId = request.subnetId
    // Built from the request's password; setupPostClusterLifs later reads these credentials back
    // from the NetworkInfo.
    val nodeManagementPrimaryZapiCredentials = ZapiCredentials(
      clusterSetupAddresses.nodeManagementPrimary.address, ADMIN_USER_NAME, request.svmPassword)
    AwsVsaCreateFlowExecutor.AwsNetworkInfo(clusterSetupAddresses, subnetCidrBlock, subnetId,
      nodeManagementPrimaryZapiCredentials, vpcCidrBlock, dhcpDomainNamez)
  }

  /**
    * Perform the cluster configuration.
    * 8.4: The SVM administration password is use for the 'admin' user.
    *
    * @param networkInfo Required network information for cluster creation.
    * @param svmPassword SVM password resource.
    * @return Future for potential error string. Will be completed with a success if cluster administrator has been created successfully.
    */
  override def configureCluster(networkInfo: NetworkInfo, svmPassword: BasicSvmPassword): Future[String] = {
    // Built from the svmPassword argument rather than from networkInfo's stored credentials, for
    // the admin user on the primary node-management address.
    val nodeManagementCredentials = ZapiCredentials(
      networkInfo.clusterSetupAddresses.nodeManagementPrimary.address, ADMIN_USER_NAME, svmPassword.password)
    val svmName = workingEnvironment.name

    // Attempts once to create the cluster, then monitors it until it reports being active.
    def createCluster(): Future[String] = {
      // The create response is discarded, and polling starts only if the create call succeeds.
      // monitorTrue re-queries isActive up to CLUSTER_MONITOR_RETRIES times.
      zapiClient.createCluster(nodeManagementCredentials, CreateClusterRequest(svmName)) flatMap { _ =>
        monitorTrue({
          zapiClient.describeClusterActive(nodeManagementCredentials).map {
            _.isActive
          }
        }, CLUSTER_MONITOR_RETRIES) map { _ =>
          Success()
        }
      }
    }

    // At most two full attempts are made. A second failure, whether in the create call or in
    // polling, propagates to the caller. The retry also reissues the create call when only the
    // polling failed. Fatal errors are not recovered.
    createCluster() recoverWith {
      case NonFatal(_) =>
        // Retry the cluster creation once on a non-fatal failure.
        createCluster()
    }
  }

  /**
    * @note Nothing to set up before the cluster is created.
    */
  override def setupPreClusterLifs(networkInfo: NetworkInfo, svmPassword: SvmPassword): Future[String] = {
    FSuccess()
  }

  /**
    * Setup the LIFs for cluster (management, intercluster) and
    * configure the details that are discoverable only after the
    * cluster has been created successfully.
    *
    * @param networkInfo Already discovered network related information.
    * @return Nothing in particular if the returned Future resolves successfully.
    */
  override def setupPostClusterLifs(networkInfo: NetworkInfo, svmPassword: SvmPassword): Future[String] = {
    val netmask = new SubnetUtils(networkInfo.subnetCidrBlock).getInfo.getNetmask
    val nodeManagementPrimaryCredentials = networkInfo.nodeManagementPrimaryCredentials

    // The LIFs are created in sequence, so the intercluster LIF is attempted only after the
    // cluster-management LIF succeeds. Both are homed on LOCALHOST with failover disabled.
    async {
      await {
        zapiClient.createLif(
          nodeManagementPrimaryCredentials,
          CreateLifRequest(
            workingEnvironment.name,
            "cluster-mgmt",
            cluster_mgmt,
            LOCALHOST,
            networkInfo.clusterSetupAddresses.clusterManagementPrimary.port,
            networkInfo.clusterSetupAddresses.clusterManagementPrimary.address,
            netmask,
            None,
            Seq(),
            Some(disabled)
          )
        )
      }

      await {
        zapiClient.createLif(
          nodeManagementPrimaryCredentials,
          CreateLifRequest(
            workingEnvironment.name,
            "intercluster",
            intercluster,
            LOCALHOST,
            networkInfo.clusterSetupAddresses.interclusterPort.port,
            networkInfo.clusterSetupAddresses.interclusterPort.address,
            netmask,
            None,
            Seq(),
            Some(disabled)
          )
        )
      }

      // Reached only when both LIF creations succeed.
      Success()
    }
  }

}
