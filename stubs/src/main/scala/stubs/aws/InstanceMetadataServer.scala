/*
 * Stand-in for the EC2 instance metadata service of the program's host (part of AwsStandIn): the
 * paths the program and the AWS SDK read (the meta-data root that AWSutils probes, iam/info for the
 * instance profile, the instance id, type, image, address and zone, and the identity document),
 * answered from the stand-in's host instance on a local port.
 */
package stubs.aws

import java.net.InetSocketAddress

import com.soltevo.oncloud.simplicator.client.aws.Messages.IdentityData
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import spray.json._

class InstanceMetadataServer(port: Int, host: (IdentityData, String)) {

  private val (identity, profileArn) = host

  private val paths: Map[String, String] = Map(
    "/latest/meta-data" -> Seq("ami-id", "iam/", "instance-id", "instance-type", "local-ipv4", "placement/").mkString("\n"),
    "/latest/meta-data/ami-id" -> identity.imageId,
    "/latest/meta-data/instance-id" -> identity.instanceId,
    "/latest/meta-data/instance-type" -> identity.instanceType,
    "/latest/meta-data/local-ipv4" -> identity.privateIp,
    "/latest/meta-data/placement/availability-zone" -> identity.availabilityZone,
    "/latest/meta-data/iam/info" -> JsObject("Code" -> JsString("Success"), "LastUpdated" -> JsString(java.time.Instant.now.toString),
      "InstanceProfileArn" -> JsString(profileArn), "InstanceProfileId" -> JsString("AIPA" + Ids.upper(17))).prettyPrint,
    "/latest/dynamic/instance-identity/document" -> JsObject("accountId" -> JsString(identity.accountId),
      "availabilityZone" -> JsString(identity.availabilityZone), "imageId" -> JsString(identity.imageId),
      "instanceId" -> JsString(identity.instanceId), "instanceType" -> JsString(identity.instanceType),
      "privateIp" -> JsString(identity.privateIp), "region" -> JsString(identity.region), "version" -> JsString("2017-09-30")).prettyPrint)

  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  server.createContext("/", new HttpHandler {
    override def handle(exchange: HttpExchange): Unit = {
      val body = paths.get(exchange.getRequestURI.getPath.stripSuffix("/"))
      val bytes = body.getOrElse("Not Found").getBytes("UTF-8")
      exchange.sendResponseHeaders(if (body.isDefined) 200 else 404, bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    }
  })
  server.start()

  def stop(): Unit = server.stop(0)
}
