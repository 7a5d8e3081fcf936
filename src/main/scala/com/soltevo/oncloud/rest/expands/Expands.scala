/*
 * Wraps the parsed tree of Expand nodes together with the raw query text it came from.
 */
package com.soltevo.oncloud.rest.expands

import com.wordnik.swagger.annotations.ApiModel

/**
 * @param raw     raw expands value
 * @param expands objects to be expanded
 */
@ApiModel case class Expands(protected[expands] val raw: String, expands: Seq[Expand])

object Expands {
  /**
   * A null Expands converts to an empty Seq.
   */
  implicit def toSeq(expands: Expands): Seq[Expand] = if (expands == null) Seq.empty else expands.expands

  val empty = new Expands("", Seq())
}
