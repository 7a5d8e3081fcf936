/*
 * Stand-in for the cloud-sync REST service that the cloud-sync side service's CloudSyncClient (021)
 * calls at occm.<env mode>.aws.cloudSyncUrl: local users (sign-up, login, info, licenses), their
 * API keys, data brokers and sync relationships, kept in memory and answered from that state.
 * Every call but sign-up and login needs an Authorization header holding a login token or an API
 * key's token (an optional "Bearer " prefix is accepted); a refused call answers the error body the
 * client decodes ({"code", "message"}), 401 for authentication and 400/404 otherwise.
 *
 * A data broker is a machine the user runs; it takes its identity from the file at the broker's
 * fileLink (its id and a broker token) and reports where it runs by POSTing its placement to
 * /api/data-brokers/<id>/placement with that token. Until then the broker's status is IN_PROGRESS
 * and the first sync of its relationships waits (IN_PROGRESS); afterwards both are COMPLETE.
 * Trial days and, per user e-mail, licenses and a marketplace subscription status come from
 * CloudSyncSettings.
 */
package stubs.cloudsync

import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

import com.typesafe.config.ConfigFactory
import spray.json._
import stubs.http.{HttpHost, Reply, Request}

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.Try

case class CloudSyncLicense(serialNumber: String, reservedRelationships: Int, expirationDate: Long)

case class CloudSyncSettings(trialDays: Int = 14,
                             licenses: Map[String, Seq[CloudSyncLicense]] = Map.empty,
                             subscriptions: Map[String, String] = Map.empty)

object CloudSyncSettings {
  /**
   * HOCON: trial-days = 14, licenses { "<e-mail>" = [{serial-number, reserved-relationships,
   * expiration-date (epoch millis)}] }, subscriptions { "<e-mail>" = "<subscription status>" }.
   */
  def load(file: File): CloudSyncSettings = {
    val config = ConfigFactory.parseFile(file).resolve()
    def emails(path: String) = if (config.hasPath(path)) config.getObject(path).keySet.asScala.toSeq else Nil
    CloudSyncSettings(
      trialDays = if (config.hasPath("trial-days")) config.getInt("trial-days") else CloudSyncSettings().trialDays,
      licenses = emails("licenses").map { email =>
        email -> config.getConfigList(s"""licenses."$email"""").asScala.map(l =>
          CloudSyncLicense(l.getString("serial-number"), l.getInt("reserved-relationships"), l.getLong("expiration-date")))
      }.toMap,
      subscriptions = emails("subscriptions").map(email => email -> config.getString(s"""subscriptions."$email"""")).toMap)
  }
}

class CloudSyncStandIn(settings: CloudSyncSettings = CloudSyncSettings(), port: Int = 0) {

  private class User(val name: String, val email: String, val password: String, val company: String, val awsAccountId: String,
                     val isGovCloud: Boolean, val signedUpAt: Long)

  private class DataBroker(val id: String, val name: String, val owner: User, val token: String) {
    var placement: Option[JsObject] = None
    def online: Boolean = placement.isDefined
  }

  private class Relationship(val id: String, val owner: User, val broker: DataBroker, val nfsServer: String, val nfsPath: String,
                             val target: String, val s3Bucket: String, val s3Path: Option[String], val autoSync: String, val createdAt: Long)

  private val users = mutable.Map[String, User]()
  private val tokens = mutable.Map[String, User]()
  private val apiKeys = mutable.LinkedHashMap[String, (User, String)]()
  private val brokers = mutable.LinkedHashMap[String, DataBroker]()
  private val relationships = mutable.LinkedHashMap[String, Relationship]()

  def url: String = host.url

  def stop(): Unit = host.stop()

  private case class Refused(status: Int, message: String) extends RuntimeException(message)

  private def handle(request: Request): Reply = try {
    (request.method, request.segments) match {
      case ("POST", List("api", "users", "local", "signup")) => signup(request)
      case ("POST", List("api", "users", "local", "login")) => login(request)
      case ("GET", List("api", "users", "info")) => userInfo(user(request))
      case ("GET", List("api", "users", "licenses")) =>
        val u = user(request)
        Reply.json(200, JsObject("licenses" -> JsArray(settings.licenses.getOrElse(u.email, Nil).map(l => JsObject(
          "serialNumber" -> JsString(l.serialNumber), "reservedRelationships" -> JsNumber(l.reservedRelationships),
          "expirationDate" -> JsNumber(l.expirationDate))).toVector)))
      case ("POST", List("api", "keys")) => createKey(user(request), request)
      case ("GET", List("api", "keys")) =>
        val u = user(request)
        Reply.json(200, JsArray(apiKeys.collect { case (id, (owner, token)) if owner == u => keyJson(id, token) }.toVector))
      case ("POST", List("api", "data-brokers")) => createBroker(user(request), request)
      case ("GET", List("api", "data-brokers")) =>
        val u = user(request)
        Reply.json(200, JsArray(brokers.values.filter(_.owner == u).map(brokerJson).toVector))
      case ("DELETE", List("api", "data-brokers", id)) => deleteBroker(user(request), id)
      case ("GET", List("api", "data-brokers", id, "file")) => brokerFile(id)
      case ("POST", List("api", "data-brokers", id, "placement")) => brokerPlacement(id, request)
      case ("POST", List("api", "relationships")) => createRelationship(user(request), request)
      case ("GET", List("api", "relationships")) =>
        val u = user(request)
        Reply.json(200, JsArray(relationships.values.filter(_.owner == u).map(relationshipJson).toVector))
      case ("GET", List("api", "relationships", id)) => Reply.json(200, relationshipJson(relationship(user(request), id)))
      case ("DELETE", List("api", "relationships", id)) =>
        relationships -= relationship(user(request), id).id
        Reply(204)
      case _ => throw Refused(404, s"No such resource: ${request.method} ${request.path}")
    }
  } catch {
    case Refused(status, message) => Reply.json(status, JsObject("code" -> JsNumber(status), "message" -> JsString(message)))
  }

  private def body(request: Request): JsObject = request.jsonObject.getOrElse(throw Refused(400, "The request body is no JSON object"))

  private def string(json: JsObject, name: String): String = json.fields.get(name) match {
    case Some(JsString(value)) if value.trim.nonEmpty => value.trim
    case _ => throw Refused(400, s"$name is required")
  }

  private def int(json: JsObject, name: String): Int = json.fields.get(name) match {
    case Some(JsNumber(n)) if n.isValidInt && n >= 0 => n.toInt
    case _ => throw Refused(400, s"$name must be a number of 0 or more")
  }

  private def bool(json: JsObject, name: String): Boolean = json.fields.get(name) match {
    case Some(JsBoolean(b)) => b
    case _ => throw Refused(400, s"$name is required")
  }

  private def newToken(): String = UUID.randomUUID.toString.replace("-", "") + UUID.randomUUID.toString.replace("-", "")

  private def user(request: Request): User =
    request.header("Authorization").map(_.trim.stripPrefix("Bearer ").trim)
      .flatMap(token => tokens.get(token).orElse(apiKeys.values.collectFirst { case (owner, t) if t == token => owner }))
      .getOrElse(throw Refused(401, "Not authorized: a valid token is required"))

  private def signup(request: Request): Reply = {
    val json = body(request)
    val email = string(json, "email").toLowerCase
    val password = string(json, "password")
    if (!email.matches("[^@\\s]+@[^@\\s]+")) throw Refused(400, s"$email is no e-mail address")
    if (!bool(json, "eulaAccepted")) throw Refused(400, "The end user license agreement must be accepted")
    if (users.contains(email)) throw Refused(400, s"A user with e-mail $email already exists")
    val user = new User(string(json, "name"), email, password, json.fields.get("company").collect { case JsString(c) => c }.getOrElse(""),
      json.fields.get("awsAccountId").collect { case JsString(a) => a }.getOrElse(""), bool(json, "isGovCloud"), System.currentTimeMillis)
    users(email) = user
    val token = newToken()
    tokens(token) = user
    Reply.json(200, JsObject("authorization" -> JsString(token)))
  }

  private def login(request: Request): Reply = {
    val json = body(request)
    val user = users.get(string(json, "email").toLowerCase).filter(_.password == string(json, "password"))
      .getOrElse(throw Refused(401, "Wrong e-mail or password"))
    val token = newToken()
    tokens(token) = user
    Reply.json(200, JsObject("authorization" -> JsString(token), "awsAccountId" -> JsString(user.awsAccountId)))
  }

  private def userInfo(user: User): Reply = {
    val daysUsed = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis - user.signedUpAt).toInt
    Reply.json(200, JsObject("name" -> JsString(user.name), "email" -> JsString(user.email),
      "daysLeftForTrial" -> JsNumber(math.max(0, settings.trialDays - daysUsed)), "awsAccountId" -> JsString(user.awsAccountId),
      "subscriptionStatus" -> JsString(settings.subscriptions.getOrElse(user.email, ""))))
  }

  private def keyJson(id: String, token: String) = JsObject("id" -> JsString(id), "token" -> JsString(token))

  /** A key's name is a label (each login may make one under the same name); its id is its own. */
  private def createKey(user: User, request: Request): Reply = {
    string(body(request), "name")
    val (id, token) = (UUID.randomUUID.toString, newToken())
    apiKeys(id) = (user, token)
    Reply.json(200, keyJson(id, token))
  }

  private def brokerJson(broker: DataBroker) = JsObject(Map(
    "id" -> JsString(broker.id), "name" -> JsString(broker.name),
    "status" -> JsString(if (broker.online) "COMPLETE" else "IN_PROGRESS")) ++ broker.placement.map("placement" -> _))

  /** Like a key's, a broker's name is a label: a broker whose machine never started does not keep the name. */
  private def createBroker(user: User, request: Request): Reply = {
    val name = string(body(request), "name")
    val broker = new DataBroker(UUID.randomUUID.toString, name, user, newToken())
    brokers(broker.id) = broker
    Reply.json(200, JsObject("fileLink" -> JsString(s"$url/api/data-brokers/${broker.id}/file"), "id" -> JsString(broker.id)))
  }

  private def broker(user: User, id: String): DataBroker =
    brokers.get(id).filter(_.owner == user).getOrElse(throw Refused(404, s"Data broker $id was not found"))

  private def deleteBroker(user: User, id: String): Reply = {
    val b = broker(user, id)
    if (relationships.values.exists(_.broker == b)) throw Refused(400, s"Data broker $id still serves relationships")
    brokers -= id
    Reply(204)
  }

  /** What the broker machine reads at its fileLink: who it is and where to report. */
  private def brokerFile(id: String): Reply = {
    val b = brokers.getOrElse(id, throw Refused(404, s"Data broker $id was not found"))
    Reply.json(200, JsObject("dataBrokerId" -> JsString(b.id), "name" -> JsString(b.name), "token" -> JsString(b.token),
      "placementUrl" -> JsString(s"$url/api/data-brokers/${b.id}/placement")))
  }

  private val placementFields = Seq("instanceId", "privateIp", "region", "availabilityZone", "vpcId", "vpcCidrBlock", "subnetId", "subnetCidrBlock")

  private def brokerPlacement(id: String, request: Request): Reply = {
    val b = brokers.getOrElse(id, throw Refused(404, s"Data broker $id was not found"))
    if (!request.header("Authorization").map(_.trim.stripPrefix("Bearer ").trim).contains(b.token))
      throw Refused(401, s"Not the token of data broker $id")
    val json = body(request)
    b.placement = Some(JsObject((placementFields.map(f => f -> JsString(string(json, f))) ++
      json.fields.get("version").collect { case v: JsString => "version" -> v }).toMap))
    Reply.json(200, brokerJson(b))
  }

  private val nfsSource = "(?:nfs://)?([^:/\\s]+):?(/\\S*)".r
  private val s3Target = "(?:s3://)?([a-z0-9][a-z0-9.-]{1,61}[a-z0-9])(?:/(\\S*))?".r

  private def createRelationship(user: User, request: Request): Reply = {
    val json = body(request)
    val b = broker(user, string(json, "dataBrokerId"))
    val (server, path) = string(json, "source") match {
      case nfsSource(s, p) => (s, p)
      case other => throw Refused(400, s"Source $other is no NFS export (server:/path)")
    }
    val target = string(json, "target")
    val (bucket, prefix) = target match {
      case s3Target(bk, p) => (bk, Option(p).map(_.stripSuffix("/")).filter(_.nonEmpty))
      case other => throw Refused(400, s"Target $other is no S3 location (s3://bucket/path)")
    }
    val (days, hours) = (int(json, "syncInDays"), int(json, "syncInHours"))
    if (relationships.values.exists(r => r.owner == user && r.nfsServer == server && r.nfsPath == path && r.s3Bucket == bucket && r.s3Path == prefix))
      throw Refused(400, s"A relationship from $server:$path to $target already exists")
    val r = new Relationship(UUID.randomUUID.toString, user, b, server, path, target, bucket, prefix,
      if (days == 0 && hours == 0) "PT0H" else s"P${days}DT${hours}H", System.currentTimeMillis)
    relationships(r.id) = r
    Reply.json(200, relationshipJson(r))
  }

  private def relationship(user: User, id: String): Relationship =
    relationships.get(id).filter(_.owner == user).getOrElse(throw Refused(404, s"Relationship $id was not found"))

  private def relationshipJson(r: Relationship) = JsObject(Map(
    "id" -> JsString(r.id), "nfsPath" -> JsString(r.nfsPath), "nfsServer" -> JsString(r.nfsServer), "target" -> JsString(r.target),
    "autoSync" -> JsString(r.autoSync), "createdAt" -> JsNumber(r.createdAt), "dataBroker" -> brokerJson(r.broker),
    "activity" -> JsObject("type" -> JsString("SYNC"), "status" -> JsString(if (r.broker.online) "COMPLETE" else "IN_PROGRESS")),
    "s3Bucket" -> JsString(r.s3Bucket)) ++ r.s3Path.map(p => "s3Path" -> JsString(p)))

  private val host = new HttpHost("cloudsync", port)(request => synchronized(handle(request)))
}
