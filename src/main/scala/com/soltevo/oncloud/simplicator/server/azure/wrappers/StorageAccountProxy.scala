/*
 * Starts creating an Azure storage account in a resource group and reports on the progress of that
 * creation. create turns the client-side account description into SDK parameters, begins the
 * asynchronous creation and returns a ticket holding the operation status link.
 * getCreationOpStatus takes that link and maps the SDK's status to the client's status type.
 */
package com.soltevo.oncloud.simplicator.server.azure.wrappers

import java.util

import com.microsoft.azure.management.storage.{StorageManagementService, StorageManagementClient}
import com.microsoft.azure.management.storage.models.{AccountType, StorageAccountCreateParameters}
import com.microsoft.windowsazure.Configuration
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.AzureLongDurationResponseTicket

import scala.concurrent.{ExecutionContext, Future}

object StorageAccountProxy {

  def apply(config: Configuration)(implicit ec: ExecutionContext): StorageAccountProxy = {
    return new StorageAccountProxy(config)
  }

}

class StorageAccountProxy(config: Configuration)(implicit ec: ExecutionContext) extends BaseProxy() {

  val storageAccountClient: StorageManagementClient = StorageManagementService.create(config)

  def create(resourceGroup: String, storageAccount: AzureMessages.StorageAccount): Future[AzureLongDurationResponseTicket] = {
    val accountParams: StorageAccountCreateParameters = new StorageAccountCreateParameters()
    accountParams.setLocation(storageAccount.location)
    // Tags are copied pair by pair into the Java map the SDK expects, and a repeated key keeps the
    // later value.
    val tagMap = new util.HashMap[String, String]()
    storageAccount.tags.foreach { p =>
      tagMap.put(p._1, p._2)
    }
    accountParams.setTags(tagMap)

    // Maps each client account type to the SDK enum one to one. There is no default case, so any
    // other value raises a MatchError before any request is sent.
    storageAccount.acountType match {
      case AzureMessages.StorageAcountType.standardLRS => accountParams.setAccountType(AccountType.StandardLRS)
      case AzureMessages.StorageAcountType.premiumLRS => accountParams.setAccountType(AccountType.PremiumLRS)
    }

    storageAccountClient.getStorageAccountsOperations.beginCreateAsync(resourceGroup, storageAccount.name, accountParams) map { res =>
      AzureLongDurationResponseTicket(res.getOperationStatusLink)
    }
  }

  def getCreationOpStatus(opId: String): Future[AzureMessages.OperationStatus] = {
    // This is the same conversion as the implicit one, written out, so a thread of ec blocks on
    // the Java future.
    JavaFutureToScalaFuture(storageAccountClient.getCreateOperationStatusAsync(opId)) map { s =>
      AzureMessages.OperationStatus(AzureMessages.LongOperationStatus.fromString(s.getStatus.toString))
    }
  }

}
