/*
 * Builds a ProxySetup from the caller's implicit Timeout, giving each instance its own newly
 * created AwsCognitoProvider.
 */
package com.soltevo.oncloud.common.utils

import akka.util.Timeout
import com.soltevo.oncloud.modules.operations.aws.credentials.AwsCognitoProvider

class ProxySetupImpl(implicit val t: Timeout) extends ProxySetup {
  override implicit val timeout = t
  override val awsCognitoProvider = new AwsCognitoProvider()
}
