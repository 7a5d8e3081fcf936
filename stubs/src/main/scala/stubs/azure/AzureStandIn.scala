/*
 * Stand-in for Azure (the sign-in service, Resource Manager and blob storage) where the
 * simplicator's Azure clients (ConcreteAzureService over AzureRestBaseClient and its subclasses)
 * call: one HTTPS server that answers by the Host header for login.microsoftonline.com (OAuth2
 * client-credentials tokens for the run's applications), management.azure.com (the Resource
 * Manager calls those clients make, answered from the subscription in AzureCloud) and
 * <account>.blob.core.windows.net (containers, blobs, snapshots and deletion, SharedKey-signed with
 * the account's keys). The run points those names at this server (a hosts file for the program's
 * JVM, which this stand-in extends with each storage account's host) and trusts its certificate;
 * its TLS identity is made on a first start, for those names.
 * On the management host it also answers the storage-cluster stand-in about the virtual machines its
 * nodes run on: GET /machines/<private address> and POST /machines/<private address>/halt (see
 * AzureMachines).
 * Settings (system properties) of main: stubs.azure.port (443), stubs.azure.accounts-file (required,
 * format in AzureSettings), stubs.azure.keystore (required; PKCS12, made when missing),
 * stubs.azure.keystore-password (azure-stand-in), stubs.azure.hosts-file (the hosts file that names
 * the blob hosts).
 */
package stubs.azure

import java.io.{File, FileInputStream, FileOutputStream, FileWriter}
import java.math.BigInteger
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8
import java.security.{KeyPairGenerator, KeyStore, MessageDigest}
import java.util.{Base64, Date, UUID}
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.{KeyManagerFactory, SSLContext}

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.{Extension, GeneralName, GeneralNames}
import org.bouncycastle.cert.jcajce.{JcaX509CertificateConverter, JcaX509v3CertificateBuilder}
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import spray.json._
import stubs.azure.AzureCloud._
import stubs.http.{HttpHost, Reply, Request}

import scala.collection.mutable
import scala.util.Try
import scala.xml.{Elem, Utility}

object AzureStandIn {

  val LoginHost = "login.microsoftonline.com"
  val ManagementHost = "management.azure.com"
  val BlobSuffix = ".blob.core.windows.net"

  /**
   * The server's key and certificate (for the three host names) from a PKCS12 file, made there
   * first when the file is missing.
   */
  def identity(keystore: File, password: String): (SSLContext, java.security.cert.X509Certificate) = {
    val store = KeyStore.getInstance("PKCS12")
    if (keystore.exists) {
      val in = new FileInputStream(keystore)
      try store.load(in, password.toCharArray) finally in.close()
    } else {
      val generator = KeyPairGenerator.getInstance("RSA")
      generator.initialize(2048)
      val keys = generator.generateKeyPair()
      val subject = new X500Name("CN=Azure stand-in")
      val now = System.currentTimeMillis
      val builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 3650L * 86400000L), subject, keys.getPublic)
      builder.addExtension(Extension.subjectAlternativeName, false,
        new GeneralNames(Array(LoginHost, ManagementHost, "*" + BlobSuffix).map(n => new GeneralName(GeneralName.dNSName, n))))
      val certificate = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate)))
      store.load(null, null)
      store.setKeyEntry("azure", keys.getPrivate, password.toCharArray, Array(certificate))
      Option(keystore.getParentFile).foreach(_.mkdirs())
      val out = new FileOutputStream(keystore)
      try store.store(out, password.toCharArray) finally out.close()
    }
    val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    managers.init(store, password.toCharArray)
    val context = SSLContext.getInstance("TLS")
    context.init(managers.getKeyManagers, null, null)
    (context, store.getCertificate("azure").asInstanceOf[java.security.cert.X509Certificate])
  }

  def main(args: Array[String]): Unit = {
    def required(key: String) = sys.props.getOrElse(key, throw new IllegalArgumentException(s"System property $key is required"))
    val (tls, _) = identity(new File(required("stubs.azure.keystore")), sys.props.getOrElse("stubs.azure.keystore-password", "azure-stand-in"))
    val standIn = new AzureStandIn(AzureSettings.load(new File(required("stubs.azure.accounts-file"))), tls,
      sys.props.getOrElse("stubs.azure.port", "443").toInt, sys.props.get("stubs.azure.hosts-file").map(new File(_)))
    println(s"Azure (login, management, blob storage) at ${standIn.url}")
    sys.addShutdownHook(standIn.stop())
    AzureStandIn.synchronized(while (true) AzureStandIn.wait())
  }
}

/**
 * port 0 takes a free port; hostsFile, when given, gets a line for each new storage account's host.
 */
class AzureStandIn(settings: AzureSettings, tls: SSLContext, requestedPort: Int = 0, hostsFile: Option[File] = None) {

  import AzureStandIn._

  val cloud = new AzureCloud(settings, name => hostsFile foreach { file =>
    val host = name + BlobSuffix
    if (!Try(scala.io.Source.fromFile(file).getLines().exists(_.split("\\s+").contains(host))).getOrElse(false)) {
      val writer = new FileWriter(file, true)
      try writer.write(s"127.0.0.1 $host\n") finally writer.close()
    }
  })
  private val templates = new Templates(cloud)
  /** access tokens: the application and the end of validity */
  private val tokens = mutable.Map[String, (String, Long)]()
  private val host = new HttpHost("azure", requestedPort, tls = Some(tls))(handle)

  def url: String = host.url

  def port: Int = host.port

  def stop(): Unit = host.stop()

  private def handle(request: Request): Reply = cloud.synchronized {
    val name = request.header("Host").getOrElse("").split(':').head.toLowerCase
    try {
      if (name == LoginHost) login(request)
      else if (name == ManagementHost) management(request)
      else if (name.endsWith(BlobSuffix)) blobService(name.stripSuffix(BlobSuffix), request)
      else Reply.text(404, s"No host $name here")
    } catch {
      case e: AzureError if name.endsWith(BlobSuffix) => xmlError(e)
      case e: AzureError => armError(e)
    }
  }

  private def armError(e: AzureError): Reply = Reply.json(e.status, JsObject("error" -> JsObject("code" -> JsString(e.code), "message" -> JsString(e.message))))

  // <editor-fold desc="Sign-in">

  private def login(request: Request): Reply = {
    def refuse(status: Int, error: String, description: String) =
      Reply.json(status, JsObject("error" -> JsString(error), "error_description" -> JsString(description)))
    val form = request.text.split('&').filter(_.contains('=')).map { pair =>
      val (k, v) = pair.span(_ != '=')
      URLDecoder.decode(k, "UTF-8") -> URLDecoder.decode(v.drop(1), "UTF-8")
    }.toMap
    request.segments match {
      case tenant :: "oauth2" :: "token" :: Nil if request.method == "POST" =>
        val application = settings.applications.find(_.clientId.equalsIgnoreCase(form.getOrElse("client_id", "")))
        if (!tenant.equalsIgnoreCase(settings.tenant)) refuse(400, "invalid_request", s"AADSTS90002: Tenant '$tenant' not found.")
        else if (!form.get("grant_type").contains("client_credentials")) refuse(400, "unsupported_grant_type", "AADSTS70003: The app requested an unsupported grant type.")
        else if (application.isEmpty) refuse(400, "unauthorized_client",
          s"AADSTS700016: Application with identifier '${form.getOrElse("client_id", "")}' was not found in the directory '$tenant'.")
        else if (!application.exists(_.secret == form.getOrElse("client_secret", ""))) refuse(401, "invalid_client", "AADSTS7000215: Invalid client secret is provided.")
        else if (!form.get("resource").exists(_.stripSuffix("/") == s"https://$ManagementHost")) refuse(400, "invalid_resource",
          s"AADSTS500011: The resource principal named ${form.getOrElse("resource", "")} was not found in the tenant.")
        else {
          val token = Base64.getUrlEncoder.withoutPadding.encodeToString(MessageDigest.getInstance("SHA-256").digest(UUID.randomUUID.toString.getBytes(UTF_8)))
          val now = System.currentTimeMillis / 1000
          tokens(token) = (application.get.clientId, (now + 3600) * 1000)
          Reply.json(200, JsObject("token_type" -> JsString("Bearer"), "expires_in" -> JsString("3599"), "ext_expires_in" -> JsString("3599"),
            "expires_on" -> JsString((now + 3599).toString), "not_before" -> JsString(now.toString),
            "resource" -> JsString(s"https://$ManagementHost/"), "access_token" -> JsString(token)))
        }
      case _ => Reply.text(404, "Not found")
    }
  }

  // </editor-fold>

  // <editor-fold desc="Resource Manager">

  private def str(v: String): JsValue = JsString(v)

  private def tagsJs(tags: Map[String, String]): JsObject = JsObject(tags.mapValues(JsString(_)).toMap)

  private def json(request: Request): JsObject = request.jsonObject.getOrElse(fail(400, "InvalidRequestContent", "The request content was invalid and could not be deserialized."))

  private def stringMap(v: Option[JsValue]): Map[String, String] = v.collect { case JsObject(t) => t.mapValues {
    case JsString(s) => s
    case other => other.toString
  }.toMap }.getOrElse(Map.empty)

  private def operationUrl(provider: String, location: String, id: String, apiVersion: String) =
    s"https://$ManagementHost/subscriptions/${cloud.subscription}/providers/$provider/locations/$location/operations/$id?api-version=$apiVersion"

  private def management(request: Request): Reply = {
    val original = request.segments
    val k = original.map(_.toLowerCase)
    k match {
      case "machines" :: address :: rest => return machines(request.method, address, rest)
      case _ =>
    }
    val token = request.header("Authorization").filter(_.startsWith("Bearer ")).map(_.stripPrefix("Bearer "))
      .getOrElse(fail(401, "AuthenticationFailed", "Authentication failed. The 'Authorization' header is missing."))
    tokens.get(token) match {
      case None => fail(401, "InvalidAuthenticationToken", "The access token is invalid.")
      case Some((_, until)) if until < System.currentTimeMillis => fail(401, "ExpiredAuthenticationToken", "The access token expiry UTC time is earlier than current UTC time.")
      case _ =>
    }
    val apiVersion = request.query.getOrElse("api-version", fail(400, "MissingApiVersionParameter", "The api-version query parameter (?api-version=) is required for all requests."))
    if (k.length < 2 || k.head != "subscriptions") fail(404, "InvalidResourceType", s"The resource type '${request.path}' could not be found.")
    if (!k(1).equalsIgnoreCase(cloud.subscription)) fail(404, "SubscriptionNotFound", s"The subscription '${original(1)}' could not be found.")
    val m = request.method
    (m, k.drop(2)) match {
      case ("GET", List("locations")) =>
        Reply.json(200, JsObject("value" -> JsArray(AzureSettings.Locations.map { case (name, display, longitude, latitude) =>
          JsObject("id" -> str(s"/subscriptions/${cloud.subscription}/locations/$name"), "name" -> str(name), "displayName" -> str(display),
            "longitude" -> str(longitude), "latitude" -> str(latitude))
        }.toVector)))
      case ("GET", List("resourcegroups")) => Reply.json(200, JsObject("value" -> JsArray(cloud.groups.values.map(groupJs).toVector)))
      case ("GET", List("resourcegroups", g)) => Reply.json(200, groupJs(cloud.group(g)))
      case ("PUT", List("resourcegroups", _)) =>
        val body = json(request)
        val existed = cloud.groups.contains(k(3))
        val g = cloud.createGroup(original(3), body.fields.get("location").map { case JsString(l) => l; case _ => "" }
          .getOrElse(fail(400, "LocationRequired", "The location property is required for this definition.")), stringMap(body.fields.get("tags")))
        Reply.json(if (existed) 200 else 201, groupJs(g))
      case ("DELETE", List("resourcegroups", g)) =>
        cloud.group(g)
        val op = cloud.operation(g, "resourceGroups", Try(cloud.deleteGroup(g)).failed.toOption.collect { case e: AzureError => e })
        Reply(202, headers = Map("Location" -> s"https://$ManagementHost/subscriptions/${cloud.subscription}/operationresults/$op?api-version=$apiVersion"))
      case ("GET", List("operationresults", id)) =>
        cloud.operations.get(id) match {
          case Some(Operation(_, _, _, _, Some(e))) => armError(e)
          case Some(_) => Reply(200)
          case None => fail(404, "OperationNotFound", s"The operation $id was not found.")
        }
      case (_, "resourcegroups" :: g :: "providers" :: provider :: rest) =>
        grouped(request, cloud.group(g), provider, rest, original.drop(6), apiVersion)
      case ("GET", List("providers", "microsoft.compute", "virtualmachines")) =>
        Reply.json(200, JsObject("value" -> JsArray(cloud.machines.map(machineJs(_, instanceView = false)).toVector)))
      case ("GET", List("providers", "microsoft.compute", "locations", location, "vmsizes")) =>
        cloud.location(location)
        Reply.json(200, JsObject("value" -> JsArray(AzureSettings.VmSizes.map { s =>
          JsObject("name" -> str(s.name), "numberOfCores" -> JsNumber(s.cores), "osDiskSizeInMB" -> JsNumber(1047552),
            "resourceDiskSizeInMB" -> JsNumber(s.cores * 7168), "memoryInMB" -> JsNumber(s.memoryMB), "maxDataDiskCount" -> JsNumber(s.maxDataDisks))
        }.toVector)))
      case ("GET", List("providers", "microsoft.compute", "locations", location, "usages")) =>
        Reply.json(200, JsObject("value" -> JsArray(cloud.usage(cloud.location(location)).map { case (name, display, current, limit) =>
          JsObject("unit" -> str("Count"), "currentValue" -> JsNumber(current), "limit" -> JsNumber(limit),
            "name" -> JsObject("value" -> str(name), "localizedValue" -> str(display)))
        }.toVector)))
      case ("GET", List("providers", _, "locations", _, "operations", id)) =>
        val op = cloud.operations.getOrElse(id, fail(404, "OperationNotFound", s"The operation $id was not found."))
        Reply.json(200, JsObject(Map("status" -> str(op.status), "startTime" -> str(timestamp()), "endTime" -> str(timestamp())) ++
          op.error.map(e => "error" -> JsObject("code" -> str(e.code), "message" -> str(e.message)))))
      case ("GET", List("providers", "microsoft.storage", "operations", id)) =>
        cloud.operations.get(id) match {
          case Some(Operation(_, _, _, _, Some(e))) => armError(e)
          case Some(op) => Reply.json(200, accountJs(cloud.account(op.target)))
          case None => fail(404, "OperationNotFound", s"The operation $id was not found.")
        }
      case ("GET", List("providers", "microsoft.network", "virtualnetworks")) =>
        Reply.json(200, JsObject("value" -> JsArray(cloud.networks.map(networkJs).toVector)))
      case ("GET", List("providers", "microsoft.network", "networksecuritygroups")) =>
        Reply.json(200, JsObject("value" -> JsArray(cloud.securityGroups.map(securityGroupJs).toVector)))
      case ("POST", List("providers", "microsoft.storage", "checknameavailability")) =>
        val name = json(request).fields.get("name").collect { case JsString(n) => n }.getOrElse(fail(400, "InvalidRequestContent", "The name is required."))
        Reply.json(200, JsObject(Map("nameAvailable" -> JsBoolean(cloud.nameAvailable(name).isEmpty)) ++
          cloud.nameAvailable(name).toSeq.flatMap { case (reason, message) => Seq("reason" -> str(reason), "message" -> str(message)) }))
      case _ => fail(404, "InvalidResourceType", s"The resource type could not be found for ${request.method} ${request.path}.")
    }
  }

  private def grouped(request: Request, g: Group, provider: String, rest: List[String], names: List[String], apiVersion: String): Reply = {
    val m = request.method
    (provider, rest) match {
      case ("microsoft.resources", List("deployments", d)) if m == "PUT" =>
        val properties = json(request).fields.get("properties").collect { case o: JsObject => o }
          .getOrElse(fail(400, "InvalidRequestContent", "The deployment has no properties."))
        val template = properties.fields.get("template").collect { case o: JsObject => o }
          .getOrElse(fail(400, "InvalidTemplate", "The deployment has no template (templateLink is not served)."))
        val parameters = properties.fields.get("parameters").collect { case JsObject(ps) => ps.mapValues(p =>
          p.asJsObject.fields.getOrElse("value", fail(400, "InvalidTemplate", "A parameter has no value."))).toMap }.getOrElse(Map.empty)
        Reply.json(201, deploymentJs(templates.deploy(g, names(1), template, parameters)))
      case ("microsoft.resources", List("deployments", d)) if m == "GET" => Reply.json(200, deploymentJs(deployment(g, d)))
      case ("microsoft.resources", List("deployments", d, "operations")) if m == "GET" =>
        val dep = deployment(g, d)
        Reply.json(200, JsObject("value" -> JsArray(dep.operations.zipWithIndex.map { case (op, i) =>
          JsObject("id" -> str(s"${dep.id}/operations/$i"), "operationId" -> str(i.toString), "properties" -> JsObject(Map(
            "provisioningState" -> str(op.status), "timestamp" -> str(dep.timestamp), "statusCode" -> str(op.statusCode),
            "targetResource" -> JsObject("id" -> str(cloud.resourceId(g, op.resourceType, op.target)), "resourceType" -> str(op.resourceType), "resourceName" -> str(op.target))) ++
            op.error.map(e => "statusMessage" -> JsObject("error" -> JsObject("code" -> str(e.code), "target" -> str(op.target), "message" -> str(e.message))))))
        }.toVector)))
      case ("microsoft.compute", List("virtualmachines", vm)) if m == "GET" =>
        Reply.json(200, machineJs(cloud.machine(g, vm), request.query.get("$expand").contains("instanceView")))
      case ("microsoft.compute", List("virtualmachines", vm)) if m == "PUT" =>
        val machine = cloud.machine(g, vm)
        val body = json(request)
        val disks = body.fields.get("properties").flatMap(_.asJsObject.fields.get("storageProfile")).flatMap(_.asJsObject.fields.get("dataDisks"))
          .collect { case JsArray(ds) => ds.map(templates.dataDisk) }.getOrElse(fail(400, "InvalidParameter", "The storage profile's data disks are required."))
        val nics = body.fields.get("properties").flatMap(_.asJsObject.fields.get("networkProfile")).flatMap(_.asJsObject.fields.get("networkInterfaces"))
          .collect { case JsArray(ns) => ns.map { n =>
            val fields = n.asJsObject.fields
            (fields.get("id").collect { case JsString(id) => id }.getOrElse(fail(400, "InvalidParameter", "A network interface reference has no id.")),
              fields.get("properties").flatMap(_.asJsObject.fields.get("primary")).contains(JsBoolean(true)))
          } }.getOrElse(fail(400, "InvalidParameter", "The network profile's network interfaces are required."))
        val size = body.fields.get("properties").flatMap(_.asJsObject.fields.get("hardwareProfile")).flatMap(_.asJsObject.fields.get("vmSize"))
          .collect { case JsString(s) => s }.getOrElse(machine.size)
        cloud.updateMachine(machine, stringMap(body.fields.get("tags")), size, disks, nics)
        val op = cloud.operation(machine.name, "virtualMachines")
        Reply.json(200, machineJs(machine, instanceView = false)).copy(headers = Map("Azure-AsyncOperation" -> operationUrl("Microsoft.Compute", machine.location, op, apiVersion)))
      case ("microsoft.compute", List("virtualmachines", vm, action)) if m == "POST" =>
        val machine = cloud.machine(g, vm)
        cloud.power(machine, action)
        val op = cloud.operation(machine.name, "virtualMachines")
        Reply(202, headers = Map("Azure-AsyncOperation" -> operationUrl("Microsoft.Compute", machine.location, op, apiVersion)))
      case ("microsoft.network", List("virtualnetworks", v)) if m == "GET" =>
        Reply.json(200, networkJs(g.networks.getOrElse(v, cloud.notFound("Microsoft.Network/virtualNetworks", s"${g.name}/$v"))))
      case ("microsoft.network", List("virtualnetworks", v, "subnets", s)) if m == "GET" =>
        val network = g.networks.getOrElse(v, cloud.notFound("Microsoft.Network/virtualNetworks", s"${g.name}/$v"))
        Reply.json(200, subnetJs(network.subnets.find(_.name.equalsIgnoreCase(s)).getOrElse(cloud.notFound("Microsoft.Network/virtualNetworks/subnets", s"${g.name}/$s"))))
      case ("microsoft.network", List("networkinterfaces")) if m == "GET" => Reply.json(200, JsObject("value" -> JsArray(g.interfaces.values.map(interfaceJs).toVector)))
      case ("microsoft.network", List("networkinterfaces", n)) if m == "GET" =>
        Reply.json(200, interfaceJs(g.interfaces.getOrElse(n, cloud.notFound("Microsoft.Network/networkInterfaces", s"${g.name}/$n"))))
      case ("microsoft.network", List("networkinterfaces", n)) if m == "PUT" =>
        val body = json(request)
        val properties = body.fields.get("properties").map(_.asJsObject.fields).getOrElse(Map.empty)
        val configurations = properties.get("ipConfigurations").collect { case JsArray(cs) => cs.map { c =>
          val cf = c.asJsObject.fields
          val p = cf.get("properties").map(_.asJsObject.fields).getOrElse(Map.empty)
          (cf.get("name").collect { case JsString(x) => x }.getOrElse("ipconfig1"),
            p.get("subnet").flatMap(_.asJsObject.fields.get("id")).collect { case JsString(x) => x }.getOrElse(fail(400, "InvalidParameter", "An IP configuration names no subnet.")),
            p.get("privateIPAllocationMethod").collect { case JsString(x) => x }.getOrElse("Dynamic"),
            p.get("privateIPAddress").collect { case JsString(x) => x })
        } }.getOrElse(Vector.empty)
        val nic = g.interfaces.get(n) match {
          case Some(existing) =>
            configurations foreach { case (name, _, method, _) =>
              existing.ipConfigurations.find(_.name.equalsIgnoreCase(name)).foreach(_.method = if (method.equalsIgnoreCase("static")) "Static" else "Dynamic")
            }
            existing
          case None =>
            cloud.createInterface(g, names(1), body.fields.get("location").collect { case JsString(l) => l }.getOrElse(fail(400, "LocationRequired", "The location property is required.")),
              configurations, properties.get("networkSecurityGroup").flatMap(_.asJsObject.fields.get("id")).collect { case JsString(x) => x },
              properties.get("primary").contains(JsBoolean(true)))
        }
        val op = cloud.operation(nic.name, "networkInterfaces")
        Reply.json(200, interfaceJs(nic)).copy(headers = Map("Azure-AsyncOperation" -> operationUrl("Microsoft.Network", nic.location, op, apiVersion)))
      case ("microsoft.network", List("networksecuritygroups", n)) if m == "GET" =>
        Reply.json(200, securityGroupJs(g.securityGroups.getOrElse(n, cloud.notFound("Microsoft.Network/networkSecurityGroups", s"${g.name}/$n"))))
      case ("microsoft.storage", List("storageaccounts", a)) if m == "PUT" =>
        val body = json(request)
        val encrypted = body.fields.get("properties").flatMap(_.asJsObject.fields.get("encryption")).flatMap(_.asJsObject.fields.get("services"))
          .flatMap(_.asJsObject.fields.get("blob")).flatMap(_.asJsObject.fields.get("enabled")).contains(JsBoolean(true))
        val account = cloud.createAccount(g, names(1), body.fields.get("location").collect { case JsString(l) => l }.getOrElse(fail(400, "LocationRequired", "The location property is required.")),
          stringMap(body.fields.get("tags")), body.fields.get("sku").flatMap(_.asJsObject.fields.get("name")).collect { case JsString(s) => s }
            .getOrElse(fail(400, "InvalidRequestContent", "The sku is required.")), encrypted)
        val op = cloud.operation(account.name, "storageAccounts")
        Reply(202, headers = Map("Location" -> s"https://$ManagementHost/subscriptions/${cloud.subscription}/providers/Microsoft.Storage/operations/$op?monitor=true&api-version=$apiVersion"))
      case ("microsoft.storage", List("storageaccounts", a)) if m == "GET" =>
        Reply.json(200, accountJs(g.accounts.getOrElse(a, cloud.notFound("Microsoft.Storage/storageAccounts", s"${g.name}/$a"))))
      case ("microsoft.storage", List("storageaccounts", a, "listkeys")) if m == "POST" =>
        val account = g.accounts.getOrElse(a, cloud.notFound("Microsoft.Storage/storageAccounts", s"${g.name}/$a"))
        Reply.json(200, JsObject("key1" -> str(account.keys.head), "key2" -> str(account.keys(1))))
      case _ => fail(404, "InvalidResourceType", s"The resource type could not be found for ${request.method} ${request.path}.")
    }
  }

  private def deployment(g: Group, name: String): Deployment =
    g.deployments.getOrElse(name, fail(404, "DeploymentNotFound", s"Deployment '$name' could not be found."))

  private def groupJs(g: Group): JsObject = JsObject("id" -> str(s"/subscriptions/${cloud.subscription}/resourceGroups/${g.name}"), "name" -> str(g.name),
    "location" -> str(g.location), "tags" -> tagsJs(g.tags), "properties" -> JsObject("provisioningState" -> str("Succeeded")))

  private def deploymentJs(d: Deployment): JsObject = JsObject("id" -> str(d.id), "name" -> str(d.name), "properties" -> JsObject(
    "provisioningState" -> str(d.state), "timestamp" -> str(d.timestamp), "mode" -> str("Incremental"), "correlationId" -> str(UUID.nameUUIDFromBytes(d.id.getBytes(UTF_8)).toString),
    "parameters" -> JsObject(d.parameters.map { case (name, kind, value) => name -> JsObject(Map("type" -> str(kind)) ++ value.map("value" -> str(_))) }.toMap),
    "outputs" -> JsObject(d.outputs)))

  private def subnetJs(s: Subnet): JsObject = JsObject("id" -> str(s.id), "name" -> str(s.name), "properties" -> JsObject(
    "provisioningState" -> str("Succeeded"), "addressPrefix" -> str(s.prefix),
    "ipConfigurations" -> JsArray(cloud.configurationsIn(s).map { case (nic, c) => JsObject("id" -> str(s"${nic.id}/ipConfigurations/${c.name}")) }.toVector)))

  private def networkJs(n: Network): JsObject = JsObject("id" -> str(n.id), "name" -> str(n.name), "type" -> str("Microsoft.Network/virtualNetworks"),
    "location" -> str(n.location), "tags" -> tagsJs(n.tags), "properties" -> JsObject("provisioningState" -> str("Succeeded"),
      "addressSpace" -> JsObject("addressPrefixes" -> JsArray(n.prefixes.map(str).toVector)), "dhcpOptions" -> JsObject("dnsServers" -> JsArray()),
      "subnets" -> JsArray(n.subnets.map(subnetJs).toVector)))

  private def securityGroupJs(sg: SecurityGroup): JsObject = JsObject("id" -> str(sg.id), "name" -> str(sg.name), "type" -> str("Microsoft.Network/networkSecurityGroups"),
    "location" -> str(sg.location), "tags" -> tagsJs(sg.tags), "properties" -> JsObject("provisioningState" -> str("Succeeded"), "securityRules" -> sg.rules,
      "networkInterfaces" -> JsArray(cloud.interfaces.filter(_.securityGroupId.exists(_.equalsIgnoreCase(sg.id))).map(i => JsObject("id" -> str(i.id))).toVector)))

  private def interfaceJs(nic: Interface): JsObject = JsObject(Map("id" -> str(nic.id), "name" -> str(nic.name), "type" -> str("Microsoft.Network/networkInterfaces"),
    "location" -> str(nic.location), "properties" -> JsObject(Map(
      "provisioningState" -> str("Succeeded"), "primary" -> JsBoolean(nic.primary),
      "ipConfigurations" -> JsArray(nic.ipConfigurations.map(c => JsObject("id" -> str(s"${nic.id}/ipConfigurations/${c.name}"), "name" -> str(c.name),
        "properties" -> JsObject("provisioningState" -> str("Succeeded"), "privateIPAddress" -> str(c.address), "privateIPAllocationMethod" -> str(c.method),
          "subnet" -> JsObject("id" -> str(c.subnet.id)), "primary" -> JsBoolean(c.primary)))).toVector)) ++
      nic.securityGroupId.map(id => "networkSecurityGroup" -> JsObject("id" -> str(id))) ++
      nic.machineId.map(id => "virtualMachine" -> JsObject("id" -> str(id))))))

  private def accountJs(a: Account): JsObject = JsObject("id" -> str(a.id), "name" -> str(a.name), "type" -> str("Microsoft.Storage/storageAccounts"),
    "location" -> str(a.location), "tags" -> tagsJs(a.tags), "kind" -> str("Storage"),
    "sku" -> JsObject("name" -> str(a.sku), "tier" -> str(a.sku.takeWhile(_ != '_'))),
    "properties" -> JsObject("provisioningState" -> str("Succeeded"), "creationTime" -> str(a.created), "statusOfPrimary" -> str("available"),
      "primaryEndpoints" -> JsObject("blob" -> str(s"https://${a.name}$BlobSuffix/")),
      "encryption" -> JsObject("services" -> JsObject("blob" -> JsObject("enabled" -> JsBoolean(a.encrypted))), "keySource" -> str("Microsoft.Storage"))))

  private def machineJs(vm: Machine, instanceView: Boolean): JsObject = {
    val properties = Map(
      "vmId" -> str(vm.vmId),
      "hardwareProfile" -> JsObject("vmSize" -> str(vm.size)),
      "storageProfile" -> JsObject(
        "imageReference" -> vm.image,
        "osDisk" -> JsObject("osType" -> str("Linux"), "name" -> str(vm.osDiskName), "createOption" -> str("FromImage"),
          "vhd" -> JsObject("uri" -> str(vm.osDiskUri)), "caching" -> str("ReadWrite")),
        "dataDisks" -> JsArray(vm.dataDisks.map(d => JsObject("lun" -> JsNumber(d.lun), "name" -> str(d.name), "createOption" -> str(d.createOption),
          "vhd" -> JsObject("uri" -> str(d.uri)), "caching" -> str(d.caching), "diskSizeGB" -> JsNumber(d.sizeGb))).toVector)),
      "osProfile" -> JsObject("computerName" -> str(vm.computerName), "adminUsername" -> str(vm.adminUser),
        "linuxConfiguration" -> JsObject("disablePasswordAuthentication" -> JsBoolean(false)), "secrets" -> JsArray()),
      "networkProfile" -> JsObject("networkInterfaces" -> JsArray(vm.interfaces.map { case (id, primary) =>
        JsObject("id" -> str(id), "properties" -> JsObject("primary" -> JsBoolean(primary))) }.toVector)),
      "provisioningState" -> str("Succeeded")) ++
      vm.diagnostics.map(uri => "diagnosticsProfile" -> JsObject("bootDiagnostics" -> JsObject("enabled" -> JsBoolean(true), "storageUri" -> str(uri)))) ++
      (if (instanceView) Some("instanceView" -> JsObject("statuses" -> JsArray(
        JsObject("code" -> str("ProvisioningState/succeeded"), "level" -> str("Info"), "displayStatus" -> str("Provisioning succeeded")),
        JsObject("code" -> str(s"PowerState/${vm.power}"), "level" -> str("Info"), "displayStatus" -> str(s"VM ${vm.power}"))))) else None)
    JsObject(Map("id" -> str(vm.id), "name" -> str(vm.name), "type" -> str("Microsoft.Compute/virtualMachines"), "location" -> str(vm.location),
      "tags" -> tagsJs(vm.tags), "properties" -> JsObject(properties)) ++ vm.plan.map("plan" -> _))
  }

  // </editor-fold>

  // <editor-fold desc="Machines of the storage-cluster stand-in">

  private def machines(method: String, address: String, rest: List[String]): Reply = (method, rest, cloud.machineAt(address)) match {
    case (_, _, None) => Reply.text(404, s"No virtual machine has the address $address")
    case ("GET", Nil, Some(vm)) => Reply.json(200, JsObject("id" -> str(vm.vmId), "running" -> JsBoolean(vm.power == "running"),
      "startedAt" -> JsNumber(vm.startedAt), "devices" -> JsArray(vm.dataDisks.sortBy(_.lun).map(d =>
        JsObject("device" -> str(s"LUN 3.${d.lun}"), "sizeGb" -> JsNumber(d.sizeGb))).toVector)))
    case ("POST", List("halt"), Some(vm)) =>
      if (vm.power == "running") { vm.power = "stopped"; cloud.console(vm, "Halted by its operating system") }
      Reply(204)
    case _ => Reply.text(404, "Not found")
  }

  // </editor-fold>

  // <editor-fold desc="Blob storage">

  private def xmlError(e: AzureError): Reply =
    Reply(e.status, ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + <Error><Code>{e.code}</Code><Message>{e.message}</Message></Error>.toString).getBytes(UTF_8), "application/xml")

  private def xml(status: Int, body: Elem, headers: Map[String, String] = Map.empty): Reply =
    Reply(status, ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + Utility.trim(body).toString).getBytes(UTF_8), "application/xml", headers)

  /**
   * The string a SharedKey signature is made of: the verb, the standard headers (Content-Length
   * empty when 0), the x-ms- headers sorted, then /account/path and the sorted query parameters.
   */
  private def canonical(request: Request, account: String): String = {
    val standard = Seq("content-encoding", "content-language", "content-length", "content-md5", "content-type", "date",
      "if-modified-since", "if-match", "if-none-match", "if-unmodified-since", "range").map { h =>
      request.header(h).filterNot(v => h == "content-length" && v == "0").getOrElse("")
    }
    val msHeaders = request.headers.toSeq.filter(_._1.startsWith("x-ms-")).sortBy(_._1).map { case (k, v) => s"$k:$v" }
    val resource = (s"/$account${request.path}" +: request.query.toSeq.map { case (k, v) => k.toLowerCase -> v }.sortBy(_._1).map { case (k, v) => s"$k:$v" }).mkString("\n")
    (request.method +: standard ++: msHeaders :+ resource).mkString("\n")
  }

  private def blobService(accountName: String, request: Request): Reply = {
    val account = Try(cloud.account(accountName)).getOrElse(fail(404, "ResourceNotFound", "The specified resource does not exist."))
    val authorization = request.header("Authorization").getOrElse(fail(403, "NoAuthenticationInformation",
      "Server failed to authenticate the request. Please refer to the information in the www-authenticate header."))
    if (request.header("x-ms-date").isEmpty) fail(403, "AuthenticationFailed", "The x-ms-date header is required.")
    request.header("x-ms-version").getOrElse(fail(400, "MissingRequiredHeader", "An HTTP header that's mandatory for this request is not specified."))
    val signed = account.keys.exists { key =>
      val mac = Mac.getInstance("HmacSHA256")
      mac.init(new SecretKeySpec(Base64.getDecoder.decode(key), "HmacSHA256"))
      authorization == s"SharedKey $accountName:" + Base64.getEncoder.encodeToString(mac.doFinal(canonical(request, accountName).getBytes(UTF_8)))
    }
    if (!signed) fail(403, "AuthenticationFailed",
      "Server failed to authenticate the request. Make sure the value of Authorization header is formed correctly including the signature.")
    val endpoint = s"https://$accountName$BlobSuffix/"
    (request.method, request.segments, request.query.get("comp"), request.query.get("restype")) match {
      case ("GET", Nil, Some("list"), _) =>
        xml(200, <EnumerationResults ServiceEndpoint={endpoint}><Containers>{account.containers.keys.map(c =>
          <Container><Name>{c}</Name><Properties><Last-Modified>{timestamp()}</Last-Modified><LeaseStatus>unlocked</LeaseStatus></Properties></Container>)}</Containers><NextMarker/></EnumerationResults>)
      case ("GET", List(c), Some("list"), Some("container")) =>
        val withSnapshots = request.query.get("include").exists(_.split(',').contains("snapshots"))
        xml(200, <EnumerationResults ServiceEndpoint={endpoint} ContainerName={c}><Blobs>{cloud.container(account, c).values.flatMap { b =>
          val versions: Seq[Option[String]] = (if (withSnapshots) b.snapshots.map(Some(_)) else Nil) :+ None
          versions.map { snapshot =>
            <Blob><Name>{b.name}</Name>{snapshot.map(s => <Snapshot>{s}</Snapshot>).toSeq}<Properties><Content-Length>{b.bytes}</Content-Length><BlobType>PageBlob</BlobType><LeaseStatus>{if (b.lease.isDefined) "locked" else "unlocked"}</LeaseStatus></Properties></Blob>
          }
        }}</Blobs><NextMarker/></EnumerationResults>)
      case ("GET", c :: blob, None, _) if blob.nonEmpty =>
        val b = cloud.blob(account, c, blob.mkString("/"))
        request.query.get("snapshot").filterNot(b.snapshots.contains).foreach(_ => fail(404, "BlobNotFound", "The specified blob does not exist."))
        Reply(200, b.content, "application/octet-stream", Map("x-ms-blob-type" -> "PageBlob"))
      case ("PUT", c :: blob, Some("snapshot"), _) if blob.nonEmpty =>
        val at = cloud.snapshot(cloud.blob(account, c, blob.mkString("/")))
        Reply(201, headers = Map("x-ms-snapshot" -> at))
      case ("DELETE", c :: blob, None, _) if blob.nonEmpty =>
        cloud.deleteBlob(account, c, blob.mkString("/"), request.header("x-ms-delete-snapshots").contains("include"))
        Reply(202)
      case _ => fail(400, "UnsupportedHttpVerb", s"The resource doesn't support the specified HTTP verb ${request.method} or query.")
    }
  }

  // </editor-fold>
}
