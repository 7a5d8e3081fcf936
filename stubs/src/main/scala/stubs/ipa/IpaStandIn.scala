/*
 * Stand-in for the support-registration service (IPA) that the simplicator's IPA client
 * (ConcreteIpaService over ipaHttpClient, read back by IpaResponseParser) posts to at the IPA and
 * IPA v5 service URLs: <url>/prodregister, /prodderegister and /prodstatus (service account in the
 * JSON body), /prodstatus/v4 and /authenticate/v4 (NSS account by HTTP basic auth). It keeps the
 * registrations per serial number in memory and answers every call from them; the service and NSS
 * accounts come from the run (IpaAccounts), none is built in. Answers are HTTP 200 with a status
 * code the parser reads: S001 registered, S002 registration accepted, S003 deregistered now, S004
 * deregistered, E006 not registered; errors carry an E code (E017 for an account it does not know,
 * which the parser turns into an authentication failure on the v5 calls).
 */
package stubs.ipa

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64

import com.typesafe.config.ConfigFactory
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import spray.json._
import stubs.http.{HttpHost, Reply, Request}

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.Try

case class IpaAccount(user: String, password: String)

/**
 * service: the accounts the program registers with (its ipa.serviceUser / ipa-service-password);
 * nss: the support-site (NSS) accounts of the users.
 */
case class IpaAccounts(service: Seq[IpaAccount], nss: Seq[IpaAccount])

object IpaAccounts {
  /**
   * HOCON: service-accounts = [{user = "...", password = "..."}], nss-accounts = [ ...same... ]
   */
  def load(file: File): IpaAccounts = {
    val config = ConfigFactory.parseFile(file).resolve()
    def accounts(key: String) =
      if (config.hasPath(key)) config.getConfigList(key).asScala.map(c => IpaAccount(c.getString("user"), c.getString("password")))
      else Nil
    IpaAccounts(accounts("service-accounts"), accounts("nss-accounts"))
  }
}

/**
 * contractDays: length of the support contract a registration starts on its start date.
 */
class IpaStandIn(accounts: IpaAccounts, contractDays: Int = 365, port: Int = 0) {

  private class Registration(val serial: String, val nssUser: String, val awsAccountId: String, val instanceId: String,
                             val start: LocalDate, var registered: Boolean) {
    def contractEnd: LocalDate = start.plusDays(contractDays)
  }

  private val registrations = mutable.Map[String, Registration]()
  private val compactDate = DateTimeFormat.forPattern("yyyyMMdd")
  private val dashedDate = DateTimeFormat.forPattern("yyyy-MM-dd")

  def url: String = host.url

  def stop(): Unit = host.stop()

  private case class Failed(code: String, message: String) extends RuntimeException(message)

  private def handle(request: Request): Reply = {
    if (request.method != "POST") Reply.text(405, "Only POST is served")
    else request.segments.takeRight(2) match {
      case _ :+ "prodregister" => answer("regResp")(register(request))
      case _ :+ "prodderegister" => answer("deResp")(deregister(request))
      case _ :+ "prodstatus" => answer("statusResp")(status(request))
      case Seq("prodstatus", "v4") => answer("statusResp")(statusV5(request))
      case Seq("authenticate", "v4") => answer("statusResp")(authenticateV5(request))
      case _ => Reply.text(404, s"No IPA method at ${request.path}")
    }
  }

  private def answer(envelope: String)(fields: => Map[String, JsValue]): Reply = {
    val body = try fields catch {
      case Failed(code, message) => Map("statusCode" -> JsString(code), "message" -> JsString(message))
    }
    Reply.json(200, JsObject(envelope -> JsObject(body)))
  }

  private def result(code: String, message: String, more: (String, JsValue)*): Map[String, JsValue] =
    Map("statusCode" -> JsString(code), "message" -> JsString(message)) ++ more

  private def body(request: Request): JsObject = request.jsonObject.getOrElse(throw Failed("E002", "The request is no JSON object"))

  private def field(json: JsObject, name: String): String = json.fields.get(name) match {
    case Some(JsString(value)) if value.trim.nonEmpty => value.trim
    case _ => throw Failed("E002", s"Missing field $name")
  }

  private def serviceAccount(json: JsObject): Unit = {
    val account = IpaAccount(field(json, "serviceUserID"), field(json, "servicePwd"))
    if (!accounts.service.contains(account)) throw Failed("E017", s"Invalid service credentials for ${account.user}")
  }

  /** The NSS account of the request's basic auth, when it is one of the run's. */
  private def nssAccount(request: Request): IpaAccount = {
    val credentials = request.header("Authorization").filter(_.startsWith("Basic "))
      .flatMap(h => Try(new String(Base64.getDecoder.decode(h.drop(6).trim), UTF_8)).toOption)
      .map(_.span(_ != ':')).map { case (user, password) => IpaAccount(user, password.drop(1)) }
    credentials.filter(accounts.nss.contains).getOrElse(
      throw Failed("E017", s"Invalid NSS credentials${credentials.map(c => s" for ${c.user}").getOrElse("")}"))
  }

  private def register(request: Request): Map[String, JsValue] = {
    val json = body(request)
    serviceAccount(json)
    val serial = field(json, "vsaSerialNumber")
    val nssUser = field(json, "nssUserID")
    val start = Try(compactDate.parseLocalDate(field(json, "vsaStartDate")))
      .getOrElse(throw Failed("E003", s"Invalid start date ${field(json, "vsaStartDate")} (expected yyyyMMdd)"))
    if (!accounts.nss.exists(_.user == nssUser)) throw Failed("E010", s"Unknown NSS user $nssUser")
    registrations.synchronized {
      if (registrations.get(serial).exists(_.registered)) throw Failed("E004", s"Serial number $serial is already registered")
      registrations(serial) = new Registration(serial, nssUser, field(json, "awsAccountID"), field(json, "awsVSAEC2InstanceID"), start, registered = true)
    }
    result("S002", s"Registration of serial number $serial accepted")
  }

  private def deregister(request: Request): Map[String, JsValue] = {
    val json = body(request)
    serviceAccount(json)
    val serial = field(json, "vsaSerialNumber")
    val account = field(json, "cpAccountID")
    registrations.synchronized {
      val registration = registrations.get(serial).filter(_.registered).getOrElse(throw Failed("E006", s"Serial number $serial is not registered"))
      if (registration.awsAccountId != account) throw Failed("E005", s"Serial number $serial is not registered to account $account")
      registration.registered = false
    }
    result("S003", s"Serial number $serial deregistered")
  }

  private def status(request: Request): Map[String, JsValue] = {
    val json = body(request)
    serviceAccount(json)
    statusOf(field(json, "vsaSerialNumber"), compactDate.print)
  }

  private def statusOf(serial: String, date: LocalDate => String): Map[String, JsValue] = registrations.synchronized {
    registrations.get(serial) match {
      case Some(r) if r.registered => result("S001", s"Serial number $serial is registered", "serialNumber" -> JsString(serial),
        "contractEnd" -> JsString(date(r.contractEnd)))
      case Some(r) => result("S004", s"Serial number $serial is deregistered", "serialNumber" -> JsString(serial),
        "contractEnd" -> JsString(date(r.contractEnd)))
      case None => result("E006", s"Serial number $serial is not registered", "serialNumber" -> JsString(serial))
    }
  }

  /** The license request of a v5 call: {"licenseRequest": {"version", "serialNumber", "op", "package"}}. */
  private def licenseRequest(request: Request): JsObject = body(request).fields.get("licenseRequest") match {
    case Some(o: JsObject) if o.fields.get("op").contains(JsString("get")) => o
    case _ => throw Failed("E002", "Missing licenseRequest with op get")
  }

  private def statusV5(request: Request): Map[String, JsValue] = {
    val account = nssAccount(request)
    val serial = field(licenseRequest(request), "serialNumber")
    registrations.synchronized {
      registrations.get(serial) match {
        case Some(r) if r.nssUser != account.user =>
          throw Failed("E011", s"Serial number $serial is registered to another NSS account")
        case _ => statusOf(serial, dashedDate.print)
      }
    }
  }

  private def authenticateV5(request: Request): Map[String, JsValue] = {
    licenseRequest(request)
    val account = nssAccount(request)
    result("S001", s"NSS account ${account.user} authenticated")
  }

  private val host = new HttpHost("ipa", port)(handle)
}
