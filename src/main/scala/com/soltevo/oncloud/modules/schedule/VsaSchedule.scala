/*
 * Holds named weekly start/stop ranges and reports which starts or stops fall later on a given
 * day; a disabled schedule reports none. flatten sorts the ranges of many schedules, merges
 * overlapping ones in a single pass, then joins a run that wraps across the week boundary.
 */
package com.soltevo.oncloud.modules.schedule

case class VsaSchedule(name: String,
                       schedule: Seq[StartStopRange],
                       enabled: Boolean) {

  def timePointsLaterToday(tp: TimePoint,
                           tps: Seq[TimePoint]) : Seq[TimePoint] =
    tps.filter(_.isTodayAfter(tp))

  def startsTodayAfter(timePoint: TimePoint) : Seq[TimePoint] = {
    if (enabled) timePointsLaterToday(timePoint, schedule.map(_.start))
    else Seq()
  }

  def stopsTodayAfter(timePoint: TimePoint) : Seq[TimePoint] = {
    if (enabled) timePointsLaterToday(timePoint, schedule.map(_.stop))
    else Seq()
  }
}

object VsaSchedule {
  def flatten(vss: Seq[VsaSchedule]): Seq[StartStopRange] = {
    val sorted = vss.flatMap(_.schedule)
      .sorted(StartStopRange.StartStopRangeOrdering)

    def doit(current: StartStopRange,
             els: Seq[StartStopRange],
             acc: Seq[StartStopRange])
    : Seq[StartStopRange] = {
      // Appending current here keeps the last open run from being dropped.
      if (els.isEmpty) acc :+ current
      else {
        val el = els.head
        if (current.isOverlapping(el)) {
          // Only when el is contained is it dropped; otherwise the merged range takes el's start
          // and keeps current's stop.
          if (current.contains(el)) doit(current, els.tail, acc)
          else {
            val range = current.copy(start = el.start)
            doit(range, els.tail, acc)
          }
        } else {
          // No overlap, so current is closed and el begins the next run.
          doit(el, els.tail, acc :+ current)
        }
      }
    }

    if (sorted.isEmpty) sorted
    else {
      val flattened = doit(sorted.head, sorted.tail, Seq())
      val head = flattened.head
      val last = flattened.last
      // join the last and the first range when the last wraps past the week's end and its start
      // meets or passes the first one's stop
      if (flattened.size >= 2 && !last.start.asLocalTime.isAfter(last.stop.asLocalTime) &&
        !last.start.asLocalTime.isBefore(head.stop.asLocalTime)) {
        // For flattened A, B, C with C.start at or after A.stop, rest is B and the result is B plus a
        // range from C.stop to the later of A.start and C.start.
        val rest = flattened.tail.take(flattened.size - 2)
        val start = if (last.start.asLocalTime.isAfter(head.start.asLocalTime)) last.start else head.start
        rest :+ StartStopRange(stop = last.stop, start = start)
      } else flattened
    }
  }
}
