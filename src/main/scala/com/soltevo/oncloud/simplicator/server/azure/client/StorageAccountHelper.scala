/*
 * Signs a WS request for Azure storage: the request is canonicalized with the account name, signed
 * with HMAC-SHA256 under the Base64-decoded account key, and sent as a "SharedKey
 * account:signature" Authorization header.
 */
package com.soltevo.oncloud.simplicator.server.azure.client

import java.text.SimpleDateFormat
import java.util.{Date, Locale, TimeZone}

import com.soltevo.oncloud.simplicator.common.utils.Base64Encoder
import play.api.libs.ws.WSRequest

/**
  *  Utility methods to create the Authorization header value which can be
  *  used to access Azure cloud storage services
  */
object StorageAccountHelper {
  case class AuthData(key: String, accountName: String)
  /*
   * Get GMT time which is used as request header in http request sent to Azure
   */
  def getGMTTime(date: Date): String = {
    // A fresh formatter per call, because SimpleDateFormat is not thread-safe; Locale.US keeps day
    // and month names in English.
    val formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
    formatter.setTimeZone(TimeZone.getTimeZone("GMT"))
    formatter.format(date)
  }
  def addAuthenticationHeader(request: WSRequest, auth: AuthData): WSRequest = {
    val v = "SharedKey " + auth.accountName  + ":" +
      getAuthenticationKey(Canonicalizer.canonicalizeHttpRequest(request, auth.accountName), auth.key)
    request.withHeaders("Authorization" -> v)
  }


  def getAuthenticationKey(content: String, key: String): String = {
    // The stored key is Base64 text, so it is decoded to raw bytes before use as the HMAC key.
    Base64Encoder.encode(HmacSha256Encoder.encode(Base64Encoder.decode(key), content))
  }
}
