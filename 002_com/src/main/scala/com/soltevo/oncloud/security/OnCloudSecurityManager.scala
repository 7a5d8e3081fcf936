/*
 * The hashing the security layer shares: a user's password is stored as the Base64 text of its
 * SHA-256 digest (UTF-8), the form OnCloudRealm compares a login against; the same hash of a
 * working environment's public id names its ASUP upload path, where the hash must not contain '/'.
 */
package com.soltevo.oncloud.security

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64

object OnCloudSecurityManager {

  final val HashAlgorithm = "SHA-256"

  def toSha256AsBase64(text: String): String =
    Base64.getEncoder.encodeToString(MessageDigest.getInstance(HashAlgorithm).digest(text.getBytes(StandardCharsets.UTF_8)))

  /**
   * Base64 text may hold '/', which would split a URL path segment.
   */
  def removeSlashFromHash(hash: String): String = hash.replace("/", "")
}
