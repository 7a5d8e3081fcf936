/*
 * Maps a tenant row in the oncloud catalog to a mutable case class with bean accessors. The
 * companion factories take Scala Seqs, which JavaConversions implicitly turns into the
 * java.util.List fields, and they always start the FAS list empty.
 */
package com.soltevo.oncloud.tenant.model

import com.soltevo.oncloud.common.model.BaseEntity
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.fasworkingenvironment.model.FasWorkingEnvironment
import org.hibernate.annotations.{Fetch, FetchMode, Type}

import scala.annotation.meta.field
import scala.beans.BeanProperty
import javax.persistence._
import scala.collection.JavaConversions._

/**
 * Both lists are inverse sides owned by each child's tenant field, which must reference this
 * tenant for the link to be stored; CascadeType.ALL cascades persist and remove to the children,
 * and EAGER loads them with the tenant, each list by its own query (two lists cannot be joined
 * into one).
 */
@Entity
@Table(catalog = "oncloud")
case class Tenant(@BeanProperty var name: String,
                  @BeanProperty var description: String,
                  @BeanProperty var costCenter: String,
                  @BeanProperty @(OneToMany @field)(cascade=Array(CascadeType.ALL), fetch=FetchType.EAGER, mappedBy="tenant") @(Fetch @field)(FetchMode.SUBSELECT) var vsaWorkingEnvironments: java.util.List[VsaWorkingEnvironment],
                  @BeanProperty @(OneToMany @field)(cascade=Array(CascadeType.ALL), fetch=FetchType.EAGER, mappedBy="tenant") @(Fetch @field)(FetchMode.SUBSELECT) var fasWorkingEnvironments: java.util.List[FasWorkingEnvironment],
                  @BeanProperty var nssUsername: String,
                  @BeanProperty @(Type @field)(`type`="com.soltevo.oncloud.common.db.EncryptedStringType") var nssPassword: String) extends BaseEntity {

  /**
   * No-arg constructor for JPA, which creates entities reflectively and then sets their fields;
   * every field starts null.
   */
  def this() = this(null, null, null, null, null, null, null)
}

object Tenant {
  /**
    * Creates a new tenant
    * @param workingEnvironments the working environments to initialize the tenant with
    * @return Tenant
    */
  def apply(name: String, description: String, costCenter: String, workingEnvironments: Seq[VsaWorkingEnvironment] = Seq(), nssUserName: String = null, nssPassword: String = null): Tenant = {
    new Tenant(name, description, costCenter, workingEnvironments, Seq(), nssUserName, nssPassword)
  }

  /**
   * A call with exactly these four arguments resolves here, since Scala prefers an overload that
   * needs no default arguments; the nss credentials stay null.
   */
  def apply(name: String, description: String, costCenter: String, workingEnvironments: Seq[VsaWorkingEnvironment]): Tenant = {
    new Tenant(name, description, costCenter, workingEnvironments, Seq(), null, null)
  }

  def apply(name: String, publicId: String, description: String, costCenter: String): Tenant = {
    val tenant = new Tenant(name, description, costCenter, Seq(), Seq(), null, null)
    // publicId is inherited from BaseEntity, so it is set after construction.
    tenant.publicId = publicId
    tenant
  }

  /**
    * Creates a Tenant instance with existing publicId.
    * @param publicId the external Id exposed to outside world
    * @param workingEnvironments the working environment to add to
    * @return Tenant with existing publicId
    */
  def apply(name: String, publicId: String, description: String, costCenter: String, workingEnvironments: Seq[VsaWorkingEnvironment], nssUserName: String, nssPassword: String): Tenant = {
    val tenant = new Tenant(name, description, costCenter, workingEnvironments, Seq(), nssUserName, nssPassword)
    tenant.publicId = publicId
    tenant
  }
}
