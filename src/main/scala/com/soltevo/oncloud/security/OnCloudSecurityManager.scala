/*
 * Hashing helpers for values the server must recognise without keeping them in plain text (a
 * user's password, the public id of a working environment in upload URLs): a SHA-256 digest in
 * Base64, and the form of such a hash that can travel as one URL path segment (Base64 may hold
 * '/', which the segment form replaces and addSlashToHash restores).
 */
package com.soltevo.oncloud.security

import java.nio.charset.StandardCharsets.UTF_8
import java.security.MessageDigest
import java.util.Base64

object OnCloudSecurityManager {

  final val HashAlgorithm = "SHA-256"

  /**
   * The stand-in for '/' in the path-segment form; it is not in the Base64 alphabet, so the two
   * forms convert into each other without loss.
   */
  val slashReplacement = "_"

  def toSha256AsBase64(value: String): String =
    Base64.getEncoder.encodeToString(MessageDigest.getInstance(HashAlgorithm).digest(value.getBytes(UTF_8)))

  def removeSlashFromHash(hash: String): String = hash.replace("/", slashReplacement)

  def addSlashToHash(hash: String): String = hash.replace(slashReplacement, "/")
}
