/*
 * Credentials kept per provider, bundled by ProviderKeys as optional AWS, Azure and CloudSync sets
 * and built from a JSON string. The companion factories run secret fields through
 * EncryptedStringType.encrypt before storing them, and reads go through decrypt. Building an
 * instance with new or the case-class constructor skips that step.
 *
 * The user entity keeps its ProviderKeys as that JSON in one column; its role names what the user
 * may do, and its working environments list the environments a Working Environment Admin was
 * given.
 */
package com.soltevo.oncloud.security.model

import javax.persistence._

import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.common.model.BaseEntity
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.AzureCredentials
import com.soltevo.oncloud.tenant.model.Tenant
import com.soltevo.oncloud.userworkingenvironment.model.UserWorkingEnvironment
import org.apache.commons.lang.StringUtils
import org.hibernate.annotations.{Fetch, FetchMode}

import scala.beans.BeanProperty
import scala.collection.JavaConversions._

object AzureAccessKeys {
  def apply(azureCredentials: AzureCredentials): AzureAccessKeys = AzureAccessKeys(azureCredentials.subscriptionId, azureCredentials.tenantId, azureCredentials.applicationId, EncryptedStringType.encrypt(azureCredentials.applicationKey))
}

object CloudSyncAccessKeys {
  def apply(email: String, password: String, apiToken: String): CloudSyncAccessKeys = {
    new CloudSyncAccessKeys(email, EncryptedStringType.encrypt(password), apiToken)
  }

  /**
   * This extractor mirrors apply: a match yields the password after decrypt, and a null instance
   * gives None instead of failing.
   */
  def unapply(cloudSyncAccessKeys: CloudSyncAccessKeys): Option[(String, String, String)] = {
    if (cloudSyncAccessKeys eq null) None
    else Some(cloudSyncAccessKeys.email, EncryptedStringType.decrypt(cloudSyncAccessKeys.password), cloudSyncAccessKeys.apiToken)
  }
}

case class AzureAccessKeys(var subscriptionId: String, var tenantId: String, applicationId: String, applicationKey: String)

class CloudSyncAccessKeys(val email: String, val password: String, val apiToken: String) {
  /**
   * Only the password is masked; the email and token print as stored.
   */
  override def toString: String = s"user=$email, password=******, token=$apiToken"

  def withDecryptedPassword = new CloudSyncAccessKeys(email, EncryptedStringType.decrypt(password), apiToken)
}

object ProviderKeys {
  def apply(jsonData: String): ProviderKeys = {
    // Null and empty input both give a ProviderKeys with all three providers None; anything else,
    // even whitespace, goes to the JSON parser.
    if (StringUtils.isEmpty(jsonData)) ProviderKeys()
    else JsonSupport.fromJson(jsonData, classOf[ProviderKeys])
  }
}

case class ProviderKeys(aws: Option[AwsAccessKeys] = None, azure: Option[AzureAccessKeys] = None, cloudSync: Option[CloudSyncAccessKeys] = None)

object AwsAccessKeys {
  /**
   * Keeps the secret key encrypted, as AzureAccessKeys does with the application key.
   */
  def apply(awsCredentials: AwsCredentials): AwsAccessKeys = AwsAccessKeys(awsCredentials.accessKey, EncryptedStringType.encrypt(awsCredentials.secretKey))
}

/**
 * secretKey holds the encrypted secret when built through the companion; User encrypts it when
 * built from a plain pair.
 */
case class AwsAccessKeys(accessKey: String, secretKey: String)

/**
 * One action string a role grants, e.g. "extension:create".
 */
@Entity
@Table(catalog = "oncloud")
class Permission(@BeanProperty var action: String) extends BaseEntity {
  def this() = this(null)
}

@Entity
@Table(catalog = "oncloud")
class Role(@BeanProperty var name: String,
           @(ManyToMany @scala.annotation.meta.field)(fetch = FetchType.EAGER)
           @(Fetch @scala.annotation.meta.field)(FetchMode.SUBSELECT)
           @(JoinTable @scala.annotation.meta.field)(name = "role_permission", joinColumns = Array(new JoinColumn(name = "role_id")), inverseJoinColumns = Array(new JoinColumn(name = "permission_id")))
           @BeanProperty var permissions: java.util.List[Permission]) extends BaseEntity {
  def this() = this(null, new java.util.ArrayList[Permission]())
}

@Entity
@Table(catalog = "oncloud")
class User extends BaseEntity {

  @BeanProperty var email: String = _

  /**
   * The password's SHA-256 hash, Base64-encoded.
   */
  @BeanProperty var password: String = _

  @BeanProperty var firstName: String = _

  @BeanProperty var lastName: String = _

  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "tenant_id")
  @BeanProperty var tenant: Tenant = _

  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "role_id")
  @BeanProperty var role: Role = _

  @OneToMany(cascade = Array(CascadeType.ALL), orphanRemoval = true, fetch = FetchType.EAGER)
  @Fetch(FetchMode.SUBSELECT)
  @JoinColumn(name = "user_id")
  private var userWorkingEnvironments: java.util.List[UserWorkingEnvironment] = new java.util.ArrayList[UserWorkingEnvironment]()

  /**
   * The ProviderKeys JSON; secrets inside it are already encrypted.
   */
  @Column(name = "provider_keys")
  @BeanProperty var providerKeysJson: String = _

  @BeanProperty var s3Bucket: String = _

  /**
   * The account name in the directory (Active Directory / LDAP) this user logs in with; null for a
   * user who logs in with the password kept here.
   */
  @BeanProperty var ldapUserName: String = _

  /**
   * A user as the REST layer builds it: awsAccessKeys may be null, and a pair given with a plain
   * secret key is stored with the key encrypted.
   */
  def this(email: String, password: String, firstName: String, lastName: String, tenant: Tenant, role: Role,
           workingEnvironments: java.util.List[UserWorkingEnvironment], awsAccessKeys: AwsAccessKeys, s3Bucket: String) = {
    this()
    this.email = email
    this.password = password
    this.firstName = firstName
    this.lastName = lastName
    this.tenant = tenant
    this.role = role
    this.userWorkingEnvironments = new java.util.ArrayList[UserWorkingEnvironment](workingEnvironments)
    this.s3Bucket = s3Bucket
    Option(awsAccessKeys).foreach(keys => this.awsAccessKeys = AwsAccessKeys(AwsCredentials(keys.accessKey, keys.secretKey)))
  }

  /**
   * The live list: adding to it and saving the user grants the working environment.
   */
  def workingEnvironments(): java.util.List[UserWorkingEnvironment] = userWorkingEnvironments

  def getWorkingEnvironmentIds: Seq[String] = userWorkingEnvironments.map(_.workingEnvironmentPublicId).toList

  def fullName: String = s"$firstName $lastName"

  def providerKeys: ProviderKeys = ProviderKeys(providerKeysJson)

  def providerKeys_=(keys: ProviderKeys): Unit = providerKeysJson = JsonSupport.toJson(keys)

  /**
   * null when the user has no AWS keys.
   */
  def awsAccessKeys: AwsAccessKeys = providerKeys.aws.orNull

  def awsAccessKeys_=(keys: AwsAccessKeys): Unit = providerKeys = providerKeys.copy(aws = Option(keys))

  /**
   * The user's AWS keys with the secret decrypted; a user without keys gives empty keys.
   */
  def awsCredentials(): AwsCredentials =
    providerKeys.aws.fold(AwsCredentials("", ""))(keys => AwsCredentials(keys.accessKey, EncryptedStringType.decrypt(keys.secretKey)))

  /**
   * The user's Azure keys with the application key decrypted, or null when there are none.
   */
  def azureCredentials(): AzureCredentials =
    providerKeys.azure.map(keys => AzureCredentials(keys.subscriptionId, keys.tenantId, keys.applicationId, EncryptedStringType.decrypt(keys.applicationKey))).orNull

  def getTenantPublicId: String = Option(tenant).map(_.publicId).orNull

  /**
   * The tenant a permission check compares against; a user without a tenant matches none.
   */
  def getTenantPublicIdForPermissionCheck: String = Option(tenant).fold("")(_.publicId)

  override def toString = s"User(publicId=$publicId, email=$email, name=$fullName)"
}
