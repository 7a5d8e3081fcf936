/*
 * Runs storage workflows on discovered on-prem clusters through REST with JUnit asserts.
 * discovered posts a working environment per cluster as the given caller, runs the test with their
 * ids, and deletes them afterwards, repeating the DELETE while it answers 409. createVolume posts
 * an NFS volume and, on 202, waits until it is listed. volumes, available and the local
 * relationship and sync helpers read state again on every call. The sync test also acts as the
 * data broker by calling the cloud-sync data-broker API directly over HttpURLConnection.
 */
package com.soltevo.oncloud.rest.onprem

import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID

import com.soltevo.oncloud.server.{Caller, Reply, TestOccm}
import org.apache.commons.io.IOUtils
import org.junit.Assert._
import org.junit.Test
import spray.json._

/**
 * The storage jobs on discovered on-premises clusters (TestOccm's two clusters in the ZAPI
 * stand-in) through REST: volumes and aggregates; a replication from one cluster to the other
 * through its life, reversed at the end; a sync of a cluster and its volumes to an S3 bucket
 * through the cloud-sync stand-in, whose data broker reports where it runs. Each test discovers
 * the clusters it uses and removes them again.
 */
class OnPremStorageTest {

  private val admin = TestOccm.admin

  /**
   * Polls the by-name condition through TestOccm.waitFor under the label 60 s.
   */
  private def eventually(condition: => Boolean): Unit = TestOccm.waitFor("60 s", 60)(condition)

  private def fields(reply: Reply): Map[String, JsValue] = reply.json.asJsObject.fields

  /**
   * The reply body must be a JSON array of objects; any other body throws ClassCastException.
   */
  private def list(reply: Reply): Seq[Map[String, JsValue]] = reply.json.asInstanceOf[JsArray].elements.map(_.asJsObject.fields)

  private def discovered[T](caller: Caller, clusters: (String, String)*)(test: Seq[String] => T): T = {
    // The tenant is always read by admin, even when another user discovers.
    val tenant = list(admin.call("GET", "tenants")).head("publicId").asInstanceOf[JsString].value
    val ids = clusters.map { case (name, address) =>
      val reply = caller.call("POST", "onprem/working-environments", s"""{"tenantId": "$tenant", "name": "$name", "clusterAddress": "$address",
           | "clusterUserName": "admin", "clusterPassword": "${TestOccm.ClusterPassword}", "location": "ON_PREM"}""".stripMargin)
      assertEquals(reply.body, 200, reply.status)
      reply.field("publicId")
    }
    // (removed once the actions on it have ended: a running one answers 409)
    try test(ids) finally ids.foreach { id =>
      // status keeps the last DELETE answer. The condition sends the DELETE and stops once it is
      // not 409, so a 409 repeats the DELETE on the next poll and any other code ends the wait and
      // must be 204.
      var status = 0
      eventually { status = admin.call("DELETE", s"onprem/working-environments/$id").status; status != 409 }
      assertEquals(204, status)
    }
  }

  /**
   * Maps volume name to its fields; toMap keeps the last of any duplicate names.
   */
  private def volumes(caller: Caller, we: String): Map[String, Map[String, JsValue]] =
    list(caller.call("GET", s"onprem/volumes?workingEnvironmentId=$we")).map(v => v("name").asInstanceOf[JsString].value -> v).toMap

  /** An NFS volume on aggr1 of the cluster's SVM, created (202) and then listed. */
  private def createVolume(caller: Caller, we: String, svm: String, name: String, size: String, thin: Boolean = false): Reply = {
    val reply = caller.call("POST", "onprem/volumes", s"""{"workingEnvironmentId": "$we", "svmName": "$svm", "aggregateName": "aggr1", "name": "$name",
         | "size": $size, "snapshotPolicyName": "default", "enableThinProvisioning": $thin,
         | "exportPolicyInfo": {"policyType": "custom", "ips": ["10.0.0.0/8"]}}""".stripMargin)
    // Only an accepted create waits; a refusal returns at once so the caller can read its message.
    if (reply.status == 202) eventually(volumes(caller, we).contains(name))
    reply
  }

  /**
   * Returns the size number of aggr1's availableCapacity as a Double; get throws if aggr1 is not
   * listed.
   */
  private def available(we: String): Double = list(admin.call("GET", s"onprem/aggregates?workingEnvironmentId=$we"))
    .find(_("name") == JsString("aggr1")).get("availableCapacity").asJsObject.fields("size").asInstanceOf[JsNumber].value.toDouble

  @Test
  def volumesAreCreatedModifiedClonedAndDeletedOnTheClustersAggregates(): Unit = discovered(admin, TestOccm.Clusters.head) { case Seq(we) =>
    // Read before any volume exists so the drop can be measured.
    val free = available(we)
    assertEquals(202, createVolume(admin, we, "svm1", "vol_nfs1", """{"size": 100, "unit": "GB"}""").status)
    assertEquals(202, createVolume(admin, we, "svm1", "vol_nfs2", """{"size": 50, "unit": "GB"}""", thin = true).status)
    // Only the thick 100 GB volume is charged: 100 * 2^30 = 107374182400 comes off the available
    // size, within 1. The thin 50 GB one leaves it unchanged.
    assertEquals(free - 100.0 * (1L << 30), available(we), 1.0)
    // A 10 TB request is refused with 400 and a message containing cannot be provided, so no wait
    // happens.
    val tooLarge = createVolume(admin, we, "svm1", "vol_big", """{"size": 10, "unit": "TB"}""")
    assertTrue(tooLarge.body, tooLarge.status == 400 && tooLarge.field("message").contains("cannot be provided"))
    // The mount point is an address, a colon and the volume path.
    assertEquals(JsString("10.20.0.21:/vol_nfs1"), volumes(admin, we)("vol_nfs1")("mountPoint"))

    assertEquals(204, admin.call("PUT", s"onprem/volumes/$we/svm1/vol_nfs1", """{"snapshotPolicyName": "none"}""").status)
    // The clone answers 204 and is listed at once, without a wait.
    assertEquals(204, admin.call("POST", s"onprem/volumes/$we/svm1/vol_nfs1/clone", """{"newVolumeName": "vol_nfs1_clone"}""").status)
    val listed = volumes(admin, we)
    assertEquals(JsString("none"), listed("vol_nfs1")("snapshotPolicy"))
    assertEquals(JsArray(JsString("vol_nfs1_clone")), listed("vol_nfs1")("cloneNames"))
    assertEquals(JsString("vol_nfs1"), listed("vol_nfs1_clone")("parentVolumeName"))

    // The clone is deleted before its parent; each delete answers 202 and the listing is polled
    // until the volume is gone.
    assertEquals(202, admin.call("DELETE", s"onprem/volumes/$we/svm1/vol_nfs1_clone").status)
    eventually(!volumes(admin, we).contains("vol_nfs1_clone"))
    assertEquals(202, admin.call("DELETE", s"onprem/volumes/$we/svm1/vol_nfs1").status)
    eventually(!volumes(admin, we).contains("vol_nfs1"))
  }

  @Test
  def aReplicationBetweenTheClustersIsKeptBrokenResyncedAndReversed(): Unit = discovered(admin, TestOccm.Clusters: _*) { case Seq(source, destination) =>
    assertEquals(202, createVolume(admin, source, "svm1", "vol_repl", """{"size": 10, "unit": "GB"}""", thin = true).status)
    // Mirrors svm1/vol_repl on the source to vol_repl_copy on svm2 of the destination over each
    // cluster's intercluster LIF address.
    assertEquals(202, admin.call("POST", "replication/onprem", s"""{"replicationRequest": {"sourceWorkingEnvironmentId": "$source",
         | "destinationWorkingEnvironmentId": "$destination", "sourceInterclusterLifIps": ["10.20.0.11"], "destinationInterclusterLifIps": ["10.30.0.11"],
         | "policyName": "MirrorAllSnapshots", "scheduleName": "hourly", "maxTransferRate": 0}, "replicationVolume": {"sourceSvmName": "svm1",
         | "sourceVolumeName": "vol_repl", "destinationVolumeName": "vol_repl_copy", "destinationAggregateName": "aggr1", "destinationSvmName": "svm2"}}""".stripMargin).status)
    // Each relationship a working environment reports, as (destination volume, mirror state,
    // schedule, last transfer type).
    def relationships(we: String) = list(admin.call("GET", s"replication/status/$we"))
      .map(r => (r("destination").asJsObject.fields("volumeName"), r("mirrorState"), r("schedule"), r("lastTransferInfo").asJsObject.fields("transferType")))
    // The relationship is set up in the background, so the state is polled until snapmirrored
    // before the exact tuple is checked.
    eventually(relationships(destination).exists(_._2 == JsString("snapmirrored")))
    assertEquals(Seq((JsString("vol_repl_copy"), JsString("snapmirrored"), JsString("hourly"), JsString("initialize"))), relationships(destination))
    // The initial transfer leaves a snapshot on the source volume whose name contains snapmirror.
    assertTrue(admin.call("GET", s"onprem/volumes/$source/svm1/vol_repl/snapshots").body.contains("snapmirror."))

    // Destination working environment, SVM and volume: the key for every later call on this
    // relationship.
    val path = s"$destination/svm2/vol_repl_copy"
    // Update answers 204, and its transfer type shows as update in the next read.
    assertEquals(204, admin.call("POST", s"replication/update/$path").status)
    assertEquals(204, admin.call("PUT", s"replication/$path", """{"schedule": "daily", "maxTransferRate": 1024}""").status)
    // An unknown schedule is refused with 400, and the daily one set just before stays in place.
    assertEquals(400, admin.call("PUT", s"replication/$path", """{"schedule": "fortnightly"}""").status)
    assertEquals(Seq((JsString("vol_repl_copy"), JsString("snapmirrored"), JsString("daily"), JsString("update"))), relationships(destination))
    // Break and resync each answer 204 and show at once: brokenoff, then snapmirrored with
    // transfer type resync.
    assertEquals(204, admin.call("POST", s"replication/break/$path").status)
    assertEquals(JsString("brokenoff"), relationships(destination).head._2)
    assertEquals(204, admin.call("POST", s"replication/resync/$path").status)
    assertEquals((JsString("snapmirrored"), JsString("resync")), relationships(destination).map(r => (r._2, r._4)).head)

    // reversed: the source cluster gets a relationship back from the copy, resynced onto the former source
    assertEquals(202, admin.call("POST", s"replication/reverse/$path", s"""{"sourceWorkingEnvironmentId": "$source", "sourceSvmName": "svm1", "sourceVolumeName": "vol_repl"}""").status)
    eventually(relationships(source).exists(r => r._1 == JsString("vol_repl") && r._4 == JsString("resync")))
    assertEquals(JsString("snapmirrored"), relationships(source).find(_._1 == JsString("vol_repl")).get._2)

    // The reversed relationship is deleted by the source volume's path and the original by path.
    // The test waits until neither side lists any.
    assertEquals(202, admin.call("DELETE", s"replication/$source/svm1/vol_repl").status)
    assertEquals(202, admin.call("DELETE", s"replication/$path").status)
    eventually(relationships(source).isEmpty && relationships(destination).isEmpty)
  }

  /** A call to the cloud-sync stand-in as the data broker machine makes it. */
  private def broker(method: String, path: String, token: Option[String] = None, body: String = ""): Reply = {
    // The URL is built from the cloud-sync base url, without Caller or its login.
    val connection = new URL(s"${TestOccm.cloudSync.url}/api/data-brokers/$path").openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod(method)
    // A given token goes out as a Bearer Authorization header.
    token.foreach(t => connection.setRequestProperty("Authorization", s"Bearer $t"))
    // Only a non-empty body switches the connection to output with a JSON content type.
    if (body.nonEmpty) {
      connection.setDoOutput(true)
      connection.setRequestProperty("Content-Type", "application/json")
      connection.getOutputStream.write(body.getBytes(UTF_8))
    }
    // getResponseCode sends the request. For 400 and above, getInputStream throws, so the body is
    // read from the error stream.
    val status = connection.getResponseCode
    Reply(status, IOUtils.toString(if (status >= 400) connection.getErrorStream else connection.getInputStream, UTF_8))
  }

  @Test
  def aClusterAndItsVolumesAreSyncedToABucket(): Unit = {
    val email = s"sync-${UUID.randomUUID.toString.take(8)}@oncloud.test"
    val created = admin.call("POST", "users", s"""{"firstName": "Sync", "lastName": "User", "email": "$email", "roleId": "Role-1", "password": "Sync-pass1",
         | "accessKey": "AKIA${UUID.randomUUID.toString.replace("-", "").take(16).toUpperCase}", "secretKey": "${UUID.randomUUID}"}""".stripMargin)
    assertEquals(created.body, 200, created.status)
    val user = Caller.login(email, "Sync-pass1")
    val userId = created.field("publicId")
    // Signs the new user up to cloud sync, then checks that a wrong password is refused with 400
    // before the right one logs in.
    assertEquals(204, user.call("POST", s"cloudsync/signup?userId=$userId", s"""{"email": "$email", "password": "Sync-pass1"}""").status)
    assertEquals(400, user.call("POST", s"cloudsync/login?userId=$userId", s"""{"email": "$email", "password": "Wrong-pass1"}""").status)
    assertEquals(204, user.call("POST", s"cloudsync/login?userId=$userId", s"""{"email": "$email", "password": "Sync-pass1"}""").status)
    val bucket = s"onprem-sync-${UUID.randomUUID.toString.take(8)}"
    // A randomly named bucket is created directly in S3, and the cloudsync bucket list must show
    // it.
    TestOccm.s3.createBucket(bucket)
    assertTrue(user.call("GET", s"cloudsync/buckets?userId=$userId").body.contains(bucket))

    // Discovered and used as the sync user, the caller whose cloud-sync login was set above.
    discovered(user, TestOccm.Clusters.head) { case Seq(we) =>
      // These replies are not checked; createVolume still waits for each accepted volume to be
      // listed.
      createVolume(user, we, "svm1", "vol_sync1", """{"size": 10, "unit": "GB"}""", thin = true)
      createVolume(user, we, "svm1", "vol_sync2", """{"size": 10, "unit": "GB"}""", thin = true)
      // The VPC and subnet ids stay JSON values and are spliced in below as JSON literals, quotes
      // included.
      val vpc = list(user.call("GET", "vsa/metadata/vpcs?region=us-west-2")).head
      val subnet = vpc("subnets").asInstanceOf[JsArray].elements.head.asJsObject.fields("subnetId")
      // Syncs only vol_sync1 to the onprem prefix of the bucket; vol_sync2 is added later.
      assertEquals(202, user.call("POST", s"cloudsync/sync/onprem/$we", s"""{"volumeNames": ["vol_sync1"], "s3Location": "s3://$bucket/onprem",
           | "dataBrokerNetworkInformation": {"vpcId": ${vpc("vpcId")}, "subnetId": $subnet, "keyPair": "key-us-west-2", "region": "us-west-2"}}""".stripMargin).status)
      // Defs, so each use of sync or relationships issues a new GET.
      def sync = fields(user.call("GET", s"onprem/working-environments/$we?fields=cloudSyncProperties"))("cloudSyncProperties").asJsObject.fields
      def relationships = sync("relationships").asInstanceOf[JsArray].elements.map(_.asJsObject.fields).map(r => r("volumeName") -> r("relationshipStatus"))
      // The sync flag turns true in the background while the one relationship stays IN_PROGRESS
      // until the broker reports.
      eventually(sync("isSynced") == JsBoolean(true))
      assertEquals(Seq(JsString("vol_sync1") -> JsString("IN_PROGRESS")), relationships)

      // the broker machine reads its identity at the file link and reports where it runs
      val placement = sync("dataBrokerProperties").asJsObject.fields
      // The broker id from the data broker properties addresses its file and placement endpoints.
      val id = placement("id").asInstanceOf[JsString].value
      // The file endpoint is called without a token and answers the token that the placement call
      // needs.
      val token = fields(broker("GET", s"$id/file"))("token").asInstanceOf[JsString].value
      val where = placement("dataBrokerPlacement").asJsObject.fields
      // Instance, VPC and subnet ids are echoed as JSON values from the stored placement; the
      // addresses and zone are given here.
      assertEquals(200, broker("POST", s"$id/placement", Some(token), s"""{"instanceId": ${where("instanceId")}, "privateIp": "172.31.0.20",
           | "region": "us-west-2", "availabilityZone": "us-west-2a", "vpcId": ${where("vpcId")}, "vpcCidrBlock": "172.31.0.0/16",
           | "subnetId": ${where("subnetId")}, "subnetCidrBlock": "172.31.0.0/20"}""".stripMargin).status)
      // After the placement report, the overall sync status reads COMPLETE.
      assertEquals(JsString("COMPLETE"), sync("status").asJsObject.fields("status"))

      // Adding vol_sync2 answers 204, and both relationships then read COMPLETE.
      assertEquals(204, user.call("POST", s"cloudsync/relationship/onprem/$we/vol_sync2").status)
      assertEquals(Seq(JsString("vol_sync1") -> JsString("COMPLETE"), JsString("vol_sync2") -> JsString("COMPLETE")), relationships)
      // Removing vol_sync2 leaves only vol_sync1.
      assertEquals(204, user.call("DELETE", s"cloudsync/relationship/onprem/$we/vol_sync2").status)
      assertEquals(Seq(JsString("vol_sync1")), relationships.map(_._1))
      // Deleting the sync is accepted with 202, and the flag is polled back to false.
      assertEquals(202, user.call("DELETE", s"cloudsync/sync/onprem/$we").status)
      eventually(sync("isSynced") == JsBoolean(false))
    }
  }
}
