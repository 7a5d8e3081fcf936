/*
 * Supplies the IPA (support registration) client. The IPA service cannot be reached from the AWS
 * IC cloud, so the client first asks whether this manager runs there: if so, registration calls
 * answer with the `ipa-not-available-ic-cloud` status and the V5 calls fail with
 * IPAnotAvailableInIcCloudException, without any request to IPA; otherwise every call goes to the
 * simplicator's IPA routes.
 */
package com.soltevo.oncloud.ipa

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.utils.{OccmContext, SupportServicesConfig}
import com.soltevo.oncloud.simplicator.audit.OnCompletionHook
import com.soltevo.oncloud.simplicator.auto.ClientFactory
import com.soltevo.oncloud.simplicator.client.aws.AwsProtocol
import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol
import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol.{IpaStatusResponse, IpaStatusResponseV5}
import com.soltevo.oncloud.simplicator.client.ipa.Messages._
import com.soltevo.oncloud.simplicator.common.ProxyServerSettings

import scala.concurrent.{ExecutionContext, Future}

object IpaClient {

  case class IPAnotAvailableInIcCloudException(message: String) extends RuntimeException(message)

  val notAvailableInIcCloudMessage = "IPA service is not available in AWS IC cloud"

  /**
   * All parameters are implicit, like the protocol companions' apply; the IC-cloud check uses an
   * AWS client built from the same parameters.
   */
  def apply(implicit actorSystem: ActorSystem, ec: ExecutionContext, onCompletionHook: OnCompletionHook, cacheEnabled: Boolean, oc: OccmContext): IpaProtocol = {
    val ipaProtocol = ClientFactory.client[IpaProtocol](onCompletionHook, cacheEnabled, ProxyServerSettings.defaultProxy)
    val supportServicesConfig = new SupportServicesConfig(AwsProtocol(actorSystem, ec, onCompletionHook, cacheEnabled, oc))
    new IcCloudAwareIpaClient(ipaProtocol, supportServicesConfig.runningInIcCloud)
  }

  /**
   * runningInIcCloud is asked again on every call.
   */
  class IcCloudAwareIpaClient(ipaProtocol: IpaProtocol, runningInIcCloud: => Future[Boolean])(implicit ec: ExecutionContext) extends IpaProtocol {

    private def outsideIcCloud[T](inIcCloud: => Future[T])(call: => Future[T]): Future[T] =
      runningInIcCloud.flatMap(ic => if (ic) inIcCloud else call)

    private def notAvailable[T]: Future[T] = Future.failed(IPAnotAvailableInIcCloudException(notAvailableInIcCloudMessage))

    override def register(credentials: IpaCredentials, request: RegistrationRequest): Future[String] =
      outsideIcCloud(Future.successful(`ipa-not-available-ic-cloud`))(ipaProtocol.register(credentials, request))

    override def deRegister(credentials: IpaCredentials, request: DeRegistrationRequest): Future[String] =
      outsideIcCloud(Future.successful(`ipa-not-available-ic-cloud`))(ipaProtocol.deRegister(credentials, request))

    override def registrationStatus(credentials: IpaCredentials, serialNumber: String): Future[IpaStatusResponse] =
      outsideIcCloud(Future.successful(IpaStatusResponse(`ipa-not-available-ic-cloud`)))(ipaProtocol.registrationStatus(credentials, serialNumber))

    override def ipaStatusV5(nssCredentials: NssCredentialsWithUrl, serialNumber: String): Future[IpaStatusResponseV5] =
      outsideIcCloud(notAvailable[IpaStatusResponseV5])(ipaProtocol.ipaStatusV5(nssCredentials, serialNumber))

    override def ipaAuthenticateV5(nssCredentials: NssCredentialsWithUrl): Future[String] =
      outsideIcCloud(notAvailable[String])(ipaProtocol.ipaAuthenticateV5(nssCredentials))
  }
}
