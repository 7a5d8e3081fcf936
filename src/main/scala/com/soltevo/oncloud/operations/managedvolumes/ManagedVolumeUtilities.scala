/*
 * Supplies shared helpers for managed volume services: tenant lookup and audit tagging, VSA lookup
 * by public ID, main SVM name via ZAPI, in-progress volumes from a task registry, and the stored
 * ONTAP password read through the config DAO. The companion object builds and splits the
 * colon-joined managed volume ID. Lookups that find nothing either throw BadRequestException
 * directly or fail the returned Future with it. The lazy fields are built on first use and then
 * shared by every helper in the instance.
 */
package com.soltevo.oncloud.operations.managedvolumes

import com.soltevo.oncloud.common.configuration.{ConfigDao, ConfigPaths}
import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.facade.AuditGroupFacade
import com.soltevo.oncloud.flow.ChangeInstanceTypeFlow
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.rest.volumeView.ManagedVolume
import com.soltevo.oncloud.rest.vsa.LicenseAndInstanceTypeModificationRequest
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.tasks.TaskRegistry
import com.soltevo.oncloud.zapi.ZapiClient
import com.soltevo.oncloud.zapi.ZapiOperations._
import com.soltevo.oncloud.tenant.model.Tenant
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment

import scala.concurrent.Future

/**
 * Helper trait that contains common functionality used by
 * managed volume services.
 */
trait ManagedVolumeUtilities extends DaoFactory with ZapiClient {
  lazy val managedChangeInstanceTypeValidation = new ManagedChangeInstanceTypeValidation()
  lazy val taskRegistry = new TaskRegistry
  lazy val configDao = new ConfigDao(actorSystem)

  def auditGroupFacade: AuditGroupFacade

  def tenant(): Tenant = {
    // Prefer the tenant named "Tenant 1", otherwise fall back to the first one
    val tenants = makeTenantDao.getAll
    // With no tenants at all, head throws.
    tenants.find(_.name == "Tenant 1").getOrElse(tenants.head)
  }

  def addTenantToAudit(): Tenant = {
    val tenant: Tenant = this.tenant()
    // Records only the tenant's name as an audit action parameter; the tenant itself is returned
    // to the caller.
    auditGroupFacade.addActionParametersToAuditGroup(Map("tenant" -> tenant.name))
    tenant
  }

  def changeLicenseInstanceTypeFlow(vsa: VsaWorkingEnvironment, request: LicenseAndInstanceTypeModificationRequest): ChangeInstanceTypeFlow = {
    VsaFlowFactory.vsaChangeInstanceTypeFlow(vsa, request)
  }

  def findVsaById(vsaId: String): VsaWorkingEnvironment = {
    // A missing public ID is reported as a BadRequestException, not as an empty result.
    makeVsaWorkingEnvironmentDao.getByPublicId(vsaId) getOrElse {
      throw new BadRequestException(s"Can't find VSA with public ID $vsaId")
    }
  }

  /**
   * Here we decide if the VSA supports managed volumes functionality.
   * Currently, only AWS VSAs are suitable.
   */
  protected def isManagedVolumeVsa(vsa: VsaWorkingEnvironment): Boolean = {
    vsa.isAws
  }

  protected def mainSvmName(vsa: VsaWorkingEnvironment): Future[String] = {
    zapiClient.mainSvmName(vsa.zapiCredentials)
  }

  protected def inProgressManagedVolumes: Future[Seq[ManagedVolume]] = {
    // Keeps only the registry entries' values, dropping their keys.
    taskRegistry.getData(classOf[ManagedVolume]).map(_.values.toSeq)
  }

  /**
    * Check if the admin has already set ONTAP password
    * @return True if and only if ONTAP password has been set
    */
  def ontapCloudPasswordExists: Future[Boolean] = {
    for {
      // Any non-empty stored value counts as set; the value is not decrypted here.
      storagePassword <- configDao.getString(ConfigPaths.STORAGE_PASSWORD)
    } yield !storagePassword.isEmpty
  }

  protected def ontapCloudPassword: Future[String] = {
    val ontapCloudPasswordF = configDao.getString(ConfigPaths.STORAGE_PASSWORD)

    ontapCloudPasswordF.map {
      // An empty value fails the returned Future with BadRequestException; anything else is
      // decrypted before it is returned.
      case password if password.isEmpty =>
        throw new BadRequestException("ONTAP Cloud password doesn't exist")
      case encryptedPwd =>
        EncryptedStringType.decrypt(encryptedPwd)
    }
  }

  protected def getTenantId: String = {
    // Takes the first tenant with no preference for "Tenant 1", so the result can differ from
    // tenant(); throws when no tenant exists.
    makeTenantDao.getAll.head.publicId
  }

  protected def getAllVsas: Seq[VsaWorkingEnvironment] = {
    makeVsaWorkingEnvironmentDao.getAll
  }

  protected def svmNameForNewWE(weName: String): String = {
    // For example, "prod" gives "svm_prod".
    return "svm_" + weName
  }
}

object ManagedVolumeUtilities {
  def constructId(wePublicId: String, svmName: String, volumeName: String): String = {
    // For example, ("we1", "svm_a", "vol1") gives "we1:svm_a:vol1", which destructId splits back.
    s"$wePublicId:$svmName:$volumeName"
  }

  def destructId(managedVolumeId: String): ManagedVolumeId = {
    // Needs at least three colon-separated parts, or indexing throws; parts after the third are
    // ignored.
    val elements: Array[String] = managedVolumeId.split(":")
    ManagedVolumeId(elements(0), elements(1), elements(2))
  }

  def constructId(managedVolId: ManagedVolumeId): String = {
    constructId(managedVolId.weId, managedVolId.svmName, managedVolId.volName)
  }
}
