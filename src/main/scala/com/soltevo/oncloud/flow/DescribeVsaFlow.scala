/*
 * Builds the description of one VSA working environment and delegates every piece of data to an
 * injected DescribeVsaFlowExecutor. The working-environment status is computed once, as a lazily
 * created future, and handed by name to each executor call that needs it, so all of them share one
 * status computation. info drives fillAll, which starts a future for each field the caller
 * selected and then combines all the results into one response. If any part fails, info builds the
 * response again with a FAILED status in place of the real one.
 */
package com.soltevo.oncloud.flow

import com.soltevo.oncloud.flow.executor.DescribeVsaFlowExecutor
import com.soltevo.oncloud.operations.workingenvironments.GeneralWorkingEnvironmentOperations
import com.soltevo.oncloud.rest.expands.{Expand, ExpandFillerHelper}
import com.soltevo.oncloud.rest.vsa.{CapacityFeatures, EncryptionProperties, SupportedFeatures}
import com.soltevo.oncloud.simplicator.client.zapi.Messages.OntapFullVersion
import com.soltevo.oncloud.update.{EligibilityResponseType, OntapUpdateImageMetadata, UpdateLocalImage}
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.FAILED
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended

import scala.concurrent.Future
import scala.util.control.NonFatal

/**
 * The response type is a type member of executor, so the results of info and fillAll are tied to
 * this exact executor instance.
 */
class DescribeVsaFlow(protected val executor: DescribeVsaFlowExecutor) extends GeneralWorkingEnvironmentOperations {

  import ExpandFillerHelper._

  def calculateStatus(): Future[WorkingEnvironmentStatusExtended] = executor.status()

  /**
   * Lazy, so the status call runs at most once per flow instance, and only when something first
   * reads this value. info and the capacityFeatures, supportedFeatures and encryptionProperties
   * accessors all share this one future.
   */
  lazy val extendedStatusF: Future[WorkingEnvironmentStatusExtended] = calculateStatus()

  /**
    * get vsa working environment info
    * gather data for the working environment and all it's resources
    *
    * @param fields the list of fields to populate
    */
  def info(fields: Seq[Expand]): Future[executor.UniqueVsaWorkingEnvironmentResponse] = {

    // Passes the shared lazy status by name, so fillAll receives it unevaluated.
    fillAll(fields, extendedStatusF)
      .recoverWith {
        // Any non-fatal failure from any field future lands here, including a failure of the
        // status future itself.
        case NonFatal(e) =>
          logger.error(s"Failed calculating information for ${executor.vsaWorkingEnvironment.name}. Returning FAILED status...", e)
          // Every field is filled again from the start, with a ready FAILED status that carries
          // the exception message. Each executor method the caller selected is therefore called a
          // second time, now seeing the failed status.
          fillAll(fields, Future.successful(WorkingEnvironmentStatusExtended(FAILED, e.getMessage)))
      }
  }

  /**
    * Calculate each basic field if necessary (if it's found in the fields collection).
    * This method is crucial for the async behaviour of the entire flow since it's executing the inner future
    * only if needed.
    */
  def fillAll(fields: Seq[Expand], extendedStatusF: => Future[WorkingEnvironmentStatusExtended]): Future[executor.UniqueVsaWorkingEnvironmentResponse] = {

    // Computed eagerly and synchronously, whatever fields were requested.
    val basicData = executor.fillBasicData()

    // The string keys must match the Expand names a caller can request, because fillNoRecur and
    // fill look the selection up by that name.
    val statusF = fields.fillNoRecur("status", {
      extendedStatusF
    })
    // The key here comes from the executor rather than a fixed string, so its name can change from
    // one executor to another.
    val cloudPropertiesF = fields.fillNoRecur(executor.providerPropertiesName(), {
      executor.cloudProviderProperties(extendedStatusF)
    })
    // fill, unlike fillNoRecur, hands the block the nested selection under clusterProperties, so
    // the executor can fill sub-fields.
    val clusterPropF = fields.fill("clusterProperties", { innerFields =>
      executor.clusterProperties(innerFields, extendedStatusF)
    })
    val ontapClusterPropF = fields.fill("ontapClusterProperties", { innerFields =>
      executor.ontapClusterProperties(innerFields, extendedStatusF)
    })
    val reservedSizeF = fields.fillNoRecur("reservedSize", {
      executor.calculateReservedSize(extendedStatusF)
    })
    val snapshotPoliciesF = fields.fillNoRecur("snapshotPolicies", {
      executor.snapshotPolicies(extendedStatusF)
    })
    // Not gated by fields, so the main SVM name is always resolved.
    val mainSvmNameF = mainSvmName(executor.vsaWorkingEnvironment, extendedStatusF)
    val actionsRequiredF = fields.fillNoRecur("actionsRequired", {
      executor.actionsRequired(extendedStatusF)
    })
    // Does not take the status, so it does not force extendedStatusF.
    val activeActionsF = fields.fillNoRecur("activeActions", {
      executor.tasksForWorkingEnvironment()
    })
    val encryptionPropertiesF = fields.fillNoRecur("encryptionProperties", {
      executor.encryptionProperties(extendedStatusF)
    })
    val interClusterLifsF = fields.fillNoRecur("interClusterLifs", {
      executor.interClusterLifs(extendedStatusF)
    })
    val cronJobSchedulesF = fields.fillNoRecur("cronJobSchedules", {
      executor.cronJobSchedules(extendedStatusF)
    })
    val svmsF = fields.fillNoRecur("svms", {
      executor.svms(extendedStatusF)
    })
    val replicationPropertiesF = fields.fillNoRecur("replicationProperties", {
      executor.replicationProperties()
    })
    val schedulesF = fields.fillNoRecur("schedules", {
      executor.schedules()
    })
    // The value bound here is named ipaPropertiesF, but it holds the result for the
    // supportRegistrationProperties key.
    val ipaPropertiesF = fields.fillNoRecur("supportRegistrationProperties", {
      executor.supportRegistrationProperties(extendedStatusF)
    })
    val supportRegistrationInformationF = fields.fillNoRecur("supportRegistrationInformation", {
      executor.supportRegistrationInformation(extendedStatusF)
    })
    val haPropertiesF = fields.fillNoRecur("haProperties", {
      executor.haProperties(extendedStatusF)
    })
    val capacityFeaturesF = fields.fillNoRecur("capacityFeatures", {
      executor.capacityFeatures(extendedStatusF)
    })
    val supportedFeaturesF = fields.fillNoRecur("supportedFeatures", {
      executor.supportedFeatures(extendedStatusF)
    })
    val cloudSyncPropertiesF = fields.fillNoRecur("cloudSyncProperties", {
      executor.cloudSyncProperties(extendedStatusF)
    })

    // Every future above has already been started, so the field lookups run concurrently. This
    // comprehension only waits for each in turn, and the first failure in this order fails the
    // whole response.
    for {
      status                  <- statusF
      cloudProperties         <- cloudPropertiesF
      clusterProp             <- clusterPropF
      ontapClusterProp        <- ontapClusterPropF
      resSize                 <- reservedSizeF
      mainSvmNameOpt          <- mainSvmNameF
      snapshotPolicies        <- snapshotPoliciesF
      actionRequired          <- actionsRequiredF
      activeActions           <- activeActionsF
      encryptionProperties    <- encryptionPropertiesF
      interClusterLifs        <- interClusterLifsF
      cronJobSchedules        <- cronJobSchedulesF
      svms                    <- svmsF
      replicationProperties   <- replicationPropertiesF
      schedules               <- schedulesF
      ipaProperties           <- ipaPropertiesF
      supportRegistrationInfo <- supportRegistrationInformationF
      haProperties            <- haPropertiesF
      capacityFeatures        <- capacityFeaturesF
      cloudSyncProperties     <- cloudSyncPropertiesF
      supportedFeatures       <- supportedFeaturesF
    } yield executor.buildResponse(
      basicData, status, cloudProperties, clusterProp, ontapClusterProp, resSize, mainSvmNameOpt, snapshotPolicies,
      actionRequired, activeActions, encryptionProperties, interClusterLifs, cronJobSchedules, svms,
      replicationProperties, schedules, ipaProperties, supportRegistrationInfo.toSeq.flatten, haProperties,
      capacityFeatures, cloudSyncProperties, supportedFeatures
    )
  }

  /**
   * These delegate straight to the executor and never force the cached status.
   */
  def isByol: Future[Boolean] = executor.isByol

  def describeOntapFullVersion(): Future[OntapFullVersion] = executor.ontapFullVersion()

  def describeOntapLocalImages(): Future[Seq[UpdateLocalImage]] = executor.localImages()

  def occmProvidedCloudOntapUpgradeVersions(): Future[Seq[OntapUpdateImageMetadata]] = executor.occmProvidedCloudOntapUpgradeVersions()

  def eligibilityChecksPayGoBYOL(): Future[EligibilityResponseType.Value] = executor.eligibilityChecksPayGoBYOL()

  /**
   * Reuses the cached status, so calling several of these accessors on one instance triggers a
   * single status computation.
   */
  def capacityFeatures: Future[CapacityFeatures] = executor.capacityFeatures(extendedStatusF)

  def supportedFeatures: Future[SupportedFeatures] = executor.supportedFeatures(extendedStatusF)

  def encryptionProperties: Future[EncryptionProperties] = executor.encryptionProperties(extendedStatusF)

}
