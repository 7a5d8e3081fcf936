package com.soltevo.oncloud.server.client

import java.io.File

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.cloudsync._
import com.soltevo.oncloud.common.configuration.{ConfigActor, ConfigDao}
import com.soltevo.oncloud.common.environments.Environments
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.common.utils.OccmContext
import org.junit.Assert._
import org.junit.{After, Before, Test}
import stubs.cloudsync.CloudSyncStandIn

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.{Failure, Try}

/**
 * The cloud-sync side service's client against the cloud-sync host, at the address the program's
 * settings give (occm.<env mode>.aws.cloudSyncUrl): a user who signs up creates a data broker and a
 * relationship from an NFS export to an S3 location, and finds it among the broker's
 * relationships; a wrong password and a token the host never issued are refused as authentication
 * errors.
 */
class CloudSyncClientTest {

  private implicit val context: OccmContext = OccmContext("test", "test", "cloudsync-test", auditEnabled = false)
  private var host: CloudSyncStandIn = _
  private var system: ActorSystem = _
  private val urlKeys = Environments.values.toSeq.map(env => s"$env.aws.cloudSyncUrl")

  @Before
  def start(): Unit = {
    host = new CloudSyncStandIn()
    system = ActorSystem("cloudsync-client-test")
    new File(OCCMProperties.occmRoot).mkdirs()
    system.actorOf(ConfigActor.props(), ConfigActor.ACTOR_NAME)
    val configDao = new ConfigDao()(system)
    urlKeys.foreach(key => await(configDao.setValue(key, host.url)))
  }

  @After
  def stop(): Unit = {
    val configDao = new ConfigDao()(system)
    urlKeys.foreach(key => await(configDao.deleteKey(key)))
    Await.ready(system.terminate(), 10.seconds)
    host.stop()
  }

  private def await[T](f: Future[T]): T = Await.result(f, 30.seconds)

  /** A client sends one request (it closes its HTTP client after the answer). */
  private def client = new CloudSyncClient()(system, system.dispatcher)

  @Test
  def aSignedUpUserSyncsAnExportToS3ThroughItsDataBroker(): Unit = {
    val token = await(client.signup(CloudSyncSignUpRequest("Ann", "ann@company.example", "pw-1", "Company", eulaAccepted = true,
      isGovCloud = false, awsAccountId = "123456789012"))).authorization
    assertEquals("123456789012", await(client.login(CloudSyncLoginRequest("ann@company.example", "pw-1"))).awsAccountId)
    val broker = await(client.createDataBroker(token, CloudSyncCreateDataBrokerRequest("broker-1")))

    val created = await(client.createRelationship(token, CloudSyncCreateRelationRequest(broker.id, "10.0.0.5:/vol1", "s3://bucket-1/dir/vol1", 1, 0)))
    assertEquals(("10.0.0.5", "/vol1", "bucket-1", Some("dir/vol1")), (created.nfsServer, created.nfsPath, created.s3Bucket, created.s3Path))
    assertEquals(Seq(created.id), await(client.getRelationships(token, Some(broker.id))).map(_.id))
    assertEquals(Seq(), await(client.getRelationships(token, Some("another-broker"))))
  }

  @Test
  def aWrongPasswordAndAnUnknownTokenAreRefused(): Unit = {
    await(client.signup(CloudSyncSignUpRequest("Bob", "bob@company.example", "pw-2", "Company", eulaAccepted = true,
      isGovCloud = false, awsAccountId = "")))
    def refused(f: => Future[_]) = Try(await(f)) match {
      case Failure(_: CloudSyncAuthenticationError) =>
      case other => fail(s"expected an authentication error, got $other")
    }
    refused(client.login(CloudSyncLoginRequest("bob@company.example", "wrong")))
    refused(client.userInfo("no-such-token"))
  }
}
