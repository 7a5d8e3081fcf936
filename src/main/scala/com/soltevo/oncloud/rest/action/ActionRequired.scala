/*
 * Turns capacity, resource-cleanup and license findings into action records for REST clients. Each
 * record carries an action type string, a bag of parameters and a severity. The enumeration
 * supplies the type names, and three apply overloads map each kind of finding onto ActionRequired.
 * Callers must not pass a healthy aggregate, since no action exists for one.
 */
package com.soltevo.oncloud.rest.action

import com.fasterxml.jackson.core.`type`.TypeReference
import com.soltevo.oncloud.capacity.CapacityActionsOperations
import com.soltevo.oncloud.capacity.CapacityActionsOperations._
import com.soltevo.oncloud.rest.action.ActionRequired.ActionRequiredType.ActionRequiredType
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field

object ActionRequired {

  /**
   * Jackson type reference to the enumeration object, so serializers can resolve
   * ActionRequiredType values.
   */
  class ActionRequiredTypeType extends TypeReference[ActionRequiredType.type]

  object ActionRequiredType extends Enumeration {
    type ActionRequiredType = Value
    /**
     * Each value's toString is its declared name exactly as written, so the mixed casing
     * (NeedsMoreDisks beside licenseWasSuspended) reaches clients unchanged, and renaming a value
     * changes the string sent to them.
     */
    val NeedsMoreDisks, MoreDisksNeededButDiskLimitExceeded, MoreDisksNeededButVsaLimitExceeded,
        ShouldBeRemoved, licenseWasSuspended, licenseGracePeriod, licenseExpirationWarning,
        RestrictedAggregatesCanBeFixed, RestrictedAggregatesCannotBeFixed, EmptyWorkingEnvironment,
        CloudSyncTrialExpired, CloudSyncTrialWarning, CloudSyncTrialReminder,
        CloudSyncLicenseReminder, CloudSyncLicenseWarning, CloudSyncLicenseExpired = Value
  }

  /**
   * Copies the fields of each aggregate status case into parameters; any field a case does not set
   * keeps its ActionRequiredParameters default.
   */
  def apply(aggrStatus: CapacityActionsOperations.AggregateStatus): ActionRequired = {
    aggrStatus match {
      case NeedsMoreDisks(aggregate, disksNeeded, diskSize) =>
        new ActionRequired(
          ActionRequiredType.NeedsMoreDisks.toString,
          new ActionRequiredParameters(aggregateName = aggregate.name, numOfDisks = disksNeeded,
            diskSize = diskSize, volumeNames = aggregate.volumeNames, providerVolumeType = aggregate.providerVolumeType)
        )
      case MoreDisksNeededButDiskLimitExceeded(aggregate, disksNeeded, diskSize, _, volumeMoveParams, volMoveFailReason,
      instances) =>
        new ActionRequired(
          ActionRequiredType.MoreDisksNeededButDiskLimitExceeded.toString,
          ActionRequiredParameters(aggregateName = aggregate.name, numOfDisks = disksNeeded, diskSize = diskSize,
            volumeNames = aggregate.volumeNames, volumeMoveParameters = volumeMoveParams, instances = instances,
            moreInfo = volMoveFailReason, providerVolumeType = aggregate.providerVolumeType)
        )
      // Only this case raises severity to "error"; the volume filter drops names starting with
      // "svm" or ending with "root", so "svm_data" and "vol0root" are removed while "vol1" stays.
      case MoreDisksNeededButVsaLimitExceeded(aggregate, disksNeeded, diskSize, _, vsaLimit, licenseParametersO,
      weId, instances) =>
        new ActionRequired(
          ActionRequiredType.MoreDisksNeededButVsaLimitExceeded.toString,
          ActionRequiredParameters(aggregateName = aggregate.name, numOfDisks = disksNeeded, diskSize = diskSize,
            volumeNames = aggregate.volumeNames.filter(n => !n.startsWith("svm") && !n.endsWith("root")),
            maxCapacity = vsaLimit, workingEnvironmentId = weId, licenseParameters = licenseParametersO,
            instances = instances, providerVolumeType = aggregate.providerVolumeType), "error"
        )
      // Here numOfDisks holds the aggregate's current disk count rather than a number of disks to
      // add.
      case ShouldBeRemoved(aggregate, diskSize, currentDisks) =>
        new ActionRequired(
          ActionRequiredType.ShouldBeRemoved.toString,
          ActionRequiredParameters(aggregateName = aggregate.name, numOfDisks = currentDisks,
            diskSize = diskSize, providerVolumeType = aggregate.providerVolumeType)
        )
      // A healthy aggregate has no action, so this throws; callers must filter out AggregateOk
      // before calling.
      case AggregateOk(aggregate) =>
        throw new RuntimeException(
          s"Aggregate ${aggregate.name} is ok. No need to produce required action")
    }
  }

  /**
   * Resource-cleanup form: only the working environment id and the resources to delete are filled
   * in.
   */
  def apply(actionType: ActionRequiredType, severity: String, workingEnvironmentId: String,
            resourcesToDelete: Option[ResourcesToDelete]): ActionRequired = {
    new ActionRequired(
      actionType.toString,
      ActionRequiredParameters(workingEnvironmentId = workingEnvironmentId, resourcesToDelete = resourcesToDelete),
      severity
    )
  }

  /**
   * Takes the action type as a raw string that is not checked against the enumeration, and stores
   * the contract end date as licenseExpiryDate.
   */
  def apply(actionType: String, severity: String, contractEndDate: Long, serialNumber: String): ActionRequired = {
    new ActionRequired(
      actionType,
      ActionRequiredParameters(licenseExpiryDate = contractEndDate, serialNumber = serialNumber),
      severity
    )
  }

}

/**
 * Severity falls back to "warning" whenever a constructor or apply overload does not pass one.
 */
@ApiModel(value = "Action Required")
case class ActionRequired(
  @(ApiModelProperty @field)(value = "The type of the Action")
  actionType: String,

  @(ApiModelProperty @field)(value = "The relevant parameters of the action")
  parameters: ActionRequiredParameters,

  @(ApiModelProperty @field)(value = "Action Severity")
  severity: String = "warning")
