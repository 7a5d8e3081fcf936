/*
 * The program as the REST tests call it, started once per test JVM by its own entry point
 * (OccmMain: database migration and actors, the simplicator, the side services, the web server with
 * RestResources and Shiro) on a rebuilt empty database `oncloud` and the hosts of a run: the IPA,
 * cloud-sync, ASUP-upload and LDAP stand-ins (stubs/), s3rver with the metadata set, each on a
 * free port that the program's settings name, two on-premises clusters in the ZAPI stand-in, and
 * two key managers (the key-manager stand-in on port 5696 of loopback addresses of their own).
 * Setup is then run (POST occm/setup/init) with the admin below. Caller does REST calls with a
 * session. The tests share this database; none drops it.
 */
package com.soltevo.oncloud.server

import java.io.{File, PrintWriter}
import java.net.{HttpURLConnection, ServerSocket, Socket, URL}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.sql.DriverManager
import java.util.UUID

import com.amazonaws.SDKGlobalConfiguration
import com.amazonaws.auth.{AWSStaticCredentialsProvider, BasicAWSCredentials}
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.s3.{AmazonS3, AmazonS3ClientBuilder}
import com.soltevo.oncloud.common.environments.Environments
import com.soltevo.oncloud.common.properties.OCCMProperties
import org.apache.commons.io.{FileUtils, IOUtils}
import spray.json._
import stubs.asup.AsupReceiver
import stubs.cloudsync.CloudSyncStandIn
import stubs.ipa.{IpaAccounts, IpaStandIn}
import stubs.keymanager.KeyManagerStandIn
import stubs.ldap.Directory

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

case class Reply(status: Int, body: String) {
  def json: JsValue = body.parseJson

  def field(name: String): String = json.asJsObject.fields(name) match {
    case JsString(value) => value
    case other => other.toString
  }
}

/**
 * A caller of the REST API (under /occm/api), with the session cookie of its login if it has one.
 */
class Caller(val cookie: Option[String] = None) {
  /** A JSON body unless the headers give another Content-Type. */
  def call(method: String, path: String, body: String = "", headers: Map[String, String] = Map.empty): Reply = {
    val connection = new URL(s"${TestOccm.apiUrl}/$path").openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod(method)
    connection.setReadTimeout(180000)
    cookie.foreach(connection.setRequestProperty("Cookie", _))
    (Map("Content-Type" -> "application/json") ++ headers).foreach { case (name, value) => connection.setRequestProperty(name, value) }
    if (method == "POST" || method == "PUT") {
      connection.setDoOutput(true)
      connection.getOutputStream.write(body.getBytes(UTF_8))
    }
    val status = connection.getResponseCode
    val stream = Option(if (status >= 400) connection.getErrorStream else connection.getInputStream)
    Reply(status, stream.map(s => try IOUtils.toString(s, UTF_8) finally s.close()).getOrElse(""))
  }
}

object Caller {
  /** Logs in (POST auth/login) and keeps the session; fails unless the login is taken. */
  def login(email: String, password: String): Caller = {
    val connection = new URL(s"${TestOccm.apiUrl}/auth/login").openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("POST")
    connection.setDoOutput(true)
    connection.setRequestProperty("Content-Type", "application/json")
    connection.getOutputStream.write(s"""{"email": "$email", "password": "$password"}""".getBytes(UTF_8))
    val status = connection.getResponseCode
    require(status == 204, s"login of $email answered $status")
    new Caller(connection.getHeaderFields.asScala.getOrElse("Set-Cookie", Nil.asJava).asScala.find(_.startsWith("JSESSIONID")).map(_.split(';').head))
  }
}

object TestOccm {
  val AdminEmail = "admin@oncloud.test"
  val AdminPassword = "Admin-pass1"
  val AwsAccountId = "123456789012"
  /** The LDAP stand-in's user, who logs on as user@domain. */
  val DirectoryUser = "diruser@oncloud.local"
  val DirectoryPassword: String = UUID.randomUUID.toString

  /** The body of POST occm/setup/init that makes the admin above. */
  val SetupRequest: String =
    s"""{"tenantRequest": {"name": "Setup tenant", "description": "first", "costCenter": "cc-1"},
       | "userRequest": {"firstName": "Ad", "lastName": "Min", "email": "$AdminEmail", "roleId": "Role-1", "password": "$AdminPassword"},
       | "site": "Site", "company": "Company", "proxyUrl": {}, "autoVsaCapacityManagement": false, "autoUpgrade": false}""".stripMargin

  /** Asks the condition again until it holds; fails once `seconds` have passed. */
  def waitFor(what: String, seconds: Int = 240)(condition: => Boolean): Unit = {
    val deadline = System.currentTimeMillis + seconds * 1000L
    while (!condition) {
      org.junit.Assert.assertTrue(s"waiting for $what", System.currentTimeMillis < deadline)
      Thread.sleep(500)
    }
  }

  def freePort(): Int = {
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()
  }

  private def tempFile(name: String, text: String): File = {
    val file = File.createTempFile(name, ".conf")
    file.deleteOnExit()
    val writer = new PrintWriter(file, "UTF-8")
    try writer.write(text) finally writer.close()
    file
  }

  /**
   * The database `oncloud`, dropped and migrated from empty once per JVM (the settings overrides,
   * app.conf, start empty too): the number of migrations applied.
   */
  lazy val migrationsApplied: Int = {
    new File(OCCMProperties.occmRoot).mkdirs()
    new File(OCCMProperties.occmRoot, "app.conf").delete()
    val connection = DriverManager.getConnection(s"jdbc:mysql://localhost:${OCCMProperties.mySqlPort}/?useSSL=false", "root", OCCMProperties.mySqlPassword)
    try {
      connection.createStatement().execute("DROP DATABASE IF EXISTS oncloud")
      connection.createStatement().execute("CREATE DATABASE oncloud")
    } finally connection.close()
    DatabaseMigration.update()
  }

  /** An S3 server (s3rver) with the buckets the program reads and the metadata set, when it is installed. */
  lazy val s3Endpoint: Option[String] = Try {
    val port = freePort()
    val directory = Files.createTempDirectory("s3rver").toFile
    val process = new ProcessBuilder("s3rver", "-d", directory.getPath, "-a", "127.0.0.1", "-p", port.toString, "--silent")
      .redirectErrorStream(true).redirectOutput(new File(directory, "s3rver.log")).start()
    sys.addShutdownHook(process.destroy())
    val deadline = System.currentTimeMillis + 20000
    while (Try(new Socket("127.0.0.1", port).close()).isFailure && System.currentTimeMillis < deadline && process.isAlive) Thread.sleep(100)
    require(process.isAlive)
    s"http://127.0.0.1:$port"
  }.toOption

  lazy val s3: AmazonS3 = {
    val client = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true).disableChunkedEncoding()
      .withEndpointConfiguration(new EndpointConfiguration(s3Endpoint.get, "us-east-1"))
      .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("S3RVER", "S3RVER"))).build()
    client.createBucket("oncloud-asup-trigger")
    // as bin/start: the metadata set also under occm/cot/, the folder VsaMetadataFinder reads
    for (bucket <- new File(System.getProperty("basedir", "."), "stubs/data/s3").listFiles) {
      client.createBucket(bucket.getName)
      for (file <- FileUtils.listFiles(bucket, null, true).asScala; key = bucket.toPath.relativize(file.toPath).toString)
        (Set(key) + key.replace("occm/cot-3.0.0/", "occm/cot/")).foreach(client.putObject(bucket.getName, _, file))
    }
    client
  }

  private lazy val ipaAccountsFile = tempFile("ipa-accounts",
    s"""service-accounts = [{ user = "occm-service", password = "${UUID.randomUUID}" }]
       |nss-accounts = [{ user = "nss-user", password = "${UUID.randomUUID}" }]""".stripMargin)
  lazy val ipaAccounts: IpaAccounts = IpaAccounts.load(ipaAccountsFile)
  lazy val ipa = new IpaStandIn(ipaAccounts)
  lazy val cloudSync = new CloudSyncStandIn()
  lazy val asupDirectory: File = Files.createTempDirectory("asup").toFile
  lazy val asup = new AsupReceiver(asupDirectory)
  lazy val directory = new Directory(tempFile("directory",
    s"""dn: dc=oncloud,dc=local
       |objectClass: domain
       |dc: oncloud
       |
       |dn: cn=Directory User,dc=oncloud,dc=local
       |objectClass: user
       |cn: Directory User
       |sAMAccountName: diruser
       |userPrincipalName: $DirectoryUser
       |userPassword: $DirectoryPassword
       |""".stripMargin))

  /** The on-premises clusters the ZAPI stand-in holds (name, cluster-management address), admin's password. */
  val Clusters = Seq("onprem1" -> "10.20.0.10", "onprem2" -> "10.30.0.10")
  val ClusterPassword = "Cluster-pass1"
  private lazy val clustersFile = tempFile("clusters", Clusters.zipWithIndex.map { case ((name, address), i) =>
    s"""{ name = "$name", address = "$address", admin-password = "$ClusterPassword", data-aggregate-disks = 4,
       |  svms = ["svm${i + 1}"], intercluster-addresses = ["${address.replaceAll("10$", "11")}"],
       |  data-addresses = ["${address.replaceAll("10$", "21")}"] }""".stripMargin
  }.mkString("clusters = [", ",\n", "]"))

  /** The key managers' addresses, where the clusters reach them on 5696. */
  val KeyManagerAddresses = Seq("127.40.0.11", "127.40.0.12")
  lazy val keyManagers = new KeyManagerStandIn(KeyManagerAddresses)

  lazy val httpPort: Int = freePort()

  def apiUrl = s"http://127.0.0.1:$httpPort/occm/api"

  private lazy val started: Unit = {
    migrationsApplied
    if (s3Endpoint.isDefined) {
      s3
      System.setProperty("aws.standin.s3.endpoint", s3Endpoint.get)
    }
    System.setProperty("aws.standin.host.account-id", AwsAccountId)
    // the AWS stand-in's instances get loopback addresses, where the software they run (the
    // connectivity probe, the HA mediator) can listen without a route; clusters join domains at the LDAP stand-in
    System.setProperty("aws.standin.default-vpc-cidr", "127.31.0.0/16")
    System.setProperty("stubs.zapi.ldap-port", directory.listenPort.toString)
    System.setProperty(SDKGlobalConfiguration.EC2_METADATA_SERVICE_OVERRIDE_SYSTEM_PROPERTY, s"http://127.0.0.1:${freePort()}")
    // no Kinesis server here: records go to a local port where nothing listens
    System.setProperty("aws.kinesis.endpoint", s"http://127.0.0.1:${freePort()}")
    System.setProperty("stubs.zapi.clusters-file", clustersFile.getPath)
    keyManagers
    System.setProperty("occm.ipaV5.serviceUrl", ipa.url)
    System.setProperty("occm.asup.url", asup.url)
    Environments.values.foreach(env => System.setProperty(s"occm.$env.aws.cloudSyncUrl", cloudSync.url))
    com.typesafe.config.ConfigFactory.invalidateCaches()

    OCCMProperties.preferences.put("server.http.port", httpPort.toString)
    OCCMProperties.preferences.put("server.https.port", freePort().toString)
    OCCMProperties.restoreSetupFlag()
    OCCMProperties.preferences.flush()

    val main = new Thread(new Runnable {
      override def run(): Unit = OccmMain.main(Array())
    }, "OccmMain")
    main.setDaemon(true)
    main.start()
    val deadline = System.currentTimeMillis + 180000
    while (Try(new Caller().call("GET", "occm/system/about").status).toOption != Some(200)) {
      require(System.currentTimeMillis < deadline && main.isAlive, "the program did not start (is a bin/start run holding its side services' ports? see target/surefire-reports)")
      Thread.sleep(500)
    }
    val setup = new Caller().call("POST", "occm/setup/init", SetupRequest)
    require(setup.status == 200, s"setup answered $setup")
  }

  /**
   * Starts the program, once per JVM. Since other tests may replace app.conf or the settings
   * cache, each call writes again the settings the program keeps encrypted in app.conf (the IPA
   * service and account, the Cognito pool) and has the program read its settings again.
   */
  def start(): Unit = {
    migrationsApplied
    stubs.RunSettings.main(Array(ipaAccountsFile.getPath, ipa.url, AwsAccountId))
    started
    Await.result(OccmServer.server.updateConfigSettings(), 30.seconds)
  }

  /** A new session of the admin that setup made. */
  def admin: Caller = {
    start()
    Caller.login(AdminEmail, AdminPassword)
  }
}
