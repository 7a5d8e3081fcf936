/*
 * Drives the AWS HA working-environment REST endpoints as a logged-in user and checks status codes
 * and JSON fields with JUnit asserts. The companion's lazy pair is built by whichever test first
 * touches it. It creates a user, reads the VPC, its subnets and route tables into network for
 * createRequest, posts the pair and polls until it is ON. Every pair created, the private-IP one
 * included, is appended to made, so the AfterClass hook deletes them all and waits for 404. Pair
 * keeps only ids, so each status or haProperties read is a fresh GET.
 */
package com.soltevo.oncloud.rest.ha

import java.util.UUID

import com.soltevo.oncloud.server.{Caller, Reply, TestOccm}
import org.junit.Assert._
import org.junit.{AfterClass, Test}
import spray.json.DefaultJsonProtocol._
import spray.json._

/**
 * An AWS HA pair in floating-IP mode through REST against the stand-ins (AWS with the connectivity
 * probes and the mediator answering at their instances' addresses, the cluster API): its create to
 * ON with its mediator, and a change of its route tables. The pair is created once for both, and
 * deleted after them (the tests share the program), as is a pair in private-IP mode.
 */
class AwsHaWorkingEnvironmentTest {

  import AwsHaWorkingEnvironmentTest._

  @Test
  def aPairIsCreatedToOnWithItsMediator(): Unit = {
    // Touching pair forces the lazy creation if this test runs first; haProperties is read once so
    // the assertions below check one snapshot.
    val ha = pair.haProperties
    assertEquals("ON", pair.status)
    assertEquals(JsNumber(0), ha("mediatorStatus").asJsObject.fields("statusCode"))
    assertEquals(JsString("FloatingIP"), ha("failoverMode"))
    // The pair was created with only network("main") in routeTableIds. The route-table test keeps
    // main among its two tables, so this holds in either test order.
    assertTrue(ha("routeTables").asInstanceOf[JsArray].elements.contains(JsString(pair.mainTable)))
    // This is the pair's own request with a cluster floating IP the server refuses, so the create
    // fails at once with 400 and that message instead of 202.
    val inVpc = pair.user.call("POST", "aws/ha/working-environments", createRequest("hapairbad", "127.31.250.10"))
    assertEquals((400, "Floating IPs contain reserved IP address"), (inVpc.status, inVpc.field("message")))
  }

  @Test
  def theRouteTablesThatCarryTheFloatingIpsChange(): Unit = {
    // Sets the main and the non-main table; the read-back must equal this array in the same order.
    val both = JsArray(JsString(pair.mainTable), JsString(pair.localTable))
    assertEquals(204, pair.user.call("PUT", s"aws/ha/working-environments/${pair.id}/route-tables", s"""{"routeTableIds": $both}""").status)
    assertEquals(both, pair.haProperties("routeTables"))
    // An unknown table id is refused with 400.
    assertEquals(400, pair.user.call("PUT", s"aws/ha/working-environments/${pair.id}/route-tables", """{"routeTableIds": ["rtb-none"]}""").status)
  }

  @Test
  def inPrivateIpModeTheDataAndClusterManagementLifsTakeTheSubnetNetmask(): Unit = {
    // Creating a second pair in PrivateIP mode needs network to be filled, which reading pair.user
    // has already done.
    val created = pair.user.call("POST", "aws/ha/working-environments", createRequest("haprivtest", "192.168.200.20", "PrivateIP"))
    assertEquals(created.body, 202, created.status)
    val privatePair = new Pair(pair.user, created.field("publicId"), pair.mainTable, pair.localTable)
    // The pair is registered before the wait, so AfterClass deletes it even if the wait fails.
    made :+= privatePair
    TestOccm.waitFor("the private-IP pair ON", 600)(privatePair.status == "ON")
    // Flattens the lifs of every node into their field maps and keeps the Data and Cluster
    // Management ones; three are expected.
    val lifs = ok(pair.user.call("GET", s"aws/ha/working-environments/${privatePair.id}?fields=ontapClusterProperties")).asJsObject.fields("ontapClusterProperties")
      .asJsObject.fields("nodes").convertTo[Seq[JsObject]].flatMap(_.fields("lifs").convertTo[Seq[JsObject]]).map(_.fields)
      .filter(lif => Set("Data", "Cluster Management")(lif("lifType").convertTo[String]))
    // the stand-in's default subnets are /20
    assertEquals(Seq.fill(3)(JsString("255.255.240.0")), lifs.map(_("netmask")))
  }
}

object AwsHaWorkingEnvironmentTest {

  /**
   * Asserts a 2xx status, with the body as the failure message, and returns the parsed JSON; for
   * example 204 / 100 == 2.
   */
  private def ok(reply: Reply): JsValue = {
    assertTrue(reply.body, reply.status / 100 == 2)
    reply.json
  }

  /**
   * Handle on a working environment by public id; it holds no other state, so every accessor asks
   * the server again.
   */
  class Pair(val user: Caller, val id: String, val mainTable: String, val localTable: String) {
    /**
     * One GET with both status and haProperties; status and haProperties each call it separately.
     */
    def fields: Map[String, JsValue] = ok(user.call("GET", s"aws/ha/working-environments/$id?fields=status,haProperties")).asJsObject.fields

    /**
     * Returns the nested status string when status is an object and "" for any other JSON value,
     * so a poll loop keeps waiting instead of throwing.
     */
    def status: String = fields("status") match {
      case status: JsObject => status.fields("status").convertTo[String]
      case _ => ""
    }

    def haProperties: Map[String, JsValue] = fields("haProperties").asJsObject.fields
  }

  /**
   * Filled by the lazy pair; createRequest reads it, so a call before pair is built throws
   * NoSuchElementException on the missing key.
   */
  private var network: Map[String, String] = Map()

  /**
   * Only the name, the cluster floating IP and the failover mode vary between calls; the data
   * floating IPs and everything else are fixed.
   */
  def createRequest(name: String, clusterFloatingIp: String, failoverMode: String = "FloatingIP"): String =
    s"""{"name": "$name", "svmPassword": "Svm-pass123", "vpcId": "${network("vpc")}", "region": "us-west-2", "tenantId": "${network("tenant")}",
       | "ebsVolumeSize": {"size": 100, "unit": "GB"}, "ebsVolumeType": "gp2", "dataEncryptionType": "NONE", "skipSnapshots": true,
       | "vsaMetadata": {"ontapVersion": "ONTAP-9.1.T1.ha", "licenseType": "standard-paygo", "instanceType": "m4.2xlarge"},
       | "haParams": {"node1SubnetId": "${network("subnet1")}", "node2SubnetId": "${network("subnet2")}", "mediatorSubnetId": "${network("subnet3")}",
       |  "clusterFloatingIP": "$clusterFloatingIp", "dataFloatingIP": "192.168.200.11", "dataFloatingIP2": "192.168.200.12",
       |  "mediatorKeyPairName": "key-us-west-2", "routeTableIds": ["${network("main")}"], "failoverMode": "$failoverMode"}}""".stripMargin

  /**
   * Created at most once for the class. If the initializer throws, the lazy val stays unset and
   * the next access runs it again.
   */
  lazy val pair: Pair = {
    val admin = TestOccm.admin
    // A random eight-character suffix keeps the email unique.
    val email = s"ha-${UUID.randomUUID.toString.take(8)}@oncloud.test"
    assertEquals(200, admin.call("POST", "users", s"""{"firstName": "Ha", "lastName": "User", "email": "$email", "roleId": "Role-1", "password": "Ha-pass1",
         | "accessKey": "AKIA${UUID.randomUUID.toString.replace("-", "").take(16).toUpperCase}", "secretKey": "${UUID.randomUUID}"}""".stripMargin).status)
    val user = Caller.login(email, "Ha-pass1")
    // Takes the first VPC of us-west-2; its first three subnets become the node1, node2 and
    // mediator subnets.
    val vpc = ok(user.call("GET", "aws/ha/metadata/vpcs?region=us-west-2")).asInstanceOf[JsArray].elements.head.asJsObject.fields
    val subnets = vpc("subnets").asInstanceOf[JsArray].elements.map(_.asJsObject.fields("subnetId").convertTo[String])
    // Partitions the route tables into main ones (_1) and the rest (_2); the first main table goes
    // into the request and the first other one becomes localTable.
    val tables = ok(user.call("GET", s"aws/ha/metadata/route-tables?region=us-west-2&vpcId=${vpc("vpcId").convertTo[String]}")).asInstanceOf[JsArray]
      .elements.map(_.asJsObject.fields).partition(_("main") == JsTrue)
    // The tenant is the first one admin lists.
    network = Map("vpc" -> vpc("vpcId").convertTo[String], "tenant" -> ok(admin.call("GET", "tenants")).asInstanceOf[JsArray].elements.head.asJsObject.fields("publicId").convertTo[String],
      "subnet1" -> subnets.head, "subnet2" -> subnets(1), "subnet3" -> subnets(2), "main" -> tables._1.head("id").convertTo[String])
    val created = user.call("POST", "aws/ha/working-environments", createRequest("hapairtest", "192.168.200.10"))
    assertEquals(created.body, 202, created.status)
    val pair = new Pair(user, created.field("publicId"), network("main"), tables._2.head("id").convertTo[String])
    made :+= pair
    // Polls every 2 s for up to 600000 ms and stops early once the GET stops answering 200. The
    // pair is returned whatever its status, and the tests' own assertions check it.
    val deadline = System.currentTimeMillis + 600000
    while (user.call("GET", s"aws/ha/working-environments/${pair.id}?fields=status").status == 200 && pair.status != "ON" && System.currentTimeMillis < deadline)
      Thread.sleep(2000)
    pair
  }

  /**
   * Every pair created in this class, in creation order.
   */
  private var made: Seq[Pair] = Seq()

  /**
   * Runs after all tests. It issues each DELETE without checking its status, then polls every 2 s
   * for up to 120000 ms until the GET answers 404, one pair after another; with nothing in made it
   * does nothing.
   */
  @AfterClass
  def deleteThePair(): Unit = made foreach { pair =>
    pair.user.call("DELETE", s"aws/ha/working-environments/${pair.id}")
    val deadline = System.currentTimeMillis + 120000
    while (pair.user.call("GET", s"aws/ha/working-environments/${pair.id}").status != 404 && System.currentTimeMillis < deadline) Thread.sleep(2000)
  }
}
