/*
 * Stand-in for the HA mediator: the software on the instance of an HA pair's mediator stack (tagged
 * Role = HAMediator), answering its HTTPS API on port 3000 at the mediator's addresses with a
 * self-signed certificate of its own (InstanceServices binds it there while the instance runs, so a
 * stopped mediator does not answer). Each mediator keeps its state: its version (first the one its
 * image carries, the MediatorVersion tag), its update state and its iSCSI targets; what it does goes
 * to its instance's log.
 *   PUT  /targets/{name}     makes the iSCSI target: {"code":200,"iqn":...}, an existing name an error
 *   GET  /status             {"code","message"}: 0 when the mediator reaches AWS (its security groups
 *                            let 443 out and its subnet routes out of the VPC), else 2
 *   GET  /                   its configuration (the backup): its instance and iSCSI targets (an
 *                            update does not change it, so the program's cached copy stays true)
 *   GET  /update/status      {"code":200,"system_state":{"version","description","state"}}
 *   POST /update             {"update_meta_url"}: reads the update metadata there (its version, and
 *                            its package's location as the program's UpdateMediatorMetadataParser
 *                            reads it) and tells whether it is newer (update_available) or not
 *                            (up_to_date)
 *   POST /update/upgrade     {"update_meta_url"}: downloads that package and installs its version
 *   GET  /system_info/tar    its logs and configuration as a gzipped tar
 * A call without basic credentials answers 401. An update address that cannot be read answers 502
 * with the state repository_error (install_failed for the package).
 */
package stubs.aws

import java.io.ByteArrayOutputStream
import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets.UTF_8
import javax.net.ssl.SSLContext

import com.soltevo.oncloud.simplicator.client.mediator.MediatorStatusCode
import com.soltevo.oncloud.simplicator.client.mediator.MediatorVersionStateType._
import com.soltevo.oncloud.workingenvironment.execution.vsa.ConnectivityProbesOperations.MANDATORY_OCCM_TO_MEDIATOR
import com.soltevo.oncloud.workingenvironment.execution.vsa.UpdateMediatorMetadataParser
import org.apache.commons.compress.archivers.tar.{TarArchiveEntry, TarArchiveOutputStream}
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.apache.commons.io.IOUtils
import spray.json._
import stubs.http.{HttpHost, Reply, Request}

import scala.collection.mutable
import scala.util.Try

class Mediator(world: AwsWorld) extends InstanceService {

  val name = "mediator"

  def runsOn(instance: Instance): Boolean = instance.tags.get("Role").contains("HAMediator")

  val ports: Seq[Int] = Seq(MANDATORY_OCCM_TO_MEDIATOR)

  private class State(instance: Instance) {
    var version: String = instance.tags.getOrElse("MediatorVersion", "")
    var state: Value = update_meta_url_not_set
    var description = "No update address was given"
    var updateUrl: Option[String] = None
    val targets = mutable.LinkedHashMap[String, String]()
    lazy val tls: SSLContext = HttpHost.selfSignedTls(instance.privateIp)
  }

  private val states = mutable.Map[String, State]()

  private def stateOf(instance: Instance): State = states.synchronized(states.getOrElseUpdate(instance.id, new State(instance)))

  override def tls(instance: Instance): Option[SSLContext] = Some(stateOf(instance).tls)

  def handle(instance: Instance, port: Int, request: Request): Reply = {
    val mediator = stateOf(instance)
    def systemState(code: Int) = Reply.json(200, JsObject("code" -> JsNumber(code), "system_state" -> JsObject(
      "version" -> JsString(mediator.version), "description" -> JsString(mediator.description), "state" -> JsString(mediator.state.toString))))
    def updateUrl = request.jsonObject.flatMap(_.fields.get("update_meta_url")).collect { case JsString(url) => url }
    if (!request.header("Authorization").exists(_.startsWith("Basic "))) Reply.json(401, JsObject("code" -> JsNumber(401), "error" -> JsString("Unauthorized")))
    else (request.method, request.segments) match {
      case ("PUT", List("targets", target)) =>
        if (mediator.targets.contains(target)) Reply.json(200, JsObject("code" -> JsNumber(409), "error" -> JsString(s"Target $target exists")))
        else {
          val iqn = s"iqn.2012-06.com.soltevo.mediator:${instance.id}.$target"
          mediator.targets(target) = iqn
          instance.log(s"iSCSI target $target created: $iqn")
          Reply.json(200, JsObject("code" -> JsNumber(200), "iqn" -> JsString(iqn)))
        }
      case ("GET", List("status")) =>
        val (code, message) = status(instance)
        Reply.json(200, JsObject("code" -> JsNumber(code), "message" -> JsString(message)))
      case ("GET", Nil) => Reply.json(200, configuration(instance, mediator))
      case ("GET", List("update", "status")) => systemState(200)
      case ("POST", List("update")) => updateUrl.fold(Reply.text(400, "update_meta_url is required")) { url =>
        mediator.updateUrl = Some(url)
        systemState(available(url) match {
          case Left(reason) =>
            mediator.state = repository_error
            mediator.description = reason
            502
          case Right((version, _)) =>
            mediator.state = if (version == mediator.version) up_to_date else update_available
            mediator.description = s"Version $version is offered at $url"
            200
        })
      }
      case ("POST", List("update", "upgrade")) => updateUrl.orElse(mediator.updateUrl).fold(Reply.text(400, "update_meta_url is required")) { url =>
        systemState(available(url).right.flatMap { case (version, packageUrl) => fetch(packageUrl).right.map(_ => version) } match {
          case Left(reason) =>
            mediator.state = install_failed
            mediator.description = reason
            502
          case Right(version) =>
            instance.log(s"Updated from ${mediator.version} to $version")
            mediator.version = version
            mediator.state = up_to_date
            mediator.description = s"Version $version installed from $url"
            200
        })
      }
      case ("GET", List("system_info", "tar")) => Reply(200, tar(Seq(
        "mediator.log" -> instance.consoleLog.mkString("\n"),
        "configuration.json" -> configuration(instance, mediator).prettyPrint)), "application/octet-stream")
      case _ => Reply.text(404, s"No such resource: ${request.method} ${request.path}")
    }
  }

  /** Whether the mediator reaches AWS, as it must to move the pair's addresses on a takeover. */
  private def status(instance: Instance): (Int, String) = world.instances.find(_._2 eq instance).map(_._1) match {
    case Some(state) if state.admits(instance.groups, ingress = false, 443, Seq("0.0.0.0"), Nil) && state.routesOut(instance.subnet) =>
      (MediatorStatusCode.SYSTEM_UP, "System is up")
    case _ => (MediatorStatusCode.NO_AWS_CONNECTION, s"AWS cannot be reached from ${instance.subnet.id}")
  }

  private def configuration(instance: Instance, mediator: State) = JsObject(
    "instance_id" -> JsString(instance.id),
    "targets" -> JsArray(mediator.targets.map { case (target, iqn) => JsObject("name" -> JsString(target), "iqn" -> JsString(iqn)) }.toVector))

  /** The version the update metadata at the address offers and the address of its package. */
  private def available(url: String): Either[String, (String, String)] = fetch(url).right.flatMap { body =>
    Try(body.parseJson.asJsObject.fields("version") match {
      case JsString(version) => version -> new URL(new URL(url), UpdateMediatorMetadataParser.packageFileNameByMetadataFile(body, url)).toString
    }).toOption.toRight(s"$url holds no mediator package")
  }

  private def fetch(url: String): Either[String, String] = scala.util.control.Exception.allCatch.either {
    val connection = new URL(url).openConnection().asInstanceOf[HttpURLConnection]
    connection.setConnectTimeout(5000)
    connection.setReadTimeout(10000)
    try {
      if (connection.getResponseCode != 200) throw new IllegalStateException(s"$url answered ${connection.getResponseCode}")
      IOUtils.toString(connection.getInputStream, UTF_8)
    } finally connection.disconnect()
  }.left.map(e => s"Cannot read $url: ${e.getMessage}")

  private def tar(files: Seq[(String, String)]): Array[Byte] = {
    val bytes = new ByteArrayOutputStream()
    val out = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))
    files.foreach { case (file, text) =>
      val data = text.getBytes(UTF_8)
      val entry = new TarArchiveEntry(file)
      entry.setSize(data.length)
      out.putArchiveEntry(entry)
      out.write(data)
      out.closeArchiveEntry()
    }
    out.close()
    bytes.toByteArray
  }
}
