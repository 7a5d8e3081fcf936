/*
 * Mirrors a Messages.CronJobSchedule as a case class, copying its name, description and month,
 * day, weekday, hour and minute lists.
 */
package com.soltevo.oncloud.rest.vsa

import com.soltevo.oncloud.simplicator.client.zapi.Messages

import scala.collection.JavaConversions._
import scala.language.implicitConversions

case class CronJobSchedule(name: String,
                           description: String,
                           months: Seq[Integer],
                           days: Seq[Integer],
                           weekDays: Seq[Integer],
                           hours: Seq[Integer],
                           minutes: Seq[Integer])

object CronJobSchedule {

  // Ints are already boxed inside a Seq, so the sequence is reused as is
  implicit def intSeq2IntegerSeq(is: Seq[Int]): Seq[Integer] = is.asInstanceOf[Seq[Integer]]

  /**
   * Any Seq[Int] field reaches the constructor through the implicit conversion above, so the same
   * sequence becomes a Seq[Integer] by a cast.
   */
  def apply(s: Messages.CronJobSchedule): CronJobSchedule = {
    CronJobSchedule(name = s.name, description = s.description, months = s.months, days = s.days, weekDays = s.weekDays,
      hours = s.hours, minutes = s.minutes)
  }
}
