/*
 * Small helpers shared by the simplicator and its callers: the loan pattern (using) and the
 * extension of a file name.
 */
package com.soltevo.oncloud

import scala.language.reflectiveCalls

package object simplicator {

  /**
   * Hands the resource to f and closes it afterwards, whether f returns or throws.
   */
  def using[A <: { def close(): Unit }, B](resource: A)(f: A => B): B =
    try f(resource) finally if (resource != null) resource.close()

  /**
   * The extension of a file name with its leading dot ("m.deb" gives ".deb"), or None when the
   * name has no dot.
   */
  def getExtension(fileName: String): Option[String] = {
    val dot = fileName.lastIndexOf('.')
    if (dot >= 0) Some(fileName.substring(dot)) else None
  }
}
