package com.soltevo.oncloud.simplicator.client.ipa

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.ConfigFactory
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.simplicator.audit.NoAuditService
import com.soltevo.oncloud.simplicator.auto.ClientFactory
import com.soltevo.oncloud.simplicator.client.common.SimplicatorAuthenticationException
import com.soltevo.oncloud.simplicator.client.ipa.Messages._
import com.soltevo.oncloud.simplicator.common.ProxySettings
import com.soltevo.oncloud.server.TestOccm
import org.joda.time.LocalDate
import org.junit.Assert._
import org.junit.{After, Before, Test}
import spray.http.Uri
import stubs.ipa.{IpaAccount, IpaAccounts, IpaStandIn}

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.{Failure, Try}

/**
 * Support registration as the program makes it: the IPA client calls the simplicator it boots,
 * whose IPA service talks to the registration host. A serial number registered with the program's
 * service account reads back as registered, with its contract end, both by the service account
 * and by the NSS account it was registered for; an NSS password the host does not know is
 * refused as an authentication failure.
 */
class IpaRegistrationTest {

  private val service = IpaAccount("occm-service", "service-secret")
  private val nss = IpaAccount("nss-user", "nss-secret")
  private var ipa: IpaStandIn = _
  private var system: ActorSystem = _
  private var client: IpaProtocol = _

  @Before
  def start(): Unit = {
    ipa = new IpaStandIn(IpaAccounts(Seq(service), Seq(nss)), contractDays = 365)
    TestOccm.start()
    system = ActorSystem("ipa-registration-test")
    client = ClientFactory.client[IpaProtocol](Uri(ConfigFactory.load.getString("occm.simplicator.uri")), system, system.dispatcher,
      NoAuditService, cacheEnabled = false, ProxySettings(), OccmContext("test", "test", "ipa-test", auditEnabled = false))
  }

  @After
  def stop(): Unit = {
    Await.ready(system.terminate(), 10.seconds)
    ipa.stop()
  }

  private def await[T](f: Future[T]): T = Await.result(f, 60.seconds)

  @Test
  def aRegisteredSerialNumberReadsBackAsRegisteredWithItsContractEnd(): Unit = {
    val credentials = IpaCredentials(ipa.url, service.user, service.password)
    assertEquals(`not-registered`, await(client.registrationStatus(credentials, "90120170000000000001")).status)

    await(client.register(credentials, RegistrationRequest(nss.user, "123456789012", "i-0abc", "90120170000000000001", "20170301")))

    val status = await(client.registrationStatus(credentials, "90120170000000000001"))
    assertEquals(registered, status.status)
    assertEquals(Some(new LocalDate(2018, 3, 1).toDateTimeAtStartOfDay.getMillis), status.contractEndDate)
    val statusV5 = await(client.ipaStatusV5(NssCredentialsWithUrl(ipa.url, nss.user, nss.password), "90120170000000000001"))
    assertEquals(registered, statusV5.status)
    assertTrue(statusV5.fullStatusResponse, statusV5.fullStatusResponse.contains("2018-03-01"))
  }

  @Test
  def aWrongNssPasswordIsRefusedAsAnAuthenticationFailure(): Unit = {
    assertTrue(await(client.ipaAuthenticateV5(NssCredentialsWithUrl(ipa.url, nss.user, nss.password))).contains("Success"))
    Try(await(client.ipaAuthenticateV5(NssCredentialsWithUrl(ipa.url, nss.user, "wrong")))) match {
      case Failure(e: SimplicatorAuthenticationException) => assertTrue(e.getMessage, e.getMessage.contains("NSS Authentication failed"))
      case other => fail(s"expected an authentication failure, got $other")
    }
  }
}
