/*
 * Holds a disk count limit, with an optional reason for that limit.
 */
package com.soltevo.oncloud.rest.vsa

case class MaxDisksAllow(numOfDisks: Int,
                      reason: Option[String] = None)
