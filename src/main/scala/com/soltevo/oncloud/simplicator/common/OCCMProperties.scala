/*
 * Works out where the server's tools, data directories and settings live, and which host it runs
 * on. The simplicator's name for the process-wide settings of common.properties.OCCMProperties,
 * which holds them all: every member here is that object's member of the same name, so both names
 * give the same paths, host and preferences.
 */
package com.soltevo.oncloud.simplicator.common

import java.io.File

import com.soltevo.oncloud.common.properties.{OCCMProperties => Common}

/**
  * The location of OCCM related (executable) files.
  */
object OCCMProperties {

  val ontapDirectoryPrefix = Common.ontapDirectoryPrefix
  val ontapImageDirectoryPrefix = Common.ontapImageDirectoryPrefix
  val ontapReleaseNotesDirectoryPrefix = Common.ontapReleaseNotesDirectoryPrefix

  val rootPath = Common.rootPath
  val isLinux = Common.isLinux

  def resolveDevEnvPath(path: String) = Common.resolveDevEnvPath(path)

  def getByOs(linux: String, windows: String) = Common.getByOs(linux, windows)

  def resolvePath(path: String) = Common.resolvePath(path)

  lazy val hostName = Common.hostName
  lazy val hostAddress = Common.hostAddress
  lazy val occmPrivateIp = Common.occmPrivateIp

  lazy val ivyHome = Common.ivyHome
  lazy val mysqlDir = Common.mysqlDir
  lazy val javaDir = Common.javaDir

  lazy val preferences = Common.preferences
  lazy val envMode = Common.envMode
  lazy val osVersion = Common.osVersion

  lazy val httpsPort = Common.httpsPort
  lazy val httpPort = Common.httpPort
  lazy val mySqlPort = Common.mySqlPort
  lazy val mySqlPassword = Common.mySqlPassword

  lazy val mysqldumpExe = Common.mysqldumpExe
  lazy val mysqlExe = Common.mysqlExe
  lazy val sevenZipExe = Common.sevenZipExe
  lazy val sbtLauncherJar = Common.sbtLauncherJar

  lazy val tempDirectory = Common.tempDirectory
  lazy val logDirectory = Common.logDirectory
  lazy val ontapImageDirectory = Common.ontapImageDirectory
  lazy val ontapReleaseNotesDirectory = Common.ontapReleaseNotesDirectory
  lazy val offboxDirectory = Common.offboxDirectory
  lazy val backupsHomeDirectory = Common.backupsHomeDirectory

  def createDirectoriesIfNotExists(path: String): File = Common.createDirectoriesIfNotExists(path)

}
