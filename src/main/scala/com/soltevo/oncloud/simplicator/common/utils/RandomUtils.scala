/*
 * Random identifiers made of ASCII letters and digits, so they fit wherever cloud resources and
 * request ids allow plain alphanumerics (lower-cased by callers that need it, e.g. Azure storage
 * account names). Drawn from a SecureRandom, as some serve as pass phrases.
 */
package com.soltevo.oncloud.simplicator.common.utils

import java.security.SecureRandom

object RandomUtils {
  private val random = new SecureRandom()
  private val alphabet = ('a' to 'z') ++ ('A' to 'Z') ++ ('0' to '9')

  def nextId(length: Int = 10): String = Seq.fill(length)(alphabet(random.nextInt(alphabet.size))).mkString
}
