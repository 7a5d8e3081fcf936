/*
 * Credentials kept per provider, bundled by ProviderKeys as optional AWS, Azure and CloudSync sets
 * and built from a JSON string. The companion factories run secret fields through
 * EncryptedStringType.encrypt before storing them, and reads go through decrypt. Building an
 * instance with new or the case-class constructor skips that step.
 */
package com.soltevo.oncloud.security.model

import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.AzureCredentials
import org.apache.commons.lang.StringUtils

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
