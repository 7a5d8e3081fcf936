/*
 * Adds and deletes key managers through the ZAPI client, each time sending the request and then
 * checking the described key managers until the change shows. Both methods take credentials before
 * the IP, so credentials can be bound first; failures and timeouts surface as failed Futures.
 */
package com.soltevo.oncloud.modules.encryption.operations

import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.simplicator.client.Workflow
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{ZapiCredentials, KeyManagerResponse, KeyManagerStatus, AddKeyManagerRequest}
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future

class KeyManagersOperations extends ZapiClient {

  /**
   * Yields the key manager whose IP string matches exactly; with failOnStatus true, any status
   * other than available fails the Future despite the add succeeding.
   */
  def addKeyManager(credentials: ZapiCredentials, failOnStatus: Boolean = false)(keyManagerIp: String): Future[KeyManagerResponse] = {

    def monitorKeyManagerAdded(credentials: ZapiCredentials, keyManagerIp: String) = {
      Workflow.monitor(
        zapiClient.describeKeyManagers(credentials).map(_.find(km => km.keyManagerIpAddress == keyManagerIp)),
        retries = 20,
        onTimeout = new RuntimeException(s"Timeout reached while waiting for key manager $keyManagerIp to be added")
      )
    }

    // Monitoring starts only after this Future completes, so a failed add skips monitoring.
    val addKeyManagerResult = zapiClient.addKeyManager(credentials, AddKeyManagerRequest(keyManagerIp))

    for {
      _ <- addKeyManagerResult
      km <- monitorKeyManagerAdded(credentials, keyManagerIp)
      _ <- if (failOnStatus && km.status != KeyManagerStatus.available) {
        Future.failed(new RuntimeException(s"Failed configuring key manager $keyManagerIp. Key manager status is ${km.status}"))
      } else {
        FSuccess
      }
    } yield km
  }

  def deleteKeyManager(credentials: ZapiCredentials)(keyManagerIp: String): Future[String] = {
    for {
      _ <- zapiClient.deleteKeyManager(credentials, keyManagerIp)
      // Completes once no described key manager has this IP; unlike adding, no retry count is
      // passed.
      _ <- Workflow.monitorTrue(
        zapiClient.describeKeyManagers(credentials).map(kms => !kms.exists(_.keyManagerIpAddress == keyManagerIp)),
        failure = new RuntimeException(s"Timeout reached while waiting for key manager $keyManagerIp to be deleted")
      )
    } yield Success
  }

}
