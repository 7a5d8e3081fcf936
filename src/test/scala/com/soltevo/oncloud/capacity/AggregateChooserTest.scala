/*
 * Checks AggregateChooser's choices against one fixed CapacityConfig, a 1 TB default disk size and
 * gp2 disks: use an aggregate, add disks to it, add a new aggregate, or find nothing suitable.
 * Also checks the largest volume size it allows and the disks it adds to restore free space. Every
 * expected number follows from 921.6 GB of usable space per 1 TB disk and 10 % of an aggregate's
 * total kept free.
 */
package com.soltevo.oncloud.capacity

import com.soltevo.oncloud.capacity.AggregateChooser._
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.common.storage.Capacity._
import com.soltevo.oncloud.rest.common.model.{Capacity => RestCapacity}
import org.junit.Assert._
import org.junit.Test

/**
 * Configuration of the examples: 10 % of an aggregate kept free, 200 % over-commitment, 10 % ONTAP
 * overhead, so a 1 TB disk adds 921.6 GB of usable space.
 */
class AggregateChooserTest {

  private val config = new CapacityConfig
  config.setMaxAggrFreeSpacePercentage(10)
  config.setMaxAggrOverCommitmentCapacityPercentage(200)
  config.setOntapSpaceOverheadPercentage(10)

  private val chooser = new AggregateChooser
  private val sizes = Seq(RestCapacity(1, "TB"), RestCapacity(4, "TB"))

  /** Two 1 TB disks (1843.2 GB usable), 1000 GB free. */
  private val aggr1 = AggregateInfo("aggr1", 1843.2.gigabytes, 1000.gigabytes, 2, 1.terabyte, Seq("vol1"), Capacity.empty, "online", Some("gp2"))
  /** Full: six disks, almost no space left. */
  private val fullAggr1 = aggr1.copy(totalSize = 5529.6.gigabytes, freeSize = 100.gigabytes, numberOfDisks = 6)

  /**
   * Every call uses the 1 TB default disk size and gp2 as the requested disk type; dst names the
   * target aggregate.
   */
  private def choose(size: Capacity, thin: Boolean, aggregates: Seq[AggregateInfo], diskSizes: Seq[RestCapacity] = sizes, dst: Option[String] = None) =
    chooser.choose(size, Capacity.empty, thin, aggregates, 1.terabyte, diskSizes, config, dstAggregateName = dst, providerVolumeType = "gp2")

  @Test def aVolumeThatLeavesTheAggregateHealthyUsesIt(): Unit =
    // After 500 GB, 500 GB stay free, above the 184.32 GB that must be kept (10 % of 1843.2).
    assertEquals(UseExistingAggregate("aggr1", 2, 1.terabyte), choose(500.gigabytes, thin = false, Seq(aggr1)))

  /**
   * Thick 2048 GB: one disk gives 1921.6 GB free, which is too little, and two give 2843.2 GB.
   * Thin: the asserted figures match 200 % of the total minus what is used, so 3686.4 − 843.2 =
   * 2843.2 ≥ 2048. At 3072 GB, one disk raises the total to 2764.8 GB.
   */
  @Test def aThickVolumeTakesItsWholeSizeAndAThinOneIsBoundByOverCommitment(): Unit = {
    assertEquals(AddDisksToAggregate("aggr1", 2, 1.terabyte), choose(2.terabytes, thin = false, Seq(aggr1)))
    assertEquals(UseExistingAggregate("aggr1", 2, 1.terabyte), choose(2.terabytes, thin = true, Seq(aggr1)))
    assertEquals(AddDisksToAggregate("aggr1", 1, 1.terabyte), choose(3.terabytes, thin = true, Seq(aggr1)))
  }

  /**
   * The full aggregate cannot take 500 GB, so a new one is named aggr2 unless dst gives a name.
   * For 5 TB the expected set is two 4 TB disks.
   */
  @Test def aFullAggregateLeadsToANewAggregateWithTheFewestDisksOfTheSmallestSizeThatFits(): Unit = {
    assertEquals(AddNewAggregate("aggr2", 1, 1.terabyte), choose(500.gigabytes, thin = false, Seq(fullAggr1)))
    assertEquals(AddNewAggregate("aggr2", 2, 4.terabytes), choose(5.terabytes, thin = false, Seq(fullAggr1)))
    assertEquals(AddNewAggregate("aggr7", 1, 1.terabyte), choose(500.gigabytes, thin = false, Seq(fullAggr1), dst = Some("aggr7")))
  }

  /**
   * Nothing fits when only 1 TB disks may be used for 5 TB, or when dst names the full aggregate
   * that already exists.
   */
  @Test def nothingFitsWhenNoAggregateOrNewAggregateCanHoldTheVolume(): Unit = {
    assertEquals(NoSuitableAggregate, choose(5.terabytes, thin = false, Seq(fullAggr1), diskSizes = Seq(RestCapacity(1, "TB"))))
    assertEquals(NoSuitableAggregate, choose(500.gigabytes, thin = false, Seq(fullAggr1), dst = Some("aggr1")))
  }

  /**
   * An aggregate on st1 disks or one that is offline is passed over as if absent, so a new aggr2
   * is made.
   */
  @Test def onlyOnlineAggregatesOfTheRequestedDiskTypeAreUsed(): Unit = {
    assertEquals(AddNewAggregate("aggr2", 1, 1.terabyte), choose(500.gigabytes, thin = false, Seq(aggr1.copy(ebsVolumeType = Some("st1")))))
    assertEquals(AddNewAggregate("aggr2", 1, 1.terabyte), choose(500.gigabytes, thin = false, Seq(aggr1.copy(state = "offline"))))
  }

  /**
   * Thick: 1000 − 184.32 = 815.68 GB. Thin: 2 × 1843.2 − 843.2 = 2843.2 GB.
   */
  @Test def theLargestVolumeIsBoundByFreeSpaceWhenThickAndByOverCommitmentWhenThin(): Unit = {
    def max(thin: Boolean) = chooser.maxVolSizeForAggregates(thin, 0, 10.terabytes, sizes, allowNewAggregate = false, config, Seq(aggr1))
    assertEquals(815.68, max(thin = false).size, 0.01)
    assertEquals(2843.2, max(thin = true).size, 0.01)
  }

  /**
   * 100 GB free is below the 184.32 GB kept free. One added disk gives a total of 2764.8 GB and
   * 1021.6 GB free, above the new 276.48 GB minimum.
   */
  @Test def anAggregateThatIsTooFullNeedsTheFewestDisksThatRestoreItsFreeSpace(): Unit = {
    val tooFull = aggr1.copy(freeSize = 100.gigabytes)
    val noVolume = new NoVolumeChooser(10, 200)
    assertFalse(noVolume.enoughFreeCapacity(tooFull))
    assertEquals(1, noVolume.numberOfDisksToAddToHaveEnoughFreeCapacity(4, chooser.ontapSpaceOverheadFactor(10), tooFull))
    assertEquals(1843.2 + 921.6, withDisks(tooFull, 1, 0.9).totalSize.size, 0.01)
  }
}
