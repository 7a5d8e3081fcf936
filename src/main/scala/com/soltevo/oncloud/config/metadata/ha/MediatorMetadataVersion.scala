/*
 * Models a mediator metadata version as version components plus build and update numbers, parsed
 * from a string by MediatorVersionParser and ordered by an implicit Ordering.
 */
package com.soltevo.oncloud.config.metadata.ha

import com.soltevo.oncloud.config.metadata.ha.MediatorMetadataVersion._

object MediatorMetadataVersion {
  type MediatorBaseVersion = List[Int]

  implicit object MediatorMetadataVersionOrdering extends Ordering[MediatorMetadataVersion] {
    override def compare(x: MediatorMetadataVersion, y: MediatorMetadataVersion): Int = {

      import scala.math.Ordering.Implicits._
      // Tuples compare lexicographically by version list, then build, then update, so
      // (List(9,5),3,0) sorts before (List(9,6),0,0).
      if (x.asTuple > y.asTuple) 1 else if (x.asTuple < y.asTuple) -1 else 0
    }
  }

  val invalidFormatVersion = MediatorMetadataVersion(List(Int.MinValue), Int.MinValue, Int.MinValue)

  def parse(mediatorMetadataVersion: String): MediatorMetadataVersion = {
    val parser = new MediatorVersionParser()
    // A failed parse yields the sentinel rather than an exception.
    parser.parseAll(parser.fullVersion, mediatorMetadataVersion).getOrElse(invalidFormatVersion)
  }
}

case class MediatorMetadataVersion(version: MediatorBaseVersion, build: Int, update: Int) {
  lazy val asTuple = (version, build, update)
}
