/*
 * Standard Base64 (RFC 4648, with padding) between bytes and text, e.g. for Azure storage keys and
 * the signatures made with them.
 */
package com.soltevo.oncloud.simplicator.common.utils

import java.util.Base64

object Base64Encoder {
  def encode(bytes: Array[Byte]): String = Base64.getEncoder.encodeToString(bytes)

  def decode(text: String): Array[Byte] = Base64.getDecoder.decode(text)
}
