/*
 * Defines the cloud working-environment kinds AWS, AZURE and AWSHA as an enumeration, and the
 * entity of a cloud (VSA) working environment: the cluster the environment runs, where it runs
 * (region, VPC/VNet, cloud stack), who created it and its start/stop schedules. Its tenant owns it
 * (Tenant.vsaWorkingEnvironments), and it owns its cluster credentials. The named queries are the
 * ones VsaWorkingEnvironmentDao runs; tenant and user filters compare public ids.
 */
package com.soltevo.oncloud.workingenvironment.model

import javax.persistence._

import com.soltevo.oncloud.common.model.BaseEntity
import com.soltevo.oncloud.common.{WorkingEnvironment, ZapiAccess}
import com.soltevo.oncloud.modules.schedule.VsaSchedule
import com.soltevo.oncloud.nps.model.{ClusterCredentials, Vsa}
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.AzureCredentials
import com.soltevo.oncloud.simplicator.client.zapi.Messages.ZapiCredentials
import com.soltevo.oncloud.tenant.model.Tenant
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment._

import scala.beans.BeanProperty

object VsaWorkingEnvironmentType extends Enumeration {
  type VsaWorkingEnvironmentType = Value
  val AWS, AZURE, AWSHA = Value
}

@Entity
@Table(catalog = "oncloud")
@NamedQueries(Array(
  new NamedQuery(name = WE_BY_CONSUMER_ID, query = "SELECT we FROM VsaWorkingEnvironment we WHERE we.tenant.publicId = :tenantId"),
  new NamedQuery(name = WE_BY_CREATOR_USER_ID, query = "SELECT we FROM VsaWorkingEnvironment we WHERE we.creatorUser.publicId = :userId"),
  new NamedQuery(name = WE_BY_VPC_ID, query = "SELECT we FROM VsaWorkingEnvironment we WHERE we.vpcId = :vpcId"),
  new NamedQuery(name = WE_NAME_EXISTS, query = "SELECT we FROM VsaWorkingEnvironment we WHERE we.name = :name"),
  new NamedQuery(name = WE_BY_NAME, query = "SELECT we FROM VsaWorkingEnvironment we WHERE we.name = :name")
))
class VsaWorkingEnvironment extends BaseEntity with WorkingEnvironment with ZapiAccess {

  @BeanProperty var name: String = _

  /**
   * The VPC (AWS) or virtual network (Azure) the environment runs in.
   */
  @BeanProperty var vpcId: String = _

  @BeanProperty var region: String = _

  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "tenant_id")
  @BeanProperty var tenant: Tenant = _

  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "creator_user_id")
  @BeanProperty var creatorUser: User = _

  @BeanProperty var clusterAddress: String = _

  @OneToOne(cascade = Array(CascadeType.ALL), fetch = FetchType.EAGER)
  @JoinColumn(name = "cluster_credentials_id")
  @BeanProperty var clusterCredentials: ClusterCredentials = _

  @BeanProperty var clusterUuid: String = _

  /**
   * The cloud stack (CloudFormation stack id, Azure deployment name) that runs the environment.
   */
  @BeanProperty var stackId: String = _

  /**
   * A VsaWorkingEnvironmentType name.
   */
  @BeanProperty var vsaType: String = _

  /**
   * The start/stop schedules as a JSON array of VsaSchedule.
   */
  @Column(length = 4000)
  @BeanProperty var schedulesJson: String = _

  /**
   * Set when creating the environment failed and the record is kept for a later retry.
   */
  @BeanProperty var failedToCreate: Boolean = false

  override def tenantId: String = tenant.publicId

  override def zapiCredentials(): ZapiCredentials =
    ZapiCredentials(clusterAddress, clusterCredentials.userName, clusterCredentials.password)

  /**
   * Cloud calls run with the keys of the user who created the environment.
   */
  def awsCredentials: AwsCredentials = creatorUser.awsCredentials()

  def azureCredentials: AzureCredentials = creatorUser.azureCredentials()

  def workingEnvironmentType: VsaWorkingEnvironmentType.Value = VsaWorkingEnvironmentType.withName(vsaType)

  /**
   * On AWS: a single node or an HA pair (isAwsSingle, isAwsHa).
   */
  def isAws: Boolean = isAwsSingle || isAwsHa

  def isAwsSingle: Boolean = workingEnvironmentType == VsaWorkingEnvironmentType.AWS

  def isAwsHa: Boolean = workingEnvironmentType == VsaWorkingEnvironmentType.AWSHA

  def isAzure: Boolean = workingEnvironmentType == VsaWorkingEnvironmentType.AZURE

  /**
   * Whether an AWS environment is the HA pair; setting it makes the environment AWSHA or AWS.
   */
  def ha: Boolean = isAwsHa

  def ha_=(ha: Boolean): Unit = vsaType = (if (ha) VsaWorkingEnvironmentType.AWSHA else VsaWorkingEnvironmentType.AWS).toString

  /**
   * The cluster's address, credentials and stack as one Vsa.
   */
  def vsa: Vsa = Vsa(clusterAddress, clusterCredentials, stackId)

  /**
   * The data SVM a new environment gets: "svm_" and the environment's name.
   */
  def svmName: String = s"svm_$name"

  /**
   * The schedules kept in schedulesJson; none when it is empty.
   */
  def scheduleList(): Seq[VsaSchedule] =
    Option(schedulesJson).filter(_.nonEmpty).fold(Seq.empty[VsaSchedule])(json => JsonSupport.fromJson(json, classOf[Array[VsaSchedule]]).toSeq)

  override def toString = s"VSA Working Environment [id: $publicId, name: $name, type: $vsaType]"
}

object VsaWorkingEnvironment {
  final val WE_BY_CONSUMER_ID = "WE_BY_CONSUMER_ID"
  final val WE_BY_CREATOR_USER_ID = "WE_BY_CREATOR_USER_ID"
  final val WE_BY_VPC_ID = "WE_BY_VPC_ID"
  final val WE_NAME_EXISTS = "WE_NAME_EXISTS"
  final val WE_BY_NAME = "WE_BY_NAME"

  /**
   * An environment for an existing cluster: the cluster's address, credentials and stack come from
   * vsa.
   */
  def apply(name: String, vpcId: String, clusterUuid: String, tenant: Tenant, vsa: Vsa, creatorUser: User, region: String,
            vsaType: VsaWorkingEnvironmentType.Value, schedulesJson: String): VsaWorkingEnvironment = {
    val we = new VsaWorkingEnvironment
    we.name = name
    we.vpcId = vpcId
    we.clusterUuid = clusterUuid
    we.tenant = tenant
    we.clusterAddress = vsa.clusterAddress
    we.clusterCredentials = vsa.clusterCredentials
    we.stackId = vsa.stackId
    we.creatorUser = creatorUser
    we.region = region
    we.vsaType = vsaType.toString
    we.schedulesJson = schedulesJson
    we
  }
}
