/*
 * Computes a raw HmacSHA256 digest of a UTF-8 string under the given key bytes, returning bytes
 * with no text encoding applied.
 */
package com.soltevo.oncloud.simplicator.server.azure.client

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
  * HmacSHA256 encoder object
  */
object HmacSha256Encoder {

  /**
    * Encode a message by the key in HmacSHA256
    */
  def encode(key: Seq[Byte], data: String): Array[Byte] = {
    val sha256_HMAC = Mac.getInstance("HmacSHA256")
    val secretKey = new SecretKeySpec(key.toArray, "HmacSHA256")
    sha256_HMAC.init(secretKey)

    sha256_HMAC.doFinal(data.getBytes("UTF-8"))
  }
}
