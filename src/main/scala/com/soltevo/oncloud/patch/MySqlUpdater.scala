/*
 * Gives the installed MySQL community server version and the package name to upgrade to, for the
 * generic package upgrader it extends.
 */
package com.soltevo.oncloud.patch

import scala.sys.process._

class MySqlUpdater(toVersion: MySqlVersion) extends
  PackageUpgrader[MySqlVersion](toVersion) {
  def composePackageUpdateStatment(version: String): String = {
    logger.info(s"composePackageUpdateStatment $version")
    s"mysql-community-server-$version"
  }

  // Installed version, read from the "Distrib x.y.z," part of `mysql -V`
  override val currentVersion: MySqlVersion = {
    val tmp = "mysql -V".!!
    // Takes the text between "Distrib " and the next comma, so "mysql Ver 14.14 Distrib 5.7.30,
    // for Linux" yields 5.7.30.
    MySqlVersion(tmp.substring(tmp.indexOf("Distrib ") +
      "Distrib ".length()).split(",")(0))
  }

  def older(current: MySqlVersion, to: MySqlVersion): Boolean = current.older(to)
}

object MySqlUpdater {
  def apply(toVersion: MySqlVersion): MySqlUpdater = new MySqlUpdater(toVersion)
}
