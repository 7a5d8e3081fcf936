package com.soltevo.oncloud.config.server

import java.io.File
import java.net.{HttpURLConnection, URL}
import java.util.zip.GZIPInputStream

import akka.actor.ActorSystem
import com.amazonaws.auth.{AWSStaticCredentialsProvider, BasicAWSCredentials}
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.s3.AmazonS3ClientBuilder
import com.soltevo.oncloud.cognito.CognitoActorServer
import com.soltevo.oncloud.common.configuration.{ConfigActor, ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.dao.PersistenceTest
import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.common.utils.{OccmContext, PortConstants}
import com.soltevo.oncloud.simplicator.server.SimplicatorJettyService
import com.soltevo.oncloud.simplicator.server.aws.routes.AwsServerRoutesTest
import com.typesafe.config.ConfigFactory
import org.apache.commons.io.{FileUtils, IOUtils}
import org.junit.Assert._
import org.junit.{After, Assume, Before, Test}
import spray.json._

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/**
 * The config service as the program runs it, on the metadata set that ships for a run
 * (stubs/data/s3, in the bucket occm.aws.bucket): it gets AWS keys from the cognito service
 * (through the simplicator's AWS service), reads the manifests from S3, and answers the regions,
 * the permutations a filter selects (with the region's image) and the template of a permutation's
 * version.
 */
class ConfigServiceMetadataTest {

  private implicit val context: OccmContext = OccmContext("test", "test", "config-test", auditEnabled = false)
  private var oncloud: ActorSystem = _
  private var simplicator: SimplicatorJettyService = _
  private val cognitoSettings = Seq(ConfigPaths.COGNITO_ACCOUNT_ID -> "123456789012",
    ConfigPaths.COGNITO_POOL_ID -> "us-east-1:0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0", ConfigPaths.COGNITO_ROLE_ARN -> "arn:aws:iam::123456789012:role/occm")

  private def await[T](f: Future[T]): T = Await.result(f, 30.seconds)

  @Before
  def start(): Unit = {
    val s3Endpoint = AwsServerRoutesTest.s3Endpoint
    Assume.assumeTrue("s3rver is not installed", s3Endpoint.isDefined)
    val s3 = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true).disableChunkedEncoding()
      .withEndpointConfiguration(new EndpointConfiguration(s3Endpoint.get, "us-east-1"))
      .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("S3RVER", "S3RVER"))).build()
    val data = new File("stubs/data/s3")
    for (bucket <- data.listFiles) {
      s3.createBucket(bucket.getName)
      for (file <- FileUtils.listFiles(bucket, null, true).asScala)
        s3.putObject(bucket.getName, bucket.toPath.relativize(file.toPath).toString, file)
    }
    System.setProperty("aws.standin.s3.endpoint", s3Endpoint.get)

    PersistenceTest.migrateEmptyDatabase()
    oncloud = ActorSystem("oncloud", ConfigFactory.parseString(
      s"akka.remote.netty.tcp.port = ${PortConstants.serverActorSystemPort}").withFallback(ConfigFactory.load()))
    oncloud.actorOf(ConfigActor.props(), ConfigActor.ACTOR_NAME)
    val configDao = new ConfigDao()(oncloud)
    await(configDao.updateSettingsCache)
    cognitoSettings.foreach { case (key, value) => await(configDao.setValue(key, EncryptedStringType.encrypt(value))) }
    simplicator = new SimplicatorJettyService
    simplicator.boot()
    await(CognitoActorServer.start())
    await(ConfigActorServer.start(false))
  }

  @After
  def stop(): Unit = if (oncloud != null) {
    ConfigActorServer.stop()
    CognitoActorServer.stop()
    simplicator.shutdown()
    System.clearProperty("aws.standin.s3.endpoint")
    cognitoSettings.foreach { case (key, _) => await(new ConfigDao()(oncloud).deleteKey(key)) }
    Await.ready(oncloud.terminate(), 10.seconds)
  }

  private def get(path: String): JsValue = {
    val connection = new URL(s"http://127.0.0.1:${PortConstants.configServicePort}/$path").openConnection().asInstanceOf[HttpURLConnection]
    val status = connection.getResponseCode
    val stream = if (status >= 400) connection.getErrorStream else connection.getInputStream
    val body = IOUtils.toString(if (connection.getContentEncoding == "gzip") new GZIPInputStream(stream) else stream, "UTF-8")
    assertEquals(body, 200, status)
    body.parseJson
  }

  @Test
  def regionsPermutationsAndTemplatesComeFromTheShippedMetadata(): Unit = {
    val regions = get("aws/regions?govcloud=false&ic=false").asInstanceOf[JsArray].elements.map(_.asJsObject.fields("code"))
    assertTrue(regions.toString, regions.contains(JsString("us-east-1")) && !regions.contains(JsString("us-gov-west-1")))

    val permutations = get("aws/permutations?all=false&REGION=eu-west-1&LICENSE=standard-paygo").asInstanceOf[JsArray].elements.map(_.asJsObject)
    assertTrue(permutations.nonEmpty)
    val config = permutations.head.fields("config").asJsObject
    assertEquals(JsString("eu-west-1"), config.fields("region").asJsObject.fields("code"))
    assertEquals(Set(JsString("standard-paygo")), permutations.map(_.fields("config").asJsObject.fields("license").asJsObject.fields("type")).toSet)
    assertTrue(permutations.head.fields("ami").toString, permutations.head.fields("ami").asInstanceOf[JsString].value.matches("ami-[0-9a-f]{8,17}"))

    val version = config.fields("ontapVersion").asInstanceOf[JsString].value
    val template = get(s"aws/template?ontap_version=$version&template_type=AwsOntapTemplateType").asInstanceOf[JsString].value.parseJson.asJsObject
    assertTrue(template.fields("Parameters").asJsObject.fields.contains("AMI"))
    assertTrue(get("ha/permutations?all=false&REGION=eu-west-1").asInstanceOf[JsArray].elements.nonEmpty)
    assertTrue(get("azure/permutations?all=false&REGION=westeurope").asInstanceOf[JsArray].elements.nonEmpty)
  }
}
