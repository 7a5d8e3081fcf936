/*
 * Checks that OntapVersion orders by generation, then major, then minor, and renders as dotted
 * text. It also checks that two response messages come back unchanged after a JsonSupport write
 * and read.
 */
package com.soltevo.oncloud.simplicator.client.zapi

import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import org.junit.Assert._
import org.junit.Test

class ZapiMessagesTest {

  @Test
  def versionsCompareGenerationThenMajorThenMinor(): Unit = {
    assertTrue(OntapVersion(8, 3, 2) < OntapVersion(9, 0, 0))
    // Generation decides first: 8.4.0 is greater than 8.3.9 even though its minor part is smaller.
    assertTrue(OntapVersion(8, 4, 0) > OntapVersion(8, 3, 9))
    assertTrue(OntapVersion(8, 3, 0) >= OntapVersion(8, 3, 0))
    assertEquals("8.3.0", OntapVersion(8, 3, 0).version)
  }

  @Test
  def responsesReadBackFromTheirJson(): Unit = {
    val license = License("snapmirror", Some(1000L))
    val licenseBack = JsonSupport.fromJson(JsonSupport.toJson(license), classOf[License])
    assertEquals(license, licenseBack)
    // An expiration of 1000 compares as earlier than the current epoch milliseconds.
    assertTrue(licenseBack.expirationTime.exists(_ < System.currentTimeMillis()))

    // Enum values, including ones held inside a Seq, must survive the round trip too.
    val peer = SvmPeerResponse("svm1", "svm2", "cluster2", SvmPeerState.peered, Seq(SvmPeerApplication.snapmirror))
    assertEquals(peer, JsonSupport.fromJson(JsonSupport.toJson(peer), classOf[SvmPeerResponse]))
  }
}
