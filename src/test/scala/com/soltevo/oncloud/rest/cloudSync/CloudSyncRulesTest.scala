/*
 * Checks three helpers on plain values. expiryAction picks an action and severity from the time
 * left, measured against a 7-day and a 1-day threshold. subFolders lists the folders right under a
 * prefix. VsaMetadataRequest.license refuses a license-requiring request that has no platform
 * license.
 */
package com.soltevo.oncloud.rest.cloudSync

import com.soltevo.oncloud.rest.cloudSync.BaseCloudSyncOperations._
import com.soltevo.oncloud.rest.metadata.model.VsaMetadataRequest
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

class CloudSyncRulesTest {

  @Test def licenseAndTrialEndsRaiseExpiredThenReminderThenWarningActions(): Unit = {
    def action(left: FiniteDuration) = expiryAction(left.toMillis, 7.days, 1.day, "expired", "reminder", "warning")
    // Traced against the thresholds: 0 ms gives expired with error, 20 hours (under one day) gives
    // reminder, 3 days (under seven) gives warning, and 8 days gives no action.
    assertEquals(Some("expired" -> "error"), action(0.millis))
    assertEquals(Some("reminder" -> "warning"), action(20.hours))
    assertEquals(Some("warning" -> "warning"), action(3.days))
    assertEquals(None, action(8.days))
  }

  @Test def bucketListingGivesTheFoldersRightUnderThePath(): Unit = {
    val keys = Seq("a/b/c.txt", "a/b/d/e.txt", "a/f.txt", "a/g/", "x/y.txt")
    // "a/b/c.txt" and "a/b/d/e.txt" yield "a/b" only once, "a/f.txt" is a file directly under "a",
    // and "x/y.txt" lies outside "a". With the empty prefix, the top folders "a" and "x" are
    // listed.
    assertEquals(Seq("a/b", "a/g"), subFolders(keys, folderPrefix("a")))
    assertEquals(Seq("a", "x"), subFolders(keys, folderPrefix("")))
  }

  @Test def aLicenseRequiringTypeNeedsThePlatformLicense(): Unit = {
    val paygo = VsaMetadataRequest("ONTAP-9.1", "cot-explore-paygo", "m4.xlarge", None, None)
    assertEquals("", paygo.license(requireLicense = false, platformLicenseKey = true))
    try {
      paygo.license(requireLicense = true, platformLicenseKey = false)
      fail("a missing platform license must be refused")
    } catch {
      case e: IllegalArgumentException => assertTrue(e.getMessage.contains("platform serial number"))
    }
  }
}
