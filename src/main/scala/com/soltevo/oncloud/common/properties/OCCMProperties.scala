/*
 * Gathers process-wide settings in one object: paths resolved against the working directory, host
 * identity, tool executables and values read from the system Preferences root node. Most members
 * are lazy vals, computed once on first access and then fixed for the life of the process. The
 * setup-flag methods instead read or write the preference on every call. The directory members
 * create their folders the first time they are read.
 */
package com.soltevo.oncloud.common.properties

import java.io.File
import java.net.{InetAddress, NetworkInterface}
import java.nio.file.{Files, Paths}

import com.soltevo.oncloud.common.environments.Environments

import scala.collection.JavaConversions._
import sys.process._
import scala.io.Source

object OCCMProperties {

  val ontapDirectoryPrefix = "ontap"
  val ontapImageDirectoryPrefix = s"$ontapDirectoryPrefix/images"
  val ontapReleaseNotesDirectoryPrefix = s"$ontapDirectoryPrefix/release-notes"
  val tmpSimplicatorPrefix = "tmp/simplicator"

  /**
   * Both paths are made canonical once, when the object is first loaded, so a later change of
   * working directory has no effect on them.
   */
  val rootPath = new File("./").getCanonicalPath
  val parentPath = new File("../").getCanonicalPath
  /**
   * Canonical Unix paths begin with "/" while Windows ones begin with a drive letter, so anything
   * else is treated as Windows.
   */
  val isLinux = rootPath.startsWith("/")

  def resolveDevEnvPath(path: String) = {
    // For example, "tools/jdk" stays as is when run from a directory ending in occm and becomes
    // "../tools/jdk" from anywhere else.
    if (rootPath.endsWith("occm")) path else s"../$path"
  }

  /**
   * Unlike resolveDevEnvPath, this leaves the path unchanged when neither the current nor the
   * parent directory ends in occm.
   */
  def resolveDevAndProductionPath(path: String) = {
    if (rootPath.endsWith("occm")) path
    else if (parentPath.endsWith("occm")) s"../$path"
    else path
  }

  /**
   * Being a def, this reads the build property again on every call, and that property takes
   * priority over the directory guess.
   */
  def occmRoot = System.getProperty("teamcity.build.workingDir", if(rootPath.endsWith("occm")||rootPath.endsWith("cloudmanager")) rootPath else parentPath)

  def getByOs(linux: String, windows: String): String = {
    if (isLinux) linux else windows
  }

  def resolvePath(path: String): String = {
    // On Windows the path is wrapped in double quotes so that a path with spaces stays one command
    // argument.
    getByOs(path, s""""$path"""")
  }

  // Return hostname
  lazy val hostName: String = "hostname".!!.trim

  // First non-loopback IPv4 address, else the address of the local host
  lazy val hostAddress: String = {

    val allIpaddresses = NetworkInterface.getNetworkInterfaces flatMap { _.getInetAddresses.toSeq }
    val inetAddress = allIpaddresses find { address =>
      // Requiring a "." skips IPv6 addresses, which use colons.
      address.getHostAddress.contains(".") && !address.isLoopbackAddress
    } getOrElse InetAddress.getLocalHost
    inetAddress.getHostAddress
  }

  lazy val occmPrivateIp = System.getProperty("occm.ip", hostAddress)

  lazy val ivyHome = System.getProperty("ivy.home", System.getProperties.getOrElse("user.dir", System.getProperty("user.home")) + "/.ivy2")

  lazy val mysqlDir = System.getProperty("mysql.home", if (isLinux) "/usr" else resolveDevEnvPath("tools/mysql"))

  lazy val javaDir = System.getProperty("java.home", resolveDevEnvPath("tools/jdk"))

  lazy val platform: String = {

    val redHatFile = "/etc/redhat-release"
    val centosFile = "/etc/centos-release"

    if (Files.exists(Paths.get(redHatFile))) {
      val source = Source.fromFile(redHatFile)
      try source.mkString.trim finally source.close()
    } else if (Files.exists(Paths.get(centosFile))) {
      val source = Source.fromFile(centosFile)
      try source.mkString.trim finally source.close()
    } else {
      // This is null when neither release file exists, so callers must check for it.
      null
    }
  }

  lazy val preferences = java.util.prefs.Preferences.systemRoot().node("com/soltevo/occm")

  lazy val envMode = preferences.get("env.mode", Environments.staging.toString)

  lazy val osVersion = preferences.get("oncloud.system.os", "")

  lazy val httpsPort = preferences.get("server.https.port", "443").toInt

  lazy val httpPort = preferences.get("server.http.port", "80").toInt

  lazy val mySqlPort = preferences.get("mysql.port", "3306").toInt

  lazy val mySqlPassword = preferences.get("mysql.password", "CHANGE_ME")

  /**
   * Only the exact value "1" counts; a missing key or "0" both mean setup is done.
   */
  def shouldRunSetup = preferences.get("setup", null) == "1"

  def setupCompleted = !shouldRunSetup

  def restoreSetupFlag(): Unit = preferences.put("setup", "1")

  def removeSetupFlag(): Unit = preferences.put("setup", "0")

  lazy val icRegionName = preferences.get("ic.region.name", "us-iso-east-1")

  // MySQL executables
  lazy val mysqldumpExe = resolvePath(s"$mysqlDir/bin/mysqldump")
  lazy val mysqlExe = resolvePath(s"$mysqlDir/bin/mysql")

  // Executable of 7-zip
  lazy val sevenZipExe = resolvePath(System.getProperty("7z.exe", if (isLinux) "/usr/bin/7za" else resolveDevEnvPath("tools/bin/7za")))

  // SBT Executable
  lazy val sbtLauncherJar = resolvePath(System.getProperty("sbt.jar", resolveDevEnvPath("tools/sbt/bin/sbt-launch.jar")))

  // OCCM Directories
  lazy val tempDirectory = createDirectoriesIfNotExists("tmp")
  lazy val logDirectory = createDirectoriesIfNotExists("log")
  lazy val ontapImageDirectory = createDirectoriesIfNotExists("ontap/images")
  lazy val ontapReleaseNotesDirectory = createDirectoriesIfNotExists("ontap/release-notes")
  lazy val ontapMetadataDirectory = createDirectoriesIfNotExists("ontap/metadata")
  lazy val offboxDirectory = createDirectoriesIfNotExists("offboxconfig")

  lazy val backupsHomeDirectory = {
    // Walks up to the root of the file system
    def getRoot(f: File): File = Option(f.getParentFile) match {
      case Some(parent) => getRoot(parent)
      case None => f
    }

    // The directory sits at the file system root, for example "/occmbackups" on Linux.
    new File(getRoot(new File("./").getAbsoluteFile), "occmbackups")
  }

  def createDirectoriesIfNotExists(path: String): File = {
    val f = new File(path)
    f.mkdirs()
    f
  }

  def envModeFromPrefs: Environments.Value = {
    // envMode falls back to the staging name when the key is absent.
    val oldEnv = envMode // See if old property set
    if (!preferences.keys.contains("env.mode")) {
      // Writing the value back and flushing makes the default persist for later runs.
      preferences.put("env.mode", oldEnv) // For existing installations
      preferences.flush()
    }
    val env = preferences.get("env.mode", oldEnv) // Now get real env mode

    // withName throws NoSuchElementException if the stored string is not a known environment name.
    Environments.withName(env)
  }

}
