/*
 * Joins the update-patch and OCCM patch operations into one concrete class that supplies their
 * environment mode.
 */
package com.soltevo.oncloud.patch

import com.soltevo.oncloud.aws.UpdatePatchOperations
import com.soltevo.oncloud.common.properties.OCCMProperties

class PatchService extends UpdatePatchOperations with OccmPatchOperations {
  /**
   * Being a def, this reads the mode from preferences on every call.
   */
  override def envMode: String = OCCMProperties.envModeFromPrefs.toString
}
