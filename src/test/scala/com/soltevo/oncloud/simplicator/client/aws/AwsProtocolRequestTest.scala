/*
 * A JDK HttpServer in the companion object, on a free loopback port, records every request into a
 * queue and answers each one with whatever `reply` holds. The generated client is pointed at that
 * server. Each test sets `reply`, makes one call, then takes the call's record from lastRequest.
 * The queue, the reply and the client live in the companion, so all tests in the JVM share them,
 * and each test must set its reply before calling.
 */
package com.soltevo.oncloud.simplicator.client.aws

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.storage.{Capacity, CapacityUnits}
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.simplicator.audit.NoAuditService
import com.soltevo.oncloud.simplicator.auto.ClientFactory
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.common.ProxySettings
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import org.junit.Assert._
import org.junit.Test
import spray.http.Uri

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.io.Source

/**
 * A call on the generated AwsProtocol client must reach the simplicator as the request its AWS
 * routes read: the verb and path of the method, the aws_* credential headers, ?key&value for a
 * Filter, a JSON body for a request message, and the answer decoded into the declared type.
 */
class AwsProtocolRequestTest {

  import AwsProtocolRequestTest._

  /**
   * Carries a session id so the aws_session_id header can be checked alongside the key pair.
   */
  private val credentials = AwsCredentials("AKIA1", "secret1", Some("session1"))

  @Test
  def readOfAStackSendsCredentialHeadersAndDecodesTheStack(): Unit = {
    // The canned answer for this test's single call, including a null field for the client to
    // decode.
    reply = """{"id":"arn:aws:cloudformation:us-east-1:1:stack/vsa/7","name":"vsa","creationTime":5,
              |"status":"CREATE_COMPLETE","parameters":{"SubnetId":"subnet-1"},"outputs":{"InstanceId":"i-1"},
              |"instanceId":"i-1","clusterMgmtIpAddress":null}""".stripMargin

    val stack = await(client.describeCloudFormationStack(credentials, "us-east-1", "arn:aws:cloudformation:us-east-1:1:stack/vsa/7"))

    val request = lastRequest
    assertEquals("GET", request.method)
    // the stack id stays one path segment
    assertEquals("/aws/cloudformation/stacks/arn:aws:cloudformation:us-east-1:1:stack%2Fvsa%2F7", request.rawPath)
    assertEquals("us-east-1", request.header("aws_region"))
    assertEquals("AKIA1", request.header("aws_access_key"))
    assertEquals("secret1", request.header("aws_secret_key"))
    assertEquals("session1", request.header("aws_session_id"))
    // The status string of the reply decodes into the StackStatus value.
    assertEquals(Some(StackStatus.CREATE_COMPLETE), stack.map(_.status))
    assertEquals(Some("i-1"), stack.flatMap(_.instanceId))
  }

  @Test
  def filteredReadSendsKeyAndValue(): Unit = {
    reply = """[{"instanceId":"i-1","instanceType":"m4.xlarge","imageId":"ami-1","state":"stopped","vpcId":"vpc-1",
              |"subnetId":"subnet-1","availabilityZone":"us-east-1a","privateIpAddress":"10.0.0.5","devices":["/dev/xvda"],
              |"tags":{"WorkingEnvironmentId":"we-1"}}]""".stripMargin

    val instances = await(client.describeInstancesWithFilter(credentials, "us-east-1", Filter("tag-key", "WorkingEnvironmentId")))

    val request = lastRequest
    assertEquals("GET", request.method)
    assertEquals("/aws/ec2/instances", request.rawPath)
    // The Filter's two fields become the key and value query parameters, in that order, and no
    // other parameters are sent.
    assertEquals(Some("key=tag-key&value=WorkingEnvironmentId"), request.rawQuery)
    assertEquals(Seq(InstanceState.stopped), instances.map(_.state))
    // workingEnvironmentPublicId is filled from the WorkingEnvironmentId tag of the reply, which
    // has no field of that name.
    assertEquals(Seq(Some("we-1")), instances.map(_.workingEnvironmentPublicId))
  }

  @Test
  def writeSendsTheRequestAsJsonAndReturnsTheRawAnswer(): Unit = {
    // A bare string that is not valid JSON: the call only passes if the answer is handed back as
    // is instead of being parsed.
    reply = "vol-9"

    val volumeId = await(client.createEbsVolume(credentials, "eu-west-1",
      CreateEbsVolumeRequest(Capacity(100, CapacityUnits.GB), "eu-west-1a", VolumeType.st1, encrypted = true, Some("key-1"))))

    val request = lastRequest
    assertEquals("POST", request.method)
    assertEquals("/aws/ec2/volumes", request.rawPath)
    assertEquals("eu-west-1", request.header("aws_region"))
    assertTrue(request.header("Content-Type").startsWith("application/json"))
    // The body is parsed generically so the test checks the JSON field names themselves, not just
    // that some body was sent.
    val body = com.soltevo.oncloud.simplicator.auto.JsonSupport.fromJson(request.body, classOf[Map[String, Any]])
    assertEquals("st1", body("volumeType"))
    assertEquals("eu-west-1a", body("availabilityZone"))
    assertEquals("vol-9", volumeId)
  }

  @Test
  def instanceMetadataReadGoesWithoutCredentials(): Unit = {
    // A JSON null, which the client must turn into None.
    reply = "null"

    val identity = await(client.describeIdentityData())

    val request = lastRequest
    assertEquals("/aws/metadata/identity-data", request.rawPath)
    // header gives null for an absent header, and Option turns that into None.
    assertEquals(None, Option(request.header("aws_access_key")))
    assertEquals(None, identity)
  }
}

object AwsProtocolRequestTest {

  // the simplicator clients read their timeout from the configuration
  if (System.getProperty("occm.timeouts.default-timeout") == null) {
    System.setProperty("occm.timeouts.default-timeout", "20s")
    com.typesafe.config.ConfigFactory.invalidateCaches()
  }

  case class Received(method: String, rawPath: String, rawQuery: Option[String], headers: Map[String, String], body: String) {
    /**
     * Lower-cases the requested name to match the stored keys, so lookups ignore case; a missing
     * header yields null, not an exception.
     */
    def header(name: String): String = headers.getOrElse(name.toLowerCase, null)
  }

  /**
   * Filled by the server's handler thread and drained by the test thread, hence a concurrent
   * queue.
   */
  private val received = new ConcurrentLinkedQueue[Received]()
  /**
   * Volatile so the handler thread sees the reply the test thread set just before its call.
   */
  @volatile var reply: String = ""

  /**
   * Port 0 lets the system pick a free loopback port; backlog 0 takes the system default.
   */
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  server.createContext("/", new HttpHandler {
    override def handle(exchange: HttpExchange): Unit = {
      // Keys are lower-cased to pair with Received.header; a repeated header keeps only its first
      // value.
      val headers = exchange.getRequestHeaders.asScala.map { case (k, v) => k.toLowerCase -> v.asScala.head }.toMap
      val body = Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString
      // Path and query are kept raw, undecoded, so a test can check percent-encoding such as %2F
      // in a stack id.
      received.add(Received(exchange.getRequestMethod, exchange.getRequestURI.getRawPath,
        Option(exchange.getRequestURI.getRawQuery), headers, body))
      val bytes = reply.getBytes("UTF-8")
      exchange.getResponseHeaders.add("Content-Type", "application/json")
      // The content length is the byte count, not the character count, so a non-ASCII reply is
      // framed correctly.
      exchange.sendResponseHeaders(200, bytes.length)
      exchange.getResponseBody.write(bytes)
      // Closing the exchange ends the response; every path gets status 200 with the same reply.
      exchange.close()
    }
  })
  server.start()

  implicit val actorSystem: ActorSystem = ActorSystem("aws-protocol-test")

  /**
   * The client has caching and audit turned off and uses the same context for every call.
   */
  val client: AwsProtocol = ClientFactory.client[AwsProtocol](
    Uri(s"http://127.0.0.1:${server.getAddress.getPort}"), actorSystem, actorSystem.dispatcher, NoAuditService,
    cacheEnabled = false, ProxySettings(), OccmContext("test", "test", "request-1", auditEnabled = false))

  def await[T](f: Future[T]): T = Await.result(f, 20.seconds)

  /**
   * Drains the queue and fails unless exactly one request arrived since the last drain, so a call
   * that sent none, or more than one, shows up as an assertion error.
   */
  def lastRequest: Received = {
    val all = received.asScala.toList
    received.clear()
    assertEquals(1, all.size)
    all.head
  }
}
