/*
 * Upgrades a Linux package through yum when the running version is older than a target version.
 * Subclasses supply the version comparison, the package spec string and optional uninstall and
 * post-update steps. updateIfNeeded drives the flow: it compares versions, refreshes the yum
 * cache, optionally removes the package, then installs or updates to the first available full
 * version matching the target, and finally runs the post-update hook. Command output is routed to
 * the logger.
 */
package com.soltevo.oncloud.patch

import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.logging.Loggable

import scala.sys.process._

abstract class PackageUpgrader[T <: {
  val toLinuxPackageName: String
  val toLinuxPackageVersion: String
}](toVersion: T) extends Loggable {
  val packageName = toVersion.toLinuxPackageName
  val packageVersion = toVersion.toLinuxPackageVersion
  val currentVersion: T

  def composePackageUpdateStatment(version: String): String

  def older(current: T, to: T): Boolean

  def needToUnInstall(current: T, to: T) : Boolean = false

  def performPostUpdate(uninstalled: Boolean, processLogger: ProcessLogger) : Unit = {}

  def findFullPackageVersion(): Option[String] = {
    // first available version that starts with the requested version
    val fullPackageVersionPattern = (packageVersion.replaceAll("\\.", "\\\\.") + "[^ ]*").r
    fullPackageVersionPattern.findFirstIn(showAvailableVersions())
  }

  def showAvailableVersions(): String = {
    // `!!` returns stdout and throws if yum exits non-zero.
    showAvailableVersionsCommand !!
  }

  def showAvailableVersionsCommand: String = {
    s"yum --showduplicates list available $packageName"
  }

  def updateCommand(wasUninstalled: Boolean): Option[String] = {
    // After a removal the package is absent, so yum must install rather than update.
    val verb = if(wasUninstalled) "install" else "update"
    findFullPackageVersion.map(v => s"yum -y $verb ${composePackageUpdateStatment(v)}")
  }

  def uninstallCommands(): Seq[String] = {
    Seq(s"yum -y remove $packageName")
  }

  def updateIfNeeded() {
    logger.info(s"$packageName-UPGRADE: Checking if current $packageName $currentVersion needs to be updated to $toVersion")

    if (older(currentVersion, toVersion)) {
      if (OCCMProperties.isLinux) {
        val processLogger = ProcessLogger(o => logger.info(s"$packageName-UPGRADE:  " + o), e => logger.warn(s"$packageName-UPGRADE:  " + e))
        logger.info(s"$packageName-UPGRADE: Refreshing yum cache")
        "yum makecache fast" ! processLogger

        val needUninstall = needToUnInstall(currentVersion, toVersion)
        logger.info(s"$packageName-UPGRADE: need to uninstall $packageName  $needUninstall")
        val update = updateCommand(needUninstall)
        if(needUninstall && update.isDefined){
          logger.info(s"$packageName-UPGRADE: Starting to uninstall  ${currentVersion.toLinuxPackageName}" )
          // Exit codes from removal are discarded; the update proceeds regardless.
          uninstallCommands().foreach(c=>c!(processLogger))
        }
        update match {
          case None => logger.warn(s"$packageName-UPGRADE: Cannot upgrade $packageName to $toVersion - no such version is available in yum - skipping")
          case Some(command) => {
            logger.info(s"$packageName-UPGRADE: Starting to upgrade $packageName from $currentVersion to $toVersion")
            command !(processLogger)
            performPostUpdate(needUninstall, processLogger)
          }
        }

      }
      else {
        // On non-Linux hosts nothing is executed; the upgrade is only logged as unsupported.
        logger.info(s"$packageName-UPGRADE: Upgrading $packageName from $currentVersion to $toVersion isn't supported when running on Windows")
      }
    }
  }
}
