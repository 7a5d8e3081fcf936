/*
 * Gathers the required actions for one working environment, which is fixed at construction and
 * used throughout. Capacity actions pass that environment to the inherited capacity check. License
 * expiry first resolves whether the environment is BYOL, then passes that flag, the status and the
 * caller's name to an abstract overload. Subclasses supply encryption and the concrete
 * license-expiry rules.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.capacity.{AggregateChooser, CapacityActionsOperations}
import com.soltevo.oncloud.common._
import com.soltevo.oncloud.common.manifest.Manifests.OntapLicenseType
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.config.ConfigService
import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl}
import com.soltevo.oncloud.flow.DescribeVsaFlow
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.license.{LicenseExpiry, LicenseExpiryImpl}
import com.soltevo.oncloud.operations.volumes.GeneralVolumeOperations
import com.soltevo.oncloud.rest.action.ActionRequired
import com.soltevo.oncloud.rest.aggregate.model.AggregateResponse
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus.WorkingEnvironmentStatus
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future

abstract class ActionRequiredExecutor(we: VsaWorkingEnvironment)
  extends CapacityActionsOperations with ZapiClient with BaseClient {

  override val aggregateChooser = new AggregateChooser()
  override val generalVolumeOperations = new GeneralVolumeOperations()
  /**
   * Implicit, so calls made in this scope that need an AuditGroupFacade receive this instance
   * without passing it.
   */
  implicit val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl()
  val licenseExpiry: LicenseExpiry = new LicenseExpiryImpl

  /**
   * Built from the same environment, so licenseByVsaWe reports that environment's license.
   */
  override val configService = ConfigService(we)

  def licenseByVsaWe(): Future[OntapLicenseType] = {
    configService.licenseByVsa()
  }

  val describeVsaFlow: DescribeVsaFlow = VsaFlowFactory.vsaDescriber(we)

  def encryptionActions(aggregates: Seq[AggregateResponse]): Future[Option[ActionRequired]]

  /**
   * Only adds the bound environment; the limit and aggregates pass through unchanged.
   */
  def capacityActions(maxCapacity: Capacity, aggregates: Seq[AggregateResponse]): Future[Seq[ActionRequired]] = {
    workingEnvironmentCapacityActions(we, maxCapacity, aggregates)
  }

  def licenseExpiryAction(status: WorkingEnvironmentStatus): Future[Seq[ActionRequired]] = {
    // The BYOL lookup must finish before the overload runs, which is why flatMap chains the two
    // futures.
    describeVsaFlow.isByol.flatMap { isByol =>
      licenseExpiryAction(isByol, status, requestContext.callerInfo.name) map { actionRequired =>
         actionRequired
      }
    }
  }

  def licenseExpiryAction(isByol: Boolean, weStatus: WorkingEnvironmentStatus, userName: String): Future[Seq[ActionRequired]]

}
