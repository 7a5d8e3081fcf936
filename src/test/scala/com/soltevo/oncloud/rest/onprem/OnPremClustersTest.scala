/*
 * Exercises the on-prem working-environment and replication-metadata REST endpoints as admin,
 * against TestOccm's clusters given as (name, address) pairs. discover posts one discovery request
 * and returns the raw reply, so refusals can be checked. discovered posts each cluster, asserts
 * 200, hands the public ids to the test and deletes each id afterwards, asserting 204. The tenant
 * is the first one listed.
 */
package com.soltevo.oncloud.rest.onprem

import com.soltevo.oncloud.server.TestOccm
import com.soltevo.oncloud.onpremise.dao.OnPremWorkingEnvironmentDao
import org.junit.Assert._
import org.junit.Test
import spray.json._

/**
 * On-premises clusters (the ZAPI stand-in's) through REST: checked, discovered into a working
 * environment once, listed, read with their SVMs, their stored credentials updated; and what a
 * replication between two of them is set up from (intercluster LIFs, schedules, SnapMirror
 * policies). The environments are removed again.
 */
class OnPremClustersTest {

  private val admin = TestOccm.admin
  /**
   * Read once per test instance; JUnit creates one instance per test method.
   */
  private val tenant = admin.call("GET", "tenants").json.asInstanceOf[JsArray].elements.head.asJsObject.fields("publicId").asInstanceOf[JsString].value

  /**
   * The password defaults to the clusters' shared one, so callers pass a wrong one only to test
   * refusal.
   */
  private def discover(cluster: (String, String), password: String = TestOccm.ClusterPassword) = admin.call("POST", "onprem/working-environments",
    s"""{"tenantId": "$tenant", "name": "${cluster._1}", "clusterAddress": "${cluster._2}", "clusterUserName": "admin", "clusterPassword": "$password", "location": "ON_PREM"}""")

  private def discovered[T](clusters: (String, String)*)(test: Seq[String] => T): T = {
    val ids = clusters.map { cluster =>
      val reply = discover(cluster)
      assertEquals(reply.body, 200, reply.status)
      reply.field("publicId")
    }
    // Each id is deleted after the test whether it passed or threw.
    try test(ids) finally ids.foreach(id => assertEquals(204, admin.call("DELETE", s"onprem/working-environments/$id").status))
  }

  @Test
  def aClusterIsDiscoveredOnceAndItsCredentialsUpdated(): Unit = {
    val cluster = TestOccm.Clusters.head
    val credentials = Map("clusterAddress" -> cluster._2, "clusterUsername" -> "admin", "clusterPassword" -> TestOccm.ClusterPassword)
    // The cluster info endpoint takes credentials as headers rather than a body and answers the
    // cluster name before any discovery.
    assertEquals(cluster._1, admin.call("GET", "onprem/metadata/cluster-info", headers = credentials).field("clusterName"))
    // A wrong password fails on the second cluster, which stays undiscovered.
    assertTrue(discover(TestOccm.Clusters(1), "Wrong-pass1").field("message").contains("Authorization failed for user admin"))
    // The Seq(id) pattern throws MatchError unless exactly one id comes back.
    discovered(cluster) { case Seq(id) =>
      assertTrue(discover(cluster).field("message").contains("has already been discovered"))
      assertTrue(admin.call("GET", "onprem/working-environments").body.contains(id))
      assertTrue(admin.call("GET", s"onprem/working-environments/$id?fields=svms").body.contains(""""svms":[{"name":"svm1""""))
      // A wrong password is refused with 400. The correct one is then stored, as the DAO read-back
      // shows.
      assertEquals(400, admin.call("PUT", s"onprem/working-environments/$id/update-credentials", """{"username": "admin", "password": "Wrong-pass1"}""").status)
      assertEquals(204, admin.call("PUT", s"onprem/working-environments/$id/update-credentials", s"""{"username": "admin", "password": "${TestOccm.ClusterPassword}"}""").status)
      assertEquals(TestOccm.ClusterPassword, new OnPremWorkingEnvironmentDao().getByPublicId(id).get.zapiCredentials.password)
    }
  }

  /**
   * Both clusters are discovered; the first id is the source and the second the destination.
   */
  @Test
  def aReplicationIsSetUpFromTheClustersLifsSchedulesAndPolicies(): Unit = discovered(TestOccm.Clusters: _*) { case Seq(source, destination) =>
    val lifs = admin.call("GET", s"replication/intercluster-lifs?workingEnvironmentId=$source&peerWorkingEnvironmentId=$destination").json.asJsObject.fields
    def addresses(key: String) = lifs(key).asInstanceOf[JsArray].elements.map(_.asJsObject.fields("address"))
    // Each side's intercluster LIF addresses, compared as one-element lists.
    assertEquals((Seq(JsString("10.20.0.11")), Seq(JsString("10.30.0.11"))), (addresses("interClusterLifs"), addresses("peerInterClusterLifs")))
    assertTrue(admin.call("GET", s"replication/schedules/$source").body.contains(""""name":"5min""""))
    assertTrue(admin.call("GET", s"replication/metadata/snapmirror-policies/$source/$destination").body.contains(""""name":"DPDefault""""))
  }
}
