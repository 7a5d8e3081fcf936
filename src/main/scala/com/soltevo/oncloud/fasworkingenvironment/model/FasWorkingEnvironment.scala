/*
 * Maps a FAS working environment to a JPA entity in the oncloud catalog. Its network settings are
 * stored as plain columns, and its tenant, FAS connection and creating user are eagerly fetched
 * many-to-one joins. BeanProperty generates the getters and setters that bean-style tooling
 * expects.
 */
package com.soltevo.oncloud.fasworkingenvironment.model

import javax.persistence._

import com.soltevo.oncloud.common.model.BaseEntity
import com.soltevo.oncloud.fasconnection.model.FasConnection
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.tenant.model.Tenant

import scala.beans.BeanProperty

@Entity
@Table(catalog = "oncloud")
class FasWorkingEnvironment(@BeanProperty var name: String,
                            @BeanProperty var region: String,
                            @BeanProperty var vpcId: String,
                            @BeanProperty var subnetId: String,
                            @BeanProperty var description: String,
                            @BeanProperty var vlanNumber: Int,
                            @BeanProperty var cidrBlock: String,
                            @(ManyToOne @scala.annotation.meta.field)(fetch = FetchType.EAGER)
                            @(JoinColumn @scala.annotation.meta.field)(name="tenant_id")
                            @BeanProperty var tenant: Tenant,
                            @(ManyToOne @scala.annotation.meta.field)(fetch = FetchType.EAGER)
                            @(JoinColumn @scala.annotation.meta.field)(name="fas_connection_id")
                            @BeanProperty var fasConnection: FasConnection,
                            @(ManyToOne @scala.annotation.meta.field)(fetch = FetchType.EAGER)
                            @(JoinColumn @scala.annotation.meta.field)(name = "creator_user")
                            @BeanProperty var creatorUser: User
                            ) extends BaseEntity {

  /**
   * This no-argument constructor lets JPA create an empty instance before it fills the fields.
   * Until the entity is loaded, every reference is null and vlanNumber is 0.
   */
  def this() {
    this(null, null, null, null, null, 0, null, null, null, null);
  }

}
