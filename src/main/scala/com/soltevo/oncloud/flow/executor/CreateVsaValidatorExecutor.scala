/*
 * Declares the checks run before creating a working environment. Most return a Future. A few
 * return a synchronous Try: entity handling, password validation and cleanup of a failed record.
 * The implementing class chooses its metadata type.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.modules.encryption.EncryptionModule.OntapEncryptionInfo
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future
import scala.util.Try

trait CreateVsaValidatorExecutor {

  /**
   * validateMetadata produces this value and validateAllowedToRunInstance consumes it, so metadata
   * must be validated first.
   */
  type MetadataType
  def validateVolumeRequest() : Future[String]
  def validateValidDiskRequest() : Future[String]
  def validateMetadata() : Future[MetadataType]
  def validateVpcAndSubnet() : Future[String]
  def validateAllowedToRunInstance(metadata : MetadataType) : Future[String]
  def validatePlatformLicenseRequired() : Future[String]
  def validatePlatformLicenseExistsIfRequired() : Future[String]
  def validatePlatformLicenseNotInUse() : Future[String]
  def validateProviderResourcesDoNotExist() : Future[String]
  def validateEnoughAvailableIpsExist() : Future[String]
  def validateFailoverMode() : Future[String]
  def validateKeyPairExists() : Future[String]
  def validateEncryption() : Future[Option[OntapEncryptionInfo]]
  /**
   * Returns Try, so it runs synchronously and yields the working environment entity.
   */
  def handleEntityOperations() : Try[VsaWorkingEnvironment]
  def validateSvmUserPassword() : Try[Unit]
  def validateUserDefinedTags() : Future[String]
  def validateVsaName() : Future[String]
  def validateAwsEncryptionKeyExists() : Future[String]
  def validateEnoughCores() : Future[String]
  /**
   * Cleanup of a working environment record after creation fails, reported as Try.
   */
  def removeFailedToCreateWeFromDB() : Try[Unit]

}
