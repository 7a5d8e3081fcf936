/*
 * Works out where the server's tools, data directories and settings live, and which host it runs
 * on. Values come from JVM system properties, from the system Preferences node, or from defaults
 * picked by operating system and by whether the working directory ends in occm. Most members are
 * lazy, so shell commands, network lookups and directory creation run only on first use.
 */
package com.soltevo.oncloud.simplicator.common

import java.io.File
import java.net.InetAddress
import java.util.prefs.Preferences

import com.soltevo.oncloud.simplicator.SimplicatorSettings.Environments

import scala.collection.JavaConversions._
import scala.sys.process._

/**
  * The location of OCCM related (executable) files.
  */
object OCCMProperties {

  val ontapDirectoryPrefix = "ontap"
  val ontapImageDirectoryPrefix = s"$ontapDirectoryPrefix/images"
  val ontapReleaseNotesDirectoryPrefix = s"$ontapDirectoryPrefix/release-notes"

  /**
   * Every relative path below resolves against this canonical working directory, and a leading
   * slash marks a Unix-style system.
   */
  val rootPath = new File("./").getCanonicalPath
  val isLinux = rootPath.startsWith("/")

  // Outside an "occm" root the path is taken relative to the parent directory
  def resolveDevEnvPath(path: String) = {
    if (rootPath.endsWith("occm")) {
      path
    } else {
      "../" + path
    }
  }

  def getByOs(linux: String, windows: String) = if (isLinux) linux else windows

  /**
   * On Windows the path is wrapped in double quotes, so C:\tools\bin\7za becomes
   * "C:\tools\bin\7za" and spaces survive in command lines.
   */
  def resolvePath(path: String) = getByOs(path, s""""$path"""")

  /**
   * Runs the hostname command once; a nonzero exit makes !! throw.
   */
  lazy val hostName = "hostname".!!.trim

  lazy val hostAddress = {
    val allIpAddresses = java.net.NetworkInterface.getNetworkInterfaces.flatMap(_.getInetAddresses.toSeq)
    // Takes the first non-loopback address whose text contains a dot, an IPv4 form, else the local
    // host address.
    val inetAddress = allIpAddresses.find(address => address.getHostAddress.contains(".") && !address.isLoopbackAddress)
                .getOrElse(InetAddress.getLocalHost)
    inetAddress.getHostAddress
  }

  lazy val occmPrivateIp = System.getProperty("occm.ip", hostAddress)

  lazy val ivyHome = System.getProperty("ivy.home", System.getProperties.getOrElse("user.dir", System.getProperty("user.home")) + "/.ivy2")
  lazy val mysqlDir = System.getProperty("mysql.home", if (isLinux) "/usr" else resolveDevEnvPath("tools/mysql"))
  lazy val javaDir = System.getProperty("java.home", resolveDevEnvPath("tools/jdk"))

  lazy val preferences = Preferences.systemRoot().node("com/soltevo/occm")
  lazy val envMode = preferences.get("env.mode", Environments.staging.toString)
  lazy val osVersion = preferences.get("oncloud.system.os", "")

  /**
   * A stored non-numeric port makes toInt throw on first access.
   */
  lazy val httpsPort = preferences.get("server.https.port", "443").toInt
  lazy val httpPort = preferences.get("server.http.port", "80").toInt
  lazy val mySqlPort = preferences.get("mysql.port", "3306").toInt
  lazy val mySqlPassword = preferences.get("mysql.password", "<mysql-password>")

  lazy val mysqldumpExe = resolvePath(s"$mysqlDir/bin/mysqldump")
  lazy val mysqlExe = resolvePath(s"$mysqlDir/bin/mysql")
  lazy val sevenZipExe = resolvePath(System.getProperty("7z.exe", if (isLinux) "/usr/bin/7za" else resolveDevEnvPath("tools/bin/7za")))
  lazy val sbtLauncherJar = resolvePath(System.getProperty("sbt.jar", resolveDevEnvPath("tools/sbt/bin/sbt-launch.jar")))

  lazy val tempDirectory = createDirectoriesIfNotExists("tmp")
  lazy val logDirectory = createDirectoriesIfNotExists("log")
  lazy val ontapImageDirectory = createDirectoriesIfNotExists("ontap/images")
  lazy val ontapReleaseNotesDirectory = createDirectoriesIfNotExists("ontap/release-notes")
  lazy val offboxDirectory = createDirectoriesIfNotExists("offboxconfig")
  lazy val backupsHomeDirectory = {
    // For the relative path ./ there is no parent, so the result is occmbackups under the working
    // directory.
    def getRoot(f: File): File = {
      Option(f.getParentFile) match {
        case Some(parent) => getRoot(parent)
        case None => f
      }
    }

    new File(getRoot(new File("./")), "occmbackups")
  }

  def createDirectoriesIfNotExists(path: String) = {
    val f = new File(path)
    // The result of mkdirs is ignored, so an existing directory and a failed creation both return
    // the same File.
    f.mkdirs()
    f
  }

}
