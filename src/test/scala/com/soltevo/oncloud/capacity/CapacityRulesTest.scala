/*
 * Checks the capacity conversions between the REST model and the storage model, which disk sizes a
 * volume type or license type accepts, and the order in which disk sizes are offered for new
 * aggregates. The expected values show that units are based on 1024.
 */
package com.soltevo.oncloud.capacity

import com.soltevo.oncloud.common.manifest.Manifests.OntapLicenseType
import com.soltevo.oncloud.common.storage.{Capacity, CapacityUnits}
import com.soltevo.oncloud.common.storage.Capacity._
import com.soltevo.oncloud.rest.common.model.{Capacity => RestCapacity}
import com.soltevo.oncloud.simplicator.client.aws.Messages.VolumeType
import org.junit.Assert._
import org.junit.Test

class CapacityRulesTest {

  @Test def restCapacitiesConvertToStorageCapacitiesAndBack(): Unit = {
    // The implicit conversion gives 1.5 × 1024 = 1536 GB.
    val storage: Capacity = RestCapacity(1.5, "TB")
    assertEquals(Capacity(1536, CapacityUnits.GB), storage)
    assertEquals(RestCapacity(2, "GB"), RestCapacity.simplicatorCapacity2ModelCapacity(2.gigabytes))
    // No capacity converts to null, not to an empty capacity.
    assertNull(RestCapacity(Option.empty[Capacity]))
    assertEquals(1024.0 * 1024 * 1024, RestCapacity(1, "GB").inBytes.size, 0)
  }

  @Test(expected = classOf[RuntimeException])
  def anUnknownUnitIsRefused(): Unit = RestCapacity.modelCapacity2SimplicatorCapacity(RestCapacity(1, "PB"))

  /**
   * The Explore license's limit is "2TB": a 2 TB disk is accepted and a 4 TB disk is refused.
   */
  @Test def diskSizesFollowTheVolumeTypeRangesAndTheLicenseLimit(): Unit = {
    val explore = OntapLicenseType("explore", "Explore", "", "2TB", platformLicenseRequired = false, default = false)
    assertFalse(DiskSize(RestCapacity(100, "GB")).isSupportedForVolumeType(VolumeType.st1))
    assertTrue(DiskSize(RestCapacity(500, "GB")).isSupportedForVolumeType(VolumeType.sc1))
    assertFalse(DiskSize(RestCapacity(2, "TB")).isSupportedForVolumeType(VolumeType.standard))
    assertTrue(DiskSize(RestCapacity(2, "TB")).isSupportedForLicenseType(explore))
    assertFalse(DiskSize(RestCapacity(4, "TB")).isSupportedForLicenseType(explore))
  }

  /**
   * The input is unsorted. 500 GB, below the 1 TB default, is dropped. 1024 GB does not appear
   * again next to the 1 TB default, and the larger sizes follow in ascending order.
   */
  @Test def newAggregatesTryTheDefaultDiskSizeFirstThenLargerSupportedOnes(): Unit = {
    val supported = Seq(RestCapacity(500, "GB"), RestCapacity(4, "TB"), RestCapacity(1024, "GB"), RestCapacity(2, "TB"))
    assertEquals(Seq(RestCapacity(1, "TB"), RestCapacity(2, "TB"), RestCapacity(4, "TB")),
      CapacityConstants.supportedSizesForProviderVolumeType(supported, 1.terabyte))
  }
}
