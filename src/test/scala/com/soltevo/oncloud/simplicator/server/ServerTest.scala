package com.soltevo.oncloud.simplicator.server

import java.net.ServerSocket

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.ConfigFactory
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.server.TestOccm
import com.soltevo.oncloud.simplicator.audit.NoAuditService
import com.soltevo.oncloud.simplicator.auto.ClientFactory
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException
import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol
import com.soltevo.oncloud.simplicator.client.ipa.Messages.{IpaCredentials, NssCredentialsWithUrl}
import com.soltevo.oncloud.simplicator.common.ProxySettings
import org.junit.Assert._
import org.junit.Test
import spray.http.Uri

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.{Failure, Try}

/**
 * The simplicator the program boots listens at occm.simplicator.uri and hands a client's call to
 * the service behind the route its path names: an IPA status read and an IPA v5 status read for an
 * IPA address where nothing listens both come back as the IPA service's connection failure (not as
 * an unknown path).
 */
class ServerTest {

  @Test
  def ipaCallsReachTheIpaServiceThroughTheBootedServer(): Unit = {
    val unreachable = {
      val socket = new ServerSocket(0)
      try s"http://127.0.0.1:${socket.getLocalPort}" finally socket.close()
    }
    TestOccm.start()
    val system = ActorSystem("simplicator-server-test")
    try {
      val client = ClientFactory.client[IpaProtocol](
        Uri(ConfigFactory.load.getString("occm.simplicator.uri")), system, system.dispatcher, NoAuditService,
        cacheEnabled = false, ProxySettings(), OccmContext("test", "test", "server-test", auditEnabled = false))

      def failure(f: => Future[_]): Throwable = Try(Await.result(f, 60.seconds)) match {
        case Failure(e) => e
        case other => throw new AssertionError(s"expected a failure, got $other")
      }

      val status = failure(client.registrationStatus(IpaCredentials(unreachable, "user", "password"), "90000001"))
      assertTrue(status.toString, status.isInstanceOf[SimplicatorException])
      assertTrue(status.getMessage, status.getMessage.contains(s"Failed connecting to the IPA server at url: $unreachable"))

      val statusV5 = failure(client.ipaStatusV5(NssCredentialsWithUrl(unreachable, "user", "password"), "90000001"))
      assertTrue(statusV5.getMessage, statusV5.getMessage.contains(s"Failed connecting to the IPA server at url: $unreachable"))
    } finally {
      Await.ready(system.terminate(), 10.seconds)
    }
  }
}
