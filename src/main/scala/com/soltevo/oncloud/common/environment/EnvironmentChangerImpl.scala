/*
 * Supplies a new AwsCognitoProvider to the environment changer.
 */
package com.soltevo.oncloud.common.environment

import com.soltevo.oncloud.modules.operations.aws.credentials.AwsCognitoProvider

class EnvironmentChangerImpl extends EnvironmentChanger {
  override val awsCognitoProvider: AwsCognitoProvider = new AwsCognitoProvider
}
