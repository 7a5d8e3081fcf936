/*
 * Runs a fixed series of checks through the given executor as one chained Future, so each step
 * starts only after the previous one succeeds. The first failure stops the chain and fails the
 * returned Future.
 */
package com.soltevo.oncloud.flow

import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.flow.executor.CreateVsaValidatorExecutor
import com.soltevo.oncloud.modules.encryption.EncryptionModule.OntapEncryptionInfo
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

class CreateVsaValidationFlow(executor: CreateVsaValidatorExecutor) extends BaseClient {

  /**
   * Steps that return a Try are wrapped with Future.fromTry, so their failures stop the chain just
   * like failed Futures.
   */
  def startFlow() : Future[(VsaWorkingEnvironment, Option[OntapEncryptionInfo])] = {
    for {
      _ <- Future.fromTry(executor.removeFailedToCreateWeFromDB())
      _ <- executor.validateUserDefinedTags()
      _ <- Future.fromTry(executor.validateSvmUserPassword())
      _ <- executor.validateVsaName()
      _ <- executor.validateVolumeRequest()
      // The metadata returned here is passed to validateAllowedToRunInstance below, so this step
      // must stay ahead of it.
      metadata <- executor.validateMetadata()
      _ <- executor.validateValidDiskRequest()
      _ <- executor.validateVpcAndSubnet()
      _ <- executor.validateAllowedToRunInstance(metadata)
      _ <- executor.validatePlatformLicenseRequired()
      _ <- executor.validatePlatformLicenseExistsIfRequired()
      _ <- executor.validatePlatformLicenseNotInUse()
      _ <- executor.validateProviderResourcesDoNotExist()
      _ <- executor.validateEnoughAvailableIpsExist()
      _ <- executor.validateFailoverMode()
      _ <- executor.validateKeyPairExists()
      _ <- executor.validateEnoughCores()
      ontapEncryptionInfo <- executor.validateEncryption()
      _ <- executor.validateAwsEncryptionKeyExists()
      // Runs last, only after every check has passed, and its result is returned together with the
      // encryption info.
      we <- Future.fromTry(executor.handleEntityOperations())
    } yield (we, ontapEncryptionInfo)
  }

}
