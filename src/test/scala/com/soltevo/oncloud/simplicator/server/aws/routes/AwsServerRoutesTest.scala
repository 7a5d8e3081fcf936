package com.soltevo.oncloud.simplicator.server.aws.routes

import akka.actor.{ActorSystem, Props}
import akka.io.IO
import akka.pattern.ask
import akka.util.Timeout
import com.amazonaws.auth.{AWSStaticCredentialsProvider, BasicAWSCredentials}
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.s3.AmazonS3ClientBuilder
import com.soltevo.oncloud.common.storage.{Capacity, CapacityUnits}
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.server.TestOccm
import com.soltevo.oncloud.simplicator.audit.NoAuditService
import com.soltevo.oncloud.simplicator.auto.ClientFactory
import com.soltevo.oncloud.simplicator.client.aws.Messages._
import com.soltevo.oncloud.simplicator.client.aws.{AwsProtocol, Filter}
import com.soltevo.oncloud.simplicator.client.common.{SimplicatorAuthenticationException, SimplicatorBadRequestException}
import com.soltevo.oncloud.simplicator.common.ProxySettings
import com.soltevo.oncloud.simplicator.server.aws.routes.AwsServerRoutesTest._
import stubs.aws.{AwsStandIn, AwsStandInSettings}
import org.junit.Assert._
import org.junit.{Assume, Test}
import spray.can.Http
import spray.http.Uri
import spray.routing.{ExceptionHandler, HttpServiceActor, RejectionHandler, RoutingSettings}
import spray.util.LoggingContext

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.io.Source
import scala.util.Try

/**
 * The AWS calls of the program, made through its own client, reach the AWS routes and are answered
 * from what earlier calls created in the AWS stand-in.
 */
class AwsServerRoutesTest {

  /**
   * Every call in the tests goes to this region, the same one createStack hard-codes.
   */
  private val region = "us-east-1"

  @Test
  def createdStackExposesItsInstanceAndOutputs(): Unit = {
    val credentials = AwsCredentials("AKIASTACK", "secret-stack")
    // createStack returns the stack id, which is read back here; get fails the test if no stack is
    // found.
    val stack = await(client.describeCloudFormationStack(credentials, region, createStack(credentials, "vsa-one"))).get

    assertEquals(StackStatus.CREATE_COMPLETE, stack.status)
    val instances = await(client.describeInstancesWithFilter(credentials, region, Filter("tag:aws:cloudformation:stack-id", stack.id)))
    // instanceId.toSeq has one element, so exactly one instance, the stack's own, must carry the
    // tag.
    assertEquals(stack.instanceId.toSeq, instances.map(_.instanceId))
    val instance = instances.head
    assertEquals(InstanceState.running, instance.state)
    assertEquals(Some("vsa-one"), instance.name)
    // The stack's NodeMgmtIp output must equal the instance's private address.
    assertEquals(stack.outputs("NodeMgmtIp"), instance.privateIpAddress)
    assertEquals(Some(Seq("/dev/sda1", "/dev/xvdb")), instance.devices)
    val interfaces = await(client.describeNetworkInterfacesWithFilter(credentials, region, Filter("attachment.instance-id", instance.instanceId)))
    // Picks the data interface by its Network=ClusterMgmtAndData tag; get fails if no interface
    // carries it.
    val data = interfaces.find(_.tags.get("Network").contains("ClusterMgmtAndData")).get
    assertEquals(Some(1), data.deviceNumber)
    // The data interface holds four secondary addresses, and the first of them is the cluster
    // management address the stack reports.
    assertEquals(4, data.privateIpAddresses.count(!_.isPrimary))
    assertEquals(stack.clusterMgmtIpAddress, data.privateIpAddresses.find(!_.isPrimary).map(_.privateIpAddress))
  }

  @Test
  def failedResourceFailsTheStackWithItsReason(): Unit = {
    val credentials = AwsCredentials("AKIAFAIL", "secret-fail")
    // The test expects this InstanceType override to make the Instance resource fail.
    val stackId = createStack(credentials, "vsa-bad", Map("InstanceType" -> "m4.huge"))

    assertEquals(Some(StackStatus.CREATE_FAILED), await(client.describeCloudFormationStack(credentials, region, stackId)).map(_.status))
    // Events are read by stack name, not id; only CREATE_FAILED events are kept, and one of them
    // must be the Instance's and name the bad type.
    val failures = await(client.describeCloudFormationStackEvents(credentials, region, "vsa-bad")).filter(_.resourceStatus == ResourceStatus.CREATE_FAILED)
    assertTrue(failures.exists(e => e.logicalResourceId == "Instance" && e.resourceStatusReason.contains("m4.huge")))
  }

  @Test
  def protectedInstanceKeepsItsStackUntilProtectionIsLifted(): Unit = {
    val credentials = AwsCredentials("AKIADELETE", "secret-delete")
    val stackId = createStack(credentials, "vsa-delete")
    val instanceId = await(client.describeCloudFormationStack(credentials, region, stackId)).get.instanceId.get
    // With API termination disabled, deleting the stack must stop at DELETE_FAILED instead of
    // removing the instance.
    await(client.modifyInstanceTerminationPolicy(credentials, region, InstanceTerminationPolicy(instanceId, disableApiTermination = true)))

    await(client.deleteCloudFormationStack(credentials, region, stackId))
    assertEquals(Some(StackStatus.DELETE_FAILED), await(client.describeCloudFormationStack(credentials, region, stackId)).map(_.status))

    await(client.modifyInstanceTerminationPolicy(credentials, region, InstanceTerminationPolicy(instanceId, disableApiTermination = false)))
    await(client.deleteCloudFormationStack(credentials, region, stackId))
    assertEquals(Some(StackStatus.DELETE_COMPLETE), await(client.describeCloudFormationStack(credentials, region, stackId)).map(_.status))
    // By id the deleted stack still reads as DELETE_COMPLETE, but by name it is no longer found.
    assertEquals(None, await(client.describeCloudFormationStack(credentials, region, "vsa-delete")))
    assertEquals(Seq(InstanceState.terminated),
      await(client.describeInstancesWithFilter(credentials, region, Filter("instance-id", instanceId))).map(_.state))
  }

  @Test
  def volumeIsCreatedAttachedAndDescribedByItsInstance(): Unit = {
    val credentials = AwsCredentials("AKIAVOLUME", "secret-volume")
    val instance = await(client.describeCloudFormationStack(credentials, region, createStack(credentials, "vsa-volume"))).get.instanceId.get
    // The volume is made in the instance's own availability zone, since an EBS volume attaches
    // only within its zone.
    val zone = await(client.describeInstancesWithFilter(credentials, region, Filter("instance-id", instance))).head.availabilityZone
    // No KMS key is given, yet the encrypted volume must come back with one, as checked below.
    val volumeId = await(client.createEbsVolume(credentials, region, CreateEbsVolumeRequest(Capacity(500, CapacityUnits.GB), zone, VolumeType.st1, encrypted = true)))

    await(client.attachEbsVolume(credentials, region, AttachEbsVolumeRequest(volumeId, instance, "/dev/xvdf")))

    val volume = await(client.describeEbsVolumesWithFilter(credentials, region, Filter("attachment.instance-id", instance))).find(_.volumeId == volumeId).get
    assertEquals(VolumeState.`in-use`, volume.state)
    assertEquals(Some(VolumeAttachment(instance, "/dev/xvdf")), volume.attachment)
    assertEquals(Capacity(500, CapacityUnits.GB), volume.size)
    assertTrue(volume.kmsKeyId.isDefined)
    // Attaching the in-use volume again, at another device, must fail as a bad request.
    val again = Try(await(client.attachEbsVolume(credentials, region, AttachEbsVolumeRequest(volumeId, instance, "/dev/xvdg"))))
    assertTrue(again.failed.get.isInstanceOf[SimplicatorBadRequestException])
  }

  @Test
  def emptyKeysAndSessionKeysWithoutTheirTokenAreRefused(): Unit = {
    // Empty access and secret keys must fail as an authentication error.
    val refused = Try(await(client.describeVpcs(AwsCredentials("", ""), region)))
    assertTrue(refused.failed.get.isInstanceOf[SimplicatorAuthenticationException])

    // A Cognito identity for an account and identity pool yields temporary credentials that carry
    // that identity and resolve to the same account.
    val identity = await(client.newCognitoIdentity(CognitoIdentityRequest("210987654321", "us-east-1:0a1b2c3d-0000-1111-2222-333344445555"))).cognitoIdentity
    val temporary = await(client.createTemporaryCredentials(CognitoCredentialsRequest(identity, "arn:aws:iam::210987654321:role/occm-cognito")))
    assertEquals(Some(identity), temporary.cognitoIdentity)
    assertEquals("210987654321", await(client.describeAccountId(temporary)))
    // Dropping only the session token from otherwise valid temporary keys must also be refused.
    val withoutToken = Try(await(client.describeAccountId(temporary.copy(sessionId = None))))
    assertTrue(withoutToken.failed.get.isInstanceOf[SimplicatorAuthenticationException])
  }

  @Test
  def s3BucketsAndObjectsAreListedDownloadedAndDeletedThroughTheS3Server(): Unit = {
    // The test is skipped, not failed, when s3Endpoint is None.
    Assume.assumeTrue("s3rver is not installed", s3Endpoint.isDefined)
    // The bucket and object are seeded directly with the AWS SDK, bypassing the routes; path-style
    // access and unchunked uploads address a local server at a plain host and port.
    val s3 = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true).disableChunkedEncoding()
      .withEndpointConfiguration(new EndpointConfiguration(s3Endpoint.get, "us-east-1"))
      .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("S3RVER", "S3RVER"))).build()
    s3.createBucket("occm-config")
    s3.putObject("occm-config", "manifests/cot.manifest.9.5.json", """{"version":"9.5"}""")
    val credentials = AwsCredentials("AKIAS3", "secret-s3")

    // The routes, called with other credentials, must see the bucket the SDK made, since both
    // reach the same S3 server.
    assertTrue(await(client.describeS3Buckets(credentials)).exists(_.name == "occm-config"))
    val listed = await(client.describeS3ObjectsWithPrefix(credentials, S3BucketWithPrefix("occm-config", "manifests/")))
    assertEquals(Seq("manifests/cot.manifest.9.5.json"), listed.map(_.key))
    // Downloads to a local file whose content must match the seeded object.
    val file = await(client.downloadS3Object(credentials, S3Object("occm-config", "manifests/cot.manifest.9.5.json")))
    assertEquals("""{"version":"9.5"}""", Source.fromFile(file).mkString)
    await(client.deleteS3Object(credentials, S3Object("occm-config", "manifests/cot.manifest.9.5.json")))
    // After the delete, the prefix lists nothing.
    assertEquals(Nil, await(client.describeS3ObjectsWithPrefix(credentials, S3BucketWithPrefix("occm-config", "manifests/"))))
  }
}

object AwsServerRoutesTest {

  // The client's default timeout is set only if absent; invalidating the caches makes the next
  // configuration load pick it up.
  if (System.getProperty("occm.timeouts.default-timeout") == null) {
    System.setProperty("occm.timeouts.default-timeout", "20s")
    com.typesafe.config.ConfigFactory.invalidateCaches()
  }

  /**
   * Built on first use of the object, together with the listener and client below; nothing in this
   * object terminates it.
   */
  implicit val actorSystem: ActorSystem = ActorSystem("aws-routes-test")

  /** An S3 server (s3rver) for the S3 calls, when it is installed. */
  def s3Endpoint: Option[String] = TestOccm.s3Endpoint

  private val standIn = new AwsStandIn(AwsStandInSettings(s3Endpoint = s3Endpoint))

  private val routes = new AwsServerRoutes with CognitoRoutes {
    override implicit def ec: ExecutionContext = actorSystem.dispatcher

    override def awsService(proxy: ProxySettings): AwsProtocol = standIn
  }

  private val port = TestOccm.freePort()
  private val bound = {
    import spray.routing.Directives._
    // Mirrors the /aws prefix: /aws/cognito goes to the Cognito routes, and anything else under
    // /aws falls through ~ to the AWS routes.
    pathPrefix("aws")(pathPrefix("cognito")(routes.cognitoRoutes) ~ routes.awsRoutes)
  }
  // The bind is awaited so the listener is up before the client below makes any request.
  Await.result(IO(Http).ask(Http.Bind(actorSystem.actorOf(Props(new RouteActor(bound))), "127.0.0.1", port))(Timeout(10.seconds)), 10.seconds)

  val client: AwsProtocol = ClientFactory.client[AwsProtocol](Uri(s"http://127.0.0.1:$port"), actorSystem, actorSystem.dispatcher,
    NoAuditService, cacheEnabled = false, ProxySettings(), OccmContext("test", "test", "request-1", auditEnabled = false))

  /**
   * Loaded once from the test resources and sent as the template of every stack created.
   */
  private val template = Source.fromInputStream(getClass.getResourceAsStream("/aws/single-node-stack.json")).mkString

  /**
   * A 20-second wait, the same as the client timeout set above.
   */
  def await[T](f: Future[T]): T = Await.result(f, 20.seconds)

  /** Creates a single-node stack in the default VPC's first subnet and returns its id. */
  def createStack(credentials: AwsCredentials, name: String, overrides: Map[String, String] = Map.empty): String = {
    val subnet = await(client.describeSubnets(credentials, "us-east-1")).head
    val keyPair = await(client.describeKeyPairs(credentials, "us-east-1")).head.name
    // ++ puts the overrides last, so a key in both takes the override's value, while a new key
    // such as InstanceType is simply added.
    val parameters = Map("AMI" -> "ami-0a1b2c3d4e5f60718", "InstanceName" -> name, "VpcId" -> subnet.vpcId,
      "SubnetId" -> subnet.subnetId, "KeyPair" -> keyPair) ++ overrides
    // Rollback is disabled so a failed resource leaves the stack in CREATE_FAILED; the returned
    // string is the new stack's id.
    await(client.createCloudFormationStack(credentials, "us-east-1",
      CreateStackRequest(name, template, parameters, Some(15.minutes), disableRollback = true)))
  }
}

/** Serves the route on a spray-can connection. */
class RouteActor(route: spray.routing.Route) extends HttpServiceActor {
  /**
   * Routing settings and the log come from this actor's context, as runRoute needs both.
   */
  private val settings = RoutingSettings.default(context)
  private val log = LoggingContext.fromActorContext(context)

  /**
   * Every implicit of runRoute is passed explicitly: the default exception and rejection handlers
   * answer failed or unmatched requests with HTTP error responses.
   */
  def receive: Receive = runRoute(route)(ExceptionHandler.default(settings, log), RejectionHandler.Default, context, settings, log)
}
