/*
 * Contract for objects exposing ZAPI credentials along with a name.
 */
package com.soltevo.oncloud.common

import com.soltevo.oncloud.simplicator.client.zapi.Messages.ZapiCredentials

trait ZapiAccess {

  def zapiCredentials: ZapiCredentials
  def name: String

}
