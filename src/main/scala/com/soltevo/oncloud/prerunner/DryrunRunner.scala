/*
 * On Linux hosts of the Red Hat family, lists installed rpm packages, installs Java 8 with yum when
 * none matches, and repoints the service script from the 1.7 JRE to 1.8. On every Linux host it
 * then changes the key store password and builds trust stores, and any exception is caught in the
 * returned Try.
 */
package com.soltevo.oncloud.prerunner

import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.modules.keystore.KeyStoreModuleOperations

import scala.language.postfixOps
import scala.util.Try
import sys.process._

/**
  * On Linux hosts, installs Java 8 if missing (Red Hat family only) and prepares the key and trust stores.
  */
object DryrunRunner {

  def isJava8Installed: String = "rpm -aq"
  def java8InstallCmd: String = "yum -y install java-1.8.0-openjdk-1.8.0.71-2.b15.el7_2"

  def run(): Any = {
    if (OCCMProperties.isLinux == false) {
      return
    }
    Try {
      // The rpm/yum step belongs to the Red Hat family (OCCMProperties.platform is null elsewhere).
      // !! throws on a nonzero exit, which also skips the key store steps.
      if (OCCMProperties.platform != null) {
        val rpms = isJava8Installed.!!
        if (!rpms.contains("java-1.8"))  {
          if (java8InstallCmd.! == 0) {
            val replaceString = s"s/jre_1.7.0/jre_1.8.0/g"
            Seq("sed", "-i", replaceString, "/usr/lib/systemd/scripts/occm") !
          }
        }
      }

      // Change the key store's default password
      KeyStoreModuleOperations.keyStoreModule.changeKeyStoreDefaultPassword()

      // Construct trust stores if they don't exist yet
      KeyStoreModuleOperations.trustStoreModule.constructTrustStoresIfNonExistent()
    }
  }

}
