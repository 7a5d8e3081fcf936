/*
 * Drives the program's REST API through the lazily prepared `admin` Caller. Two working
 * environments are lazy vals created on first use and shared by every test that names them, so
 * tests see one another's changes: `std` (standard license, m4.2xlarge) and `explore` (explore
 * license, m4.xlarge, created with vol_first). Asynchronous jobs are sent through `accepted`,
 * which resends while another operation holds the environment (409). Their outcome is then polled
 * with TestOccm.waitFor over `status`, `describe` or `audit`. `str` and `field` read spray-json
 * objects, and `createRequest`/`created` build the create body to which callers add fields.
 */
package com.soltevo.oncloud.workingenvironment

import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets.UTF_8

import com.soltevo.oncloud.server.{Caller, Reply, TestOccm}
import org.apache.commons.io.IOUtils
import com.soltevo.oncloud.server.TestOccm.waitFor
import org.junit.Assert._
import org.junit.Test
import spray.json.DefaultJsonProtocol._
import spray.json._

/**
 * The single-node AWS VSA jobs through the program's REST API (TestOccm) against the AWS stand-in
 * (with the connectivity probe on its instances), the cluster stand-in on its instances, and the
 * IPA and LDAP stand-ins: each test drives one job to its result and one harmless mistake.
 */
class AwsVsaTest {

  import AwsVsaTest._

  @Test
  def createdVsasRunOnTheirEbsVolumes(): Unit = {
    // Filtered to the two shared ids because the list may also hold environments made by other
    // tests.
    val list = admin.call("GET", "vsa/working-environments?fields=status,awsProperties").json.convertTo[Seq[JsObject]]
    val created = list.filter(w => Set(std, explore).contains(str(w, "publicId")))
    assertEquals(Seq("ON", "ON"), created.map(w => str(field(w, "status"), "status")))
    assertEquals("true", admin.call("GET", "working-environments/exists/vsastd").body)
    val aggregate = admin.call("GET", s"vsa/aggregates?workingEnvironmentId=$std").json.convertTo[Seq[JsObject]].find(str(_, "name") == "aggr1").get
    val ebs = field(aggregate, "providerVolumes").convertTo[Seq[JsObject]]
    // Each aggregate disk matches an EBS volume by device, in the same order.
    assertEquals(ebs.map(str(_, "device")), field(aggregate, "disks").convertTo[Seq[JsObject]].map(str(_, "device")))
    assertTrue(str(admin.call("GET", s"vsa/volumes?workingEnvironmentId=$explore").json.convertTo[Seq[JsObject]]
      .find(str(_, "name") == "vol_first").get, "mountPoint").endsWith(":/vol_first"))
    // A second create named vsastd is refused at once.
    assertEquals(400, createRequest("vsastd", "standard-paygo", "m4.2xlarge").status)
  }

  @Test
  def createRequestParametersAreThoseOfTheCreate(): Unit = {
    // The stored parameters of vsastd's create: its name and license come back, while the
    // svmPassword it sent does not.
    val parameters = field(admin.call("GET", s"vsa/working-environments/$std/create-request-parameters").json, "parameters")
    assertEquals(("vsastd", "standard-paygo"), (str(parameters, "name"), str(field(parameters, "vsaMetadata"), "licenseType")))
    assertFalse(parameters.asJsObject.fields.contains("svmPassword"))
  }

  @Test
  def stopTakesTheClusterDownAndStartBringsItBack(): Unit = {
    // createRequest returns as soon as the job is accepted, so the task list below is read while
    // the create still runs.
    val vsa = createRequest("vsastop", "explore-paygo", "m4.xlarge").field("publicId")
    // while it is created, the running tasks give it once as its resource does: not nested in its tenant, no user's password
    val tasks = admin.call("GET", "occm/system/tasks")
    // collect keeps only contextual data whose publicId is this VSA, so exactly one task must name
    // it "vsastop"; the response body is the failure message.
    assertEquals(tasks.body, Seq("vsastop"), tasks.json.convertTo[Seq[JsObject]].map(field(_, "contextualData")).collect { case we: JsObject if str(we, "publicId") == vsa => str(we, "name") })
    assertFalse(tasks.body, tasks.body.contains("password"))
    waitFor(s"$vsa ON")(status(vsa) == "ON")
    assertEquals(202, accepted("POST", s"vsa/working-environments/$vsa/stop?takeSnapshots=false").status)
    waitFor(s"$vsa OFF")(status(vsa) == "OFF")
    // Stopping a VSA that is already OFF is refused.
    assertEquals(400, admin.call("POST", s"vsa/working-environments/$vsa/stop?takeSnapshots=false").status)
    assertEquals(202, accepted("POST", s"vsa/working-environments/$vsa/start").status)
    waitFor(s"$vsa ON")(status(vsa) == "ON")
    assertEquals(202, accepted("DELETE", s"vsa/working-environments/$vsa").status)
    // The exists call answers the body "false" once the delete has finished.
    waitFor(s"$vsa deleted")(admin.call("GET", "working-environments/exists/vsastop").body == "false")
  }

  @Test
  def licenseInstanceTypeAndWritingSpeedChange(): Unit = {
    // An unknown license type is refused synchronously, before any job starts.
    val wrong = admin.call("PUT", s"vsa/working-environments/$std/license-instance-type", """{"instanceType": "m4.4xlarge", "licenseType": "no-such"}""")
    assertEquals(400, wrong.status)
    assertEquals(202, accepted("PUT", s"vsa/working-environments/$std/license-instance-type", """{"instanceType": "m4.4xlarge", "licenseType": "premium-paygo"}""").status)
    // Waits until the VSA is back ON and reports the new instance type.
    waitFor("m4.4xlarge")(status(std) == "ON" && instanceType(std) == "m4.4xlarge")
    assertEquals(202, accepted("PUT", s"vsa/working-environments/$std/writing-speed", """{"writingSpeedState": "HIGH"}""").status)
    waitFor("writing speed HIGH")(status(std) == "ON" && str(field(describe(std, "clusterProperties"), "clusterProperties"), "writingSpeedState") == "HIGH")
  }

  @Test
  def svmRenamePasswordTagsAndNetworkOptimization(): Unit = {
    assertEquals(204, admin.call("PUT", s"vsa/working-environments/$explore/svm", """{"svmName": "svm_renamed"}""").status)
    assertEquals(Seq("svm_renamed"), field(describe(explore, "svms"), "svms").convertTo[Seq[JsObject]].map(str(_, "name")))
    // Renaming to the name it already has is refused.
    assertEquals(400, admin.call("PUT", s"vsa/working-environments/$explore/svm", """{"svmName": "svm_renamed"}""").status)
    assertEquals(204, admin.call("PUT", s"vsa/working-environments/$explore/set-password", """{"password": "Changed123"}""").status)
    assertEquals("ON", status(explore))
    assertEquals(204, admin.call("PUT", s"vsa/working-environments/$explore/networkOptimization", """{"optimize": true}""").status)
    val tags = """{"tags": [{"tagKey": "team", "tagValue": "finance"}]}"""
    assertEquals(204, admin.call("PUT", s"vsa/working-environments/$explore/user-tags", tags).status)
    assertEquals(tags.parseJson, admin.call("GET", s"vsa/working-environments/$explore/user-tags").json)
    // Worked: builds {"tags": [{"tagKey": "k1"},…,{"tagKey": "k5"}]}; five tags are refused with
    // 400.
    val five = (1 to 5).map(i => s"""{"tagKey": "k$i"}""").mkString("""{"tags": [""", ",", "]}")
    assertEquals(400, admin.call("PUT", s"vsa/working-environments/$explore/user-tags", five).status)
  }

  @Test
  def imageUpdateBootsTheNewRelease(): Unit = {
    // Waits until the image list marks 9.2.0 as current.
    assertEquals(202, accepted("POST", s"vsa/working-environments/$explore/update-image",
      """{"updateType": "EXTERNAL_FILE", "updateParameter": "http://images.example.com/ontap/9.2.0/image.tgz"}""").status)
    waitFor("release 9.2.0")(status(explore) == "ON" &&
      admin.call("GET", s"vsa/working-environments/$explore/ontap-available-images").json.convertTo[Seq[JsObject]]
        .exists(i => str(i, "version") == "9.2.0" && field(i, "isCurrent") == JsTrue))
    // The reply is not checked: the failure of image "image9" is awaited in the audit as a failed
    // "Update System Image".
    admin.call("POST", s"vsa/working-environments/$explore/update-image", """{"updateType": "LOCAL_IMAGE", "updateParameter": "image9"}""")
    waitFor("failed local image")(audit(explore).exists(g => str(g, "actionName") == "Update System Image" && str(g, "status") == "Failed"))
  }

  @Test
  def occmProvidedImageOnceTheTenantHasAnNssAccount(): Unit = {
    // A tenant of its own, so the NSS account set below does not touch the shared tenant's VSAs.
    val own = admin.call("POST", "tenants", """{"name": "Upgrades", "description": "t", "costCenter": "cc"}""").field("publicId")
    val vsa = created("vsaupd", "standard-paygo", "m4.2xlarge", tenantId = own)
    def eligibility = admin.call("GET", s"vsa/working-environments/$vsa/update-eligibility").field("eligibilityResponse")
    assertEquals("NSS_NOT_EXISTS", eligibility)
    // Refreshes the image metadata, after which ONTAP-9.1.1.T1 must be offered to this 9.1.T1 VSA.
    assertEquals(204, admin.call("POST", "occm/system/cloud-ontap-update-image-metadata").status)
    def offered = admin.call("GET", s"vsa/working-environments/$vsa/occm-provided-upgrade-versions").json.convertTo[Seq[JsObject]].map(str(_, "imageVersion"))
    waitFor("9.1.1 offered")(offered == Seq("ONTAP-9.1.1.T1"))
    val account = TestOccm.ipaAccounts.nss.head
    assertEquals(200, admin.call("PUT", s"tenants/$own/nss-keys", s"""{"nssUserName": "${account.user}", "nssPassword": "${account.password}"}""").status)
    // the tenant's VSAs are registered with its new NSS account
    waitFor("eligible")(eligibility == "VALID")
    assertEquals(202, accepted("POST", s"vsa/working-environments/$vsa/update-image", """{"updateType": "OCCM_PROVIDED", "updateParameter": "ONTAP-9.1.1.T1"}""").status)
    waitFor("release 9.1.1")(status(vsa) == "ON" && admin.call("GET", s"vsa/working-environments/$vsa/ontap-available-images").json
      .convertTo[Seq[JsObject]].exists(i => str(i, "version") == "9.1.1" && field(i, "isCurrent") == JsTrue))
    // Once the VSA runs 9.1.1, nothing more is offered.
    assertEquals(Nil, offered)
  }

  @Test
  def supportRegistrationAndLicenseFile(): Unit = {
    val account = TestOccm.ipaAccounts.nss.head
    // Sets the account on the shared tenant, the one std belongs to.
    assertEquals(200, admin.call("PUT", s"tenants/$tenant/nss-keys", s"""{"nssUserName": "${account.user}", "nssPassword": "${account.password}"}""").status)
    // a VSA created while its tenant has an NSS account is registered at once
    def registration = admin.call("GET", s"vsa/working-environments/$std/support-registration").field("status")
    // registration is re-read on each use: if std was created before the tenant had an account,
    // registering now must succeed. Either way it must then read registered, and a second
    // registration is refused.
    if (registration != "registered") assertEquals(200, admin.call("POST", s"vsa/working-environments/$std/support-registration").status)
    assertEquals("registered", registration)
    assertEquals(400, admin.call("POST", s"vsa/working-environments/$std/support-registration").status)
    // Sent with upload as a one-part multipart body; parse-license-file returns the serial, and
    // text that is not a license gives 400.
    val license = """{"statusResp": {"serialNumber": "90120130000000000042", "contractEnd": "2030-12-31"}}"""
    assertEquals(204, upload(s"vsa/working-environments/$std/upload-license-file", license).status)
    assertEquals("90120130000000000042", upload("vsa/working-environments/parse-license-file", license).field("serialNumber"))
    assertEquals(400, upload("vsa/working-environments/parse-license-file", "not a license").status)
  }

  @Test
  def cifsJoinsTheDirectoryOrAWorkgroup(): Unit = {
    // wrong AD password gives 400, TestOccm.DirectoryPassword gives 204.
    def join(password: String) = admin.call("POST", s"vsa/working-environments/$std/cifs",
      s"""{"dnsDomain": "oncloud.local", "ipAddresses": ["127.0.0.1"], "netBIOS": "VSASTD", "organizationalUnit": "CN=Computers",
         | "activeDirectoryDomain": "oncloud.local", "activeDirectoryUsername": "diruser", "activeDirectoryPassword": "$password"}""".stripMargin)
    assertEquals(400, join("not-the-password").status)
    assertEquals(204, join(TestOccm.DirectoryPassword).status)
    assertEquals("domain", str(admin.call("GET", s"vsa/working-environments/$std/cifs").json.convertTo[Seq[JsObject]].head, "authenticationType"))
    // explore joins a workgroup instead, which the cifs listing then reports.
    assertEquals(204, admin.call("POST", s"vsa/working-environments/$explore/cifs-workgroup", """{"serverName": "EXPCIFS", "workgroupName": "LAB"}""").status)
    assertEquals("workgroup", str(admin.call("GET", s"vsa/working-environments/$explore/cifs").json.convertTo[Seq[JsObject]].head, "authenticationType"))
  }

  @Test
  def theClusterSendsItsConfigurationBackupOffBox(): Unit = {
    assertEquals(204, admin.call("PUT", s"vsa/working-environments/$explore/offbox").status)
    def cluster = field(describe(explore, "clusterProperties"), "clusterProperties")
    assertEquals(JsTrue, field(cluster, "offboxTarget"))
    // cluster is re-read on each poll; lastModifiedOffbox turns non-null once a backup has been
    // sent.
    waitFor("configuration backup")(cluster.asJsObject.fields.get("lastModifiedOffbox").exists(_ != JsNull))
  }

  @Test
  def schedulesAreKept(): Unit = {
    // Two schedules, one disabled with no entries; the GET returns exactly the "schedules" array.
    val schedules = """{"schedules": [{"name": "Weekdays", "enabled": true, "schedule": [{"stop": {"day": 1, "hour": 19, "minute": 30}, "start": {"day": 2, "hour": 7, "minute": 0}}]},
                      | {"name": "Weekend", "enabled": false, "schedule": []}]}""".stripMargin
    assertEquals(204, admin.call("PUT", s"vsa/working-environments/$std/schedules", schedules).status)
    assertEquals(schedules.parseJson.asJsObject.fields("schedules"), admin.call("GET", s"vsa/working-environments/$std/schedules").json)
    // An empty schedule list is refused.
    assertEquals(400, admin.call("PUT", s"vsa/working-environments/$std/schedules", """{"schedules": []}""").status)
  }

  @Test
  def aggregatesAreBuiltFromNewEbsVolumes(): Unit = {
    // None while aggr2 does not exist, otherwise its disk count.
    def disks = admin.call("GET", s"vsa/aggregates?workingEnvironmentId=$explore").json.convertTo[Seq[JsObject]]
      .find(str(_, "name") == "aggr2").map(a => field(a, "disks").convertTo[Seq[JsObject]].size)
    // One 100 GB gp2 volume first, then one more disk: the count goes 1 → 2.
    assertEquals(202, accepted("POST", "vsa/aggregates",
      s"""{"name": "aggr2", "workingEnvironmentId": "$explore", "numberOfDisks": 1, "diskSize": {"size": 100, "unit": "GB"}, "providerVolumeType": "gp2"}""").status)
    waitFor("aggr2")(disks.contains(1))
    assertEquals(202, accepted("POST", s"vsa/aggregates/$explore/aggr2/disks", """{"numberOfDisks": 1}""").status)
    waitFor("aggr2 grown")(disks.contains(2))
    // Deleting aggr1 is refused.
    assertEquals(400, admin.call("DELETE", s"vsa/aggregates/$explore/aggr1").status)
    assertEquals(202, accepted("DELETE", s"vsa/aggregates/$explore/aggr2").status)
    waitFor("aggr2 deleted")(disks.isEmpty)
  }

  @Test
  def volumesAreCreatedChangedClonedAndDeleted(): Unit = {
    def volumes = admin.call("GET", s"vsa/volumes?workingEnvironmentId=$std").json.convertTo[Seq[JsObject]].map(v => str(v, "name") -> v).toMap
    for ((name, size, thin) <- Seq(("vol_a", 100, false), ("vol_b", 20, true)))
      assertEquals(202, accepted("POST", "vsa/volumes", s"""{"workingEnvironmentId": "$std", "svmName": "svm_vsastd", "aggregateName": "aggr1",
        | "name": "$name", "size": {"size": $size, "unit": "GB"}, "snapshotPolicyName": "default", "enableThinProvisioning": $thin,
        | "exportPolicyInfo": {"policyType": "custom", "ips": ["10.0.0.0/8"]}}""".stripMargin).status)
    waitFor("two volumes")(Set("vol_a", "vol_b").subsetOf(volumes.keySet))
    // a sync to S3 is refused while the working environment is not synced to Cloud Sync
    assertEquals(400, accepted("POST", "vsa/volumes", s"""{"workingEnvironmentId": "$std", "svmName": "svm_vsastd", "aggregateName": "aggr1",
      | "name": "vol_s3", "size": {"size": 20, "unit": "GB"}, "snapshotPolicyName": "default", "enableThinProvisioning": true,
      | "exportPolicyInfo": {"policyType": "custom", "ips": ["10.0.0.0/8"]}, "syncToS3": true}""".stripMargin).status)
    assertEquals(204, admin.call("PUT", s"vsa/volumes/$std/svm_vsastd/vol_a", """{"snapshotPolicyName": "none"}""").status)
    // volumes is re-read on each use, so this sees the change just made.
    assertEquals("none", str(volumes("vol_a"), "snapshotPolicy"))
    assertEquals(400, admin.call("PUT", s"vsa/volumes/$std/svm_vsastd/vol_a", """{"snapshotPolicyName": "no-such"}""").status)
    assertEquals(204, admin.call("POST", s"vsa/volumes/$std/svm_vsastd/vol_a/clone", """{"newVolumeName": "vol_a_clone"}""").status)
    assertEquals("vol_a", str(volumes("vol_a_clone"), "parentVolumeName"))
    assertEquals(200, admin.call("GET", s"vsa/volumes/$std/svm_vsastd/vol_a/snapshots").status)
    // vol_a stays; its clone and vol_b are deleted.
    for (name <- Seq("vol_a_clone", "vol_b")) assertEquals(202, accepted("DELETE", s"vsa/volumes/$std/svm_vsastd/$name").status)
    waitFor("volumes deleted")(!volumes.contains("vol_b") && !volumes.contains("vol_a_clone"))
    // The SVM name is read back because another test renames explore's SVM.
    val svm = str(field(describe(explore, "svms"), "svms").convertTo[Seq[JsObject]].head, "name")
    // The reply is not checked: the refusal of 3000 GB is awaited in the audit as a failed "Create
    // Volume".
    admin.call("POST", "vsa/volumes", s"""{"workingEnvironmentId": "$explore", "svmName": "$svm", "aggregateName": "aggr1",
      | "name": "vol_big", "size": {"size": 3000, "unit": "GB"}, "snapshotPolicyName": "default"}""".stripMargin)
    waitFor("too large a volume refused")(audit(explore).exists(g => str(g, "actionName") == "Create Volume" && str(g, "status") == "Failed"))
  }

  @Test
  def liveStackIsDiscoveredAndRecovered(): Unit = {
    val vsa = std
    // After a local delete, discover in us-west-2 must list the stack under the same publicId.
    assertEquals(202, accepted("DELETE", s"vsa/working-environments/$vsa?localDelete=true").status)
    waitFor("discovered")(admin.call("GET", "vsa/discover?region=us-west-2").json.convertTo[Seq[JsObject]].exists(str(_, "publicId") == vsa))
    val stack = admin.call("GET", "vsa/discover?region=us-west-2").json.convertTo[Seq[JsObject]].find(str(_, "publicId") == vsa).get
    // The stack id comes from discover; "Netapp123" is the svmPassword createRequest sends, so
    // only it recovers the VSA, which must then be ON for the tests that use std afterwards.
    def recover(password: String) = admin.call("POST", "vsa/recover",
      s"""{"region": "us-west-2", "stackId": "${str(stack, "stackId")}", "clusterCredentials": {"userName": "admin", "password": "$password"}, "tenantId": "$tenant"}""")
    assertEquals(400, recover("wrong-pass1").status)
    assertEquals(200, recover("Netapp123").status)
    assertEquals("ON", status(vsa))
  }

  @Test
  def managedVolumesAndTheirInstance(): Unit = {
    val account = TestOccm.ipaAccounts.nss.head
    // Any status below 300 counts as success.
    assertTrue(admin.call("PUT", "managed/aws/vsa/volumes/nss-keys", s"""{"nssUserName": "${account.user}", "nssPassword": "${account.password}"}""").status < 300)
    assertEquals(204, admin.call("PUT", "managed/aws/vsa/volumes/ontap-cloud-password", """{"ontapCloudPassword": "Managed123"}""").status)
    val vpc = admin.call("GET", "vsa/metadata/vpcs?region=us-west-2").json.convertTo[Seq[JsObject]].head
    // A managed-volume request placed in the first VPC of us-west-2 and its first subnet.
    def request(name: String, gb: Int) = s"""{"name": "$name", "size": {"size": $gb, "unit": "GB"}, "diskType": "gp2", "region": "us-west-2",
      | "vpcId": "${str(vpc, "vpcId")}", "subnetId": "${str(field(vpc, "subnets").convertTo[Seq[JsObject]].head, "subnetId")}"}""".stripMargin
    def volumes = field(admin.call("GET", "managed/aws/vsa/volumes").json, "volumes").convertTo[Seq[JsObject]].map(v => str(v, "name") -> v).toMap
    assertEquals(202, accepted("POST", "managed/aws/vsa/volumes", request("mv_one", 100)).status)
    waitFor("mv_one online")(volumes.get("mv_one").exists(str(_, "status") == "ONLINE"))
    // A volume id begins with its instance id, up to the first ':'.
    val instance = str(volumes("mv_one"), "id").takeWhile(_ != ':')
    assertTrue(admin.call("GET", "managed/aws/vsa/instances").body.contains(instance))
    // The placement call must put mv_two on the instance that already holds mv_one.
    assertEquals(instance, str(field(admin.call("POST", "managed/aws/vsa/volumes/possible-placement", request("mv_two", 50)).json, "vsaAndVolume"), "vsaId"))
    assertEquals(202, accepted("POST", "managed/aws/vsa/volumes", request("mv_two", 50)).status)
    waitFor("mv_two online")(volumes.get("mv_two").exists(str(_, "status") == "ONLINE"))
    val two = str(volumes("mv_two"), "id")
    // A quote for st1 is given; an unknown disk type gives 400.
    assertEquals(200, admin.call("POST", s"managed/aws/vsa/volumes/$two/quote", """{"diskType": "st1"}""").status)
    assertEquals(400, admin.call("POST", s"managed/aws/vsa/volumes/$two/quote", """{"diskType": "floppy"}""").status)
    assertEquals(202, accepted("DELETE", s"managed/aws/vsa/volumes/$two").status)
    waitFor("mv_two deleted")(!volumes.contains("mv_two"))
    assertTrue(admin.call("GET", s"managed/aws/vsa/instances/$instance/target-instance-types").body.contains("m4.2xlarge"))
    // t2.micro is refused as a target type.
    assertEquals(400, admin.call("PUT", s"managed/aws/vsa/instances/$instance/instance-type", """{"instanceType": "t2.micro"}""").status)
    assertEquals(202, accepted("PUT", s"managed/aws/vsa/instances/$instance/instance-type", """{"instanceType": "m4.2xlarge"}""").status)
    waitFor("m4.2xlarge instance")(str(admin.call("GET", s"managed/aws/vsa/instances/$instance").json.convertTo[Seq[JsObject]].head, "instanceType") == "m4.2xlarge")
  }

  @Test
  def vsaVolumesSyncToABucket(): Unit = {
    TestOccm.s3.createBucket("sync-target")
    val user = admin.call("GET", "auth/current-user").field("publicId")
    // After signup, a login with the wrong password gives 400.
    assertEquals(204, admin.call("POST", s"cloudsync/signup?userId=$user", """{"email": "sync@oncloud.test", "password": "Sync-pass1"}""").status)
    assertEquals(400, admin.call("POST", s"cloudsync/login?userId=$user", """{"email": "sync@oncloud.test", "password": "Wrong-pass1"}""").status)
    assertTrue(admin.call("GET", s"cloudsync/buckets?userId=$user").body.contains("sync-target"))
    val vpc = admin.call("GET", "vsa/metadata/vpcs?region=us-west-2").json.convertTo[Seq[JsObject]].head
    assertEquals(202, accepted("POST", s"cloudsync/sync/$explore", s"""{"volumeNames": ["vol_first"], "s3Location": "s3://sync-target/exp",
      | "dataBrokerNetworkInformation": {"vpcId": "${str(vpc, "vpcId")}", "subnetId": "${str(field(vpc, "subnets").convertTo[Seq[JsObject]].head, "subnetId")}",
      | "keyPair": "key-us-west-2", "region": "us-west-2"}}""".stripMargin).status)
    def sync = field(describe(explore, "status,cloudSyncProperties"), "cloudSyncProperties")
    waitFor("data broker")(field(sync, "isSynced") == JsTrue)
    // the broker on its instance reports where it runs, with the token of the file its stack names
    val broker = field(field(sync, "dataBrokerProperties"), "dataBrokerPlacement")
    // The broker's file is fetched by broker id from TestOccm.cloudSync; it holds the placement
    // URL and bearer token.
    val file = get(TestOccm.cloudSync.url + "/api/data-brokers/" + str(field(sync, "dataBrokerProperties"), "id") + "/file").parseJson
    // instanceId, vpcId and subnetId are copied from the broker's placement; the other network
    // values are fixed.
    val placement = post(str(file, "placementUrl"), str(file, "token"), JsObject(Seq("instanceId", "vpcId", "subnetId").map(k => k -> JsString(str(broker, k))).toMap ++
      Map("privateIp" -> JsString("127.31.0.200"), "region" -> JsString("us-west-2"), "availabilityZone" -> JsString("us-west-2a"),
        "vpcCidrBlock" -> JsString("127.31.0.0/16"), "subnetCidrBlock" -> JsString("127.31.0.0/20"))).compactPrint)
    assertEquals(200, placement)
    // The relationship counts as synced once "COMPLETE" appears anywhere in its JSON.
    waitFor("relationship synced")(field(sync, "relationships").convertTo[Seq[JsObject]].exists(_.compactPrint.contains("COMPLETE")))
    assertEquals(400, admin.call("POST", s"cloudsync/relationship/$explore/no_such_volume").status)
    assertEquals(202, accepted("DELETE", s"cloudsync/sync/$explore").status)
    waitFor("sync removed")(field(sync, "isSynced") == JsFalse)
  }
}

object AwsVsaTest {

  /**
   * On first use, registers AWS keys for the admin user; every helper goes through this, so the
   * keys are set before any other call.
   */
  lazy val admin: Caller = {
    val caller = TestOccm.admin
    assertEquals(200, caller.call("PUT", "auth/current-user/aws-keys", """{"accessKey": "AKIAVSATEST000000001", "secretKey": "vsa-test-secret"}""").status)
    caller
  }

  /**
   * The first tenant listed; std and explore are created in it.
   */
  lazy val tenant: String = str(admin.call("GET", "tenants").json.convertTo[Seq[JsObject]].head, "publicId")

  /**
   * A string field comes back unquoted; any other value as its JSON text, e.g. JsNumber(5) → "5",
   * JsTrue → "true". A missing field throws NoSuchElementException.
   */
  def str(o: JsValue, name: String): String = o.asJsObject.fields(name) match {
    case JsString(s) => s
    case other => other.toString
  }

  def field(o: JsValue, name: String): JsValue = o.asJsObject.fields(name)

  /** An asynchronous call, sent again while another operation on the working environment runs (409). */
  def accepted(method: String, path: String, body: String = ""): Reply = {
    // On 409 each poll sends the request again; polling stops at the first other status, and that
    // reply is returned, whether 202 or an error.
    var reply = admin.call(method, path, body)
    waitFor(s"$method $path taken", 120) {
      if (reply.status == 409) reply = admin.call(method, path, body)
      reply.status != 409
    }
    reply
  }

  /**
   * fields is a comma-separated list, as in "status,cloudSyncProperties".
   */
  def describe(we: String, fields: String): JsValue = admin.call("GET", s"vsa/working-environments/$we?fields=$fields").json

  /**
   * A JsNull status gives "", so polls comparing with "ON" or "OFF" keep waiting.
   */
  def status(we: String): String = field(describe(we, "status"), "status") match {
    case JsNull => ""
    case s => str(s, "status")
  }

  def instanceType(we: String): String = str(field(field(describe(we, "awsProperties"), "awsProperties"), "instances").convertTo[Seq[JsObject]].head, "instanceType")

  def audit(we: String): Seq[JsObject] = admin.call("GET", s"audit?workingEnvironmentId=$we").json.convertTo[Seq[JsObject]]

  /** extra: more fields of the request; metadata: more fields of its vsaMetadata. */
  def createRequest(name: String, license: String, instance: String, extra: String = "", metadata: String = "", tenantId: String = tenant): Reply = {
    // The first VPC of us-west-2 and its first subnet.
    val vpc = admin.call("GET", "vsa/metadata/vpcs?region=us-west-2").json.convertTo[Seq[JsObject]].head
    val subnet = str(field(vpc, "subnets").convertTo[Seq[JsObject]].head, "subnetId")
    // Worked: extra must start with ", " and lands after vsaMetadata, inside the request; metadata
    // lands inside vsaMetadata after instanceType.
    admin.call("POST", "vsa/working-environments",
      s"""{"name": "$name", "svmPassword": "Netapp123", "vpcId": "${str(vpc, "vpcId")}", "region": "us-west-2", "tenantId": "$tenantId",
         | "subnetId": "$subnet", "dataEncryptionType": "NONE", "ebsVolumeSize": {"size": 500, "unit": "GB"}, "ebsVolumeType": "gp2",
         | "vsaMetadata": {"ontapVersion": "ONTAP-9.1.T1", "licenseType": "$license", "instanceType": "$instance"$metadata}$extra}""".stripMargin)
  }

  /** A new VSA, once it is ON. */
  def created(name: String, license: String, instance: String, extra: String = "", metadata: String = "", tenantId: String = tenant): String = {
    val reply = createRequest(name, license, instance, extra, metadata, tenantId)
    // The reply body is the failure message.
    assertEquals(reply.body, 202, reply.status)
    val id = reply.field("publicId")
    waitFor(s"$name ON")(status(id) == "ON")
    id
  }

  /**
   * Lazy, so vsastd is created once, on the first test that uses it.
   */
  lazy val std: String = created("vsastd", "standard-paygo", "m4.2xlarge")

  /**
   * The first volume is passed through extra as a "volume" field.
   */
  lazy val explore: String = created("vsaexp", "explore-paygo", "m4.xlarge",
    """, "volume": {"name": "vol_first", "size": {"size": 100, "unit": "GB"}, "snapshotPolicyName": "default",
      | "exportPolicyInfo": {"policyType": "custom", "ips": ["127.31.0.0/16"]}, "enableThinProvisioning": true}""".stripMargin)

  def get(url: String): String = {
    // getInputStream throws on an error status, so a failed fetch throws instead of returning a
    // body.
    val connection = new URL(url).openConnection().asInstanceOf[HttpURLConnection]
    try IOUtils.toString(connection.getInputStream, UTF_8) finally connection.disconnect()
  }

  /**
   * Returns only the status code; the reply body is not read.
   */
  def post(url: String, token: String, body: String): Int = {
    val connection = new URL(url).openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("POST")
    connection.setDoOutput(true)
    connection.setRequestProperty("Authorization", s"Bearer $token")
    connection.getOutputStream.write(body.getBytes(UTF_8))
    connection.getResponseCode
  }

  /** A multipart upload of one part "license", as the license file calls take it. */
  def upload(path: String, content: String): Reply = {
    val boundary = "----license-part"
    val connection = new URL(s"${TestOccm.apiUrl}/$path").openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("POST")
    connection.setDoOutput(true)
    // The admin session cookie, so the upload goes out as the signed-in admin.
    admin.cookie.foreach(connection.setRequestProperty("Cookie", _))
    connection.setRequestProperty("Content-Type", s"multipart/form-data; boundary=$boundary")
    connection.setRequestProperty("filename", "license.json")
    // One form-data part named "license", closed by the boundary with trailing "--".
    connection.getOutputStream.write((s"""--$boundary\r\nContent-Disposition: form-data; name="license"; filename="license.json"\r\n""" +
      s"Content-Type: application/octet-stream\r\n\r\n$content\r\n--$boundary--\r\n").getBytes(UTF_8))
    val status = connection.getResponseCode
    // Error replies are read from getErrorStream, which may be null; an absent stream gives an
    // empty body.
    val stream = Option(if (status >= 400) connection.getErrorStream else connection.getInputStream)
    Reply(status, stream.map(s => try IOUtils.toString(s, UTF_8) finally s.close()).getOrElse(""))
  }
}
