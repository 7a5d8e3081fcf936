/*
 * Optional proxy URL and credentials; every field defaults to None, so ProxySettings() carries no
 * values.
 */
package com.soltevo.oncloud.simplicator.common

import java.net.URI

case class ProxySettings(url: Option[URI] = None,
                         userName: Option[String] = None,

                         password: Option[String] = None,

                         domain: Option[String] = None) {
  
}
