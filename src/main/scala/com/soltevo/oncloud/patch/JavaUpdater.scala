/*
 * Upgrades the installed Java package through PackageUpgrader, removing the old packages when the
 * major version changes and afterwards rebuilding the truststore and patching the occm startup
 * script.
 */
package com.soltevo.oncloud.patch

import com.soltevo.oncloud.modules.keystore.KeyStoreModuleOperations

import scala.sys.process._

object JavaUpdater {
  def apply(toVersion: JavaVersion): JavaUpdater = new JavaUpdater(toVersion)
}

class JavaUpdater(toVersion: JavaVersion) extends PackageUpgrader[JavaVersion](toVersion) {

  /**
   * Read once at construction; needToUnInstall and performPostUpdate use this value rather than
   * their arguments.
   */
  val currentVersion = JavaVersion.current()

  def older(current: JavaVersion, to: JavaVersion) = current.older(to)

  def composePackageUpdateStatment(version: String) = s"$packageName-$version"

  override def needToUnInstall(current: JavaVersion, to: JavaVersion) = currentVersion.isMajorDifferent(to)

  /**
   * Both the main and headless packages are removed.
   */
  override def uninstallCommands() = Seq(s"yum -y remove $packageName", s"yum -y remove $packageName-headless")

  /**
    * need to reconstruct occm.truststore after a java update.
    * if the old package was uninstalled, the old major number of the java version is replaced
    * with the new one in the occm startup script
    */
  override def performPostUpdate(uninstalled: Boolean, processLogger: ProcessLogger) = {
    logger.info("need to reconstruct occm.truststore after java update")
    KeyStoreModuleOperations.trustStoreModule().constructTrustStore()

    if (uninstalled) {
      // For example, current major 8 and target 11 give s/jre_1.8.0/jre_1.11.0/g.
      val replaceString = s"s/jre_1.${currentVersion.major}.0/jre_1.${toVersion.major}.0/g"
      // `!` returns the exit code without throwing, and the output goes to processLogger.
      Seq("sed", "-i", replaceString, "/usr/lib/systemd/scripts/occm").!(processLogger)
    }
  }
}
