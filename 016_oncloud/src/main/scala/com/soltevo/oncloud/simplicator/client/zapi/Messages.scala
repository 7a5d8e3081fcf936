/*
 * Request and response types of the storage cluster's management API client (ZapiProtocol).
 */
package com.soltevo.oncloud.simplicator.client.zapi

object Messages {

  case class ZapiCredentials(ip: String, userName: String, password: String)
}
