/*
 * Holds Active Directory entries that get a random public id and can be patched field by field,
 * plus the request shapes for updating an entry, testing connectivity and authenticating.
 */
package com.soltevo.oncloud.common.activeDirectory

import scala.util.Random

/**
 * The publicId default is evaluated on each construction, so every entry gets a fresh
 * eight-character alphanumeric suffix unless one is passed in.
 */
case class ActiveDirectoryEntry(id: Int = 0, publicId: String = "ActiveDirectoryEntry-" + Random.alphanumeric.take(8).mkString, name: String, host: String, port: Int) {
  def patch(nameO: Option[String], hostO: Option[String], portO: Option[Int]): ActiveDirectoryEntry = {
    // A None keeps the current value, so patch(None, Some("dc2"), None) changes only the host.
    copy(name = nameO.getOrElse(name), host = hostO.getOrElse(host), port = portO.getOrElse(port))
  }

  override def toString(): String = "ldap://" + host + ":" + port
}

case class ActiveDirectoryEntryUpdate(name: Option[String], host: Option[String], port: Option[Int])

case class ConnectivityRequest(host: String, port: Int, user: String, password: String)

case class AuthenticateRequest(user: String, password: String)
