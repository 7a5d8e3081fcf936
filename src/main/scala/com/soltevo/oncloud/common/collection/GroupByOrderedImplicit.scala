/*
 * Adds groupByOrdered to any Traversable, putting elements into an insertion-ordered map keyed by
 * f, so keys keep their first-appearance order: grouping 3, 1, 4 by oddness gives true -> (3, 1),
 * then false -> (4).
 */
package com.soltevo.oncloud.common.collection

import scala.collection.mutable

/**
 * This class adds a new groupByOrdered method to all traversables.
 * It groups the values in a Traversable and returns an Map instance with the keys and
 * a sequence of values for each key in the original order of the first appearance of that key.
 */
object GroupByOrderedImplicit {

  implicit class GroupByOrderedImplicitImpl[A](val t: Traversable[A]) extends AnyVal {
    def groupByOrdered[K](f: A => K): mutable.Map[K, Seq[A]] = {
      // withDefault only answers lookups of unseen keys with an empty Seq and never inserts, so
      // the assignment below is what adds each key; the returned map keeps this default too.
      val map = mutable.LinkedHashMap[K, Seq[A]]().withDefault(_ => Seq())
      for (i <- t) {
        val key = f(i)
        map(key) = map(key) :+ i
      }
      map
    }
  }

}
