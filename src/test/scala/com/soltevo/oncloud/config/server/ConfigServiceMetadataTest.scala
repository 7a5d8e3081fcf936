package com.soltevo.oncloud.config.server

import java.net.{HttpURLConnection, URL}
import java.util.zip.GZIPInputStream

import com.soltevo.oncloud.common.utils.PortConstants
import com.soltevo.oncloud.server.TestOccm
import org.apache.commons.io.IOUtils
import org.junit.Assert._
import org.junit.{Assume, Before, Test}
import spray.json._

/**
 * The config service as the program runs it, on the metadata set that ships for a run
 * (stubs/data/s3, in the bucket occm.aws.bucket): it gets AWS keys from the cognito service
 * (through the simplicator's AWS service), reads the manifests from S3, and answers the regions,
 * the permutations a filter selects (with the region's image) and the template of a permutation's
 * version.
 */
class ConfigServiceMetadataTest {

  @Before
  def start(): Unit = {
    Assume.assumeTrue("s3rver is not installed", TestOccm.s3Endpoint.isDefined)
    TestOccm.start()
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
