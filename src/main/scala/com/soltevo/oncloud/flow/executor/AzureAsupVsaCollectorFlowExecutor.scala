/*
 * Builds the Azure ASUP payload for a VSA working environment. asResponse joins a VSA response,
 * optional CIFS configuration, subnets and the ldm string with the environment's vpcId and region,
 * and returns them as pretty-printed JSON. Both the subnet ids and the creation time come from the
 * Azure deployment found by the creator's credentials and the environment name.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.azure.AzureVsaWorkingEnvironmentResponse
import com.soltevo.oncloud.rest.workingenvironment.vsa.model.CIFSConfigurationResponse
import com.soltevo.oncloud.azure._
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.azure.AzureProtocol
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

case class AzureCloudOntapAsupInfo(vsa: AzureVsaWorkingEnvironmentResponse, cifsConf: Option[CIFSConfigurationResponse],
                                   vpcId: String, region: String, subnetIds: Seq[String], writingSpeed: String)

class AzureAsupVsaCollectorFlowExecutor(we: VsaWorkingEnvironment) extends AsupVsaCollectorFlowExecutor(we) with AzureClient {
  type VsaResponse = AzureVsaWorkingEnvironmentResponse
  type AdvancedData = String

  val providerPropertiesName: String = "providerProperties"

  /**
   * Yields at most one subnet: Some(Seq(id)) when the deployment parameters hold the subnet-id
   * key, and None otherwise.
   */
  def subnets(): Future[Option[Seq[String]]] = deployment(we.creatorUser.azureCredentials, we.name).map(depl =>
    depl.parameters.get(AzureProtocol.paramSubnetId).map(Seq(_))
  )(ec)

  def asResponse(vsaResponse: VsaResponse, subnetResponse: Option[Seq[String]], cifConf: Option[CIFSConfigurationResponse], ldm: String, advancedData: Option[String]): String = {
    // ldm is stored as writingSpeed, and missing subnets become an empty list. advancedData is
    // ignored here.
    JsonSupport.toPrettyJson(AzureCloudOntapAsupInfo(vsaResponse, cifConf, we.vpcId, we.region, subnetResponse.getOrElse(Seq.empty),ldm))
  }

  /**
   * Always None, since this executor supplies no advanced data.
   */
  def advancedData(vsaResponse: VsaResponse): Future[Option[String]] = Future.successful(None)

  /**
   * Only vpcId and region are filled in; vsa, cifsConf and writingSpeed are null and subnetIds is
   * empty.
   */
  def asEmptyResponse(): String = JsonSupport.toPrettyJson(AzureCloudOntapAsupInfo(null, null, we.vpcId, we.region, Seq.empty,null))

  /**
   * Creation time is the deployment's timestamp, always wrapped in Some once the lookup succeeds.
   */
  override def getWeCreationTime: Future[Option[Long]] = deployment(we.creatorUser.azureCredentials, we.name).map(d => Some(d.timestamp))(ec)
}
