/*
 * Joins the update-patch and OCCM patch operations into one concrete class that supplies their
 * environment mode.
 */
package com.soltevo.oncloud.patch

import com.soltevo.oncloud.aws.UpdatePatchOperations
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.modules.operations.aws.credentials.AwsCognitoProvider

class PatchService extends UpdatePatchOperations with OccmPatchOperations {
  /**
   * Being a def, this reads the mode from preferences on every call.
   */
  override def envMode: String = OCCMProperties.envModeFromPrefs.toString

  // The S3 reader's credentials, through Cognito as the other S3 readers get them.
  val awsCognitoProvider: AwsCognitoProvider = new AwsCognitoProvider
}
