/*
 * JPA entity for an on-premise cluster working environment in the oncloud catalog, with JPQL
 * lookups by serial number, name, cluster name, name plus tenant, tenant and discovering user. The
 * cluster name is the one the cluster reports at discovery, kept beside the environment's own
 * name. The companion object's constants name those queries, so the annotations and any callers
 * share one string per query. The entity references its discovering user and tenant, owns its
 * cluster credentials, and builds ZAPI credentials from the cluster address and those credentials.
 */
package com.soltevo.oncloud.onpremise.model

import javax.persistence._
import com.soltevo.oncloud.common._
import com.soltevo.oncloud.common.model.BaseEntity
import com.soltevo.oncloud.nps.model.ClusterCredentials
import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment._
import com.soltevo.oncloud.rest.onprem.OnPremWorkingEnvironmentLocation
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.tenant.model.Tenant

import scala.beans.BeanProperty

// Tenant and user filters compare the related entity's publicId, not its join column, so callers
// bind public identifiers.
@Table(catalog = "oncloud")
@Entity
@NamedQueries(
  Array(
    new NamedQuery(name = ON_PREM_WE_BY_CLUSTER_SERIAL_NUMBER, query = "SELECT we FROM OnPremWorkingEnvironment we WHERE we.clusterSerialNumber =:clusterSerialNumber"),
    new NamedQuery(name = ON_PREM_WE_BY_NAME, query = "SELECT we FROM OnPremWorkingEnvironment we WHERE we.name =:name"),
    new NamedQuery(name = ON_PREM_WE_BY_CLUSTER_NAME, query = "SELECT we FROM OnPremWorkingEnvironment we WHERE we.clusterName = :clusterName"),
    new NamedQuery(name = ON_PREM_WE_BY_NAME_AND_TENANT, query = "SELECT we FROM OnPremWorkingEnvironment we WHERE we.name =:name and we.tenant.publicId =:tenantId"),
    new NamedQuery(name = ON_PREM_WE_BY_TENANT_ID, query = "SELECT we FROM OnPremWorkingEnvironment we WHERE we.tenant.publicId =:tenantId"),
    new NamedQuery(name = ON_PREM_WE_BY_DISCOVERED_USER_ID, query = "SELECT we FROM OnPremWorkingEnvironment we WHERE we.discoverUser.publicId =:userId")
  )
)
/**
 * Field-targeted meta-annotations put the JPA mappings on the generated fields rather than the
 * bean accessors; CascadeType.ALL makes persist, merge and remove on this entity also apply to its
 * credentials.
 */
case class OnPremWorkingEnvironment(
  @BeanProperty var name: String,
  @BeanProperty var description: String,
  @BeanProperty var clusterSerialNumber: String,
  @BeanProperty var clusterAddress: String,
  @(ManyToOne @scala.annotation.meta.field) @(JoinColumn @scala.annotation.meta.field)(name = "discover_user_id") @BeanProperty var discoverUser: User,
  @(OneToOne @scala.annotation.meta.field)(cascade = Array(CascadeType.ALL)) @(JoinColumn @scala.annotation.meta.field)(name = "cluster_credentials_id") @BeanProperty var clusterCredentials: ClusterCredentials,
  @(ManyToOne @scala.annotation.meta.field) @(JoinColumn @scala.annotation.meta.field)(name = "tenant_id") @BeanProperty var tenant: Tenant,
  @BeanProperty var location: String = OnPremWorkingEnvironmentLocation.ON_PREM.toString,
  @BeanProperty var clusterUuid: String,
  @BeanProperty var cloudsyncRegion: String,
  @BeanProperty var clusterName: String = null
) extends BaseEntity with WorkingEnvironment with ZapiAccess {
  /**
   * JPA needs a no-argument constructor; everything starts null except location, which keeps the
   * ON_PREM default.
   */
  def this() {
    this(null, null, null, null, null, null, null, OnPremWorkingEnvironmentLocation.ON_PREM.toString, null, null, null)
  }

  /**
   * Dereferences tenant, so tenant must be set first.
   */
  override def tenantId: String = tenant.publicId

  /**
   * Requires clusterCredentials to be set, since userName and password are read from it.
   */
  override def zapiCredentials: ZapiCredentials = {
    ZapiCredentials(clusterAddress, clusterCredentials.userName, clusterCredentials.password)
  }

  /**
   * A name of "prod" gives "svm_prod".
   */
  def svmName = s"svm_$name"

  override def toString() = {
    s"OnPrem Working Environment [id: $publicId, name: $name, ip: $clusterAddress]"
  }
}

/**
 * Final vals with literal values are constants, which annotation arguments require.
 */
object OnPremWorkingEnvironment {
  final val ON_PREM_WE_BY_CLUSTER_SERIAL_NUMBER = "ON_PREM_WE_BY_CLUSTER_SERIAL_NUMBER"
  final val ON_PREM_WE_BY_NAME = "ON_PREM_WE_BY_NAME"
  final val ON_PREM_WE_BY_CLUSTER_NAME = "ON_PREM_WE_BY_CLUSTER_NAME"
  final val ON_PREM_WE_BY_NAME_AND_TENANT = "ON_PREM_WE_BY_NAME_AND_TENANT"
  final val ON_PREM_WE_BY_TENANT_ID = "ON_PREM_WE_BY_TENANT_ID"
  final val ON_PREM_WE_BY_DISCOVERED_USER_ID = "ON_PREM_WE_BY_DISCOVERED_USER_ID"
}
