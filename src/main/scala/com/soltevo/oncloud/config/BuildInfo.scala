/*
 * Holds fixed build metadata: a timestamp, a version built from it, and a build identifier string.
 */
package com.soltevo.oncloud.config

import com.soltevo.oncloud.patch.OccmVersion

object BuildInfo {

  lazy val buildTimestamp: Long = 1448465690459L

  lazy val version = OccmVersion("2.1.0", buildTimestamp)

  lazy val build: String = "9a7c936a7f7fe8d79b9fe8ab0d2ce33edc507e83"

}
