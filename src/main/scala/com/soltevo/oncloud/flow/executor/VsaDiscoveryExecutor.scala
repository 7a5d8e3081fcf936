/*
 * Shared groundwork for discovering and recovering VSA working environments: subclasses list new
 * instances, gather their data, map it to responses and translate requests into a Vsa. This class
 * adds the common steps, which are checking for known environments, finding a data SVM over ZAPI,
 * and saving recovered environments. A recovered environment is built by
 * recoveredVsaWorkingEnvironment; saveVsaWorkingEnvironment then sets its public id before
 * persisting it.
 */
package com.soltevo.oncloud.flow.executor

import com.soltevo.oncloud.simplicator.client.zapi.Messages.{SvmResponse, SvmType, ZapiCredentials}
import com.soltevo.oncloud.flow.factory.VsaFlowFactory
import com.soltevo.oncloud.userworkingenvironment.model.UserWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.model._

import com.soltevo.oncloud.nps.model.Vsa
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.workingenvironment.model.status.WorkingEnvironmentStatusExtended
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future

import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.futures.FSuccess
import com.soltevo.oncloud.rs.common.exception.BadRequestException

import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType

object VsaDiscoveryExecutor {
  /**
   * Structural type: any object exposing these vals is accepted as a request without a shared
   * trait, and member access goes through reflection.
   */
  type WorkingEnvRequest = AnyRef {
    val tenantPublicId: String
    val publicId: String
    val name: String
    val vpcId: String
    val region: String
    val clusterAddress: String
  }
}

abstract class VsaDiscoveryExecutor[T, U <: VsaDiscoveryExecutor.WorkingEnvRequest](protected val region: String) extends ZapiClient with DaoFactory {
  type VsaInstance
  type DiscoverInstanceData
  /**
   * Lazy, so every environment is loaded once per executor on first use, and later saves are not
   * reflected in this list.
   */
  protected lazy val allWorkingEnvironments = makeVsaWorkingEnvironmentDao().getAll()
  /**
   * True when the given id equals the publicId of any environment in the cached list.
   */
  protected def filterInstanceAlreadyExist(workingEnvironmentPublicId: Option[String]) = allWorkingEnvironments.map(_.publicId).contains(workingEnvironmentPublicId.getOrElse(""))
  val vsaType: VsaWorkingEnvironmentType.VsaWorkingEnvironmentType
  def newWorkingEnvironments(): Future[Seq[VsaInstance]]
  def discoverInstancesData(instances: Seq[VsaInstance]): Future[Seq[DiscoverInstanceData]]
  def toDiscoveredVsaResponse(data: DiscoverInstanceData): T
  protected def translateToVsa(request: U): Vsa
  def calculateStatus(vsa: VsaWorkingEnvironment): Future[WorkingEnvironmentStatusExtended] = {
      VsaFlowFactory.vsaDescriber(vsa).calculateStatus()
  }

  def existSvmDataName(zapiCredentials: ZapiCredentials): Future[SvmResponse]  = {
    // Picks the first SVM whose type is data; if there is none, the returned future fails with
    // BadRequestException.
    zapiClient.describeSvms(zapiCredentials).map(_.find(_.svmType == SvmType.data).getOrElse(throw new BadRequestException("No data svm found")))
  }

  def saveVsaWorkingEnvironment(vsaWorkingEnvironment: VsaWorkingEnvironment, publicId: String): VsaWorkingEnvironment = {
    // The id must be set before saving, because handleEntityOperations links the user to the
    // environment by this id.
    vsaWorkingEnvironment.setPublicId(publicId)
    handleEntityOperations(vsaWorkingEnvironment, requestContext.currentUser)
    vsaWorkingEnvironment
  }
  def recoveredVsaWorkingEnvironment(request: U): VsaWorkingEnvironment = {
    val vsa = translateToVsa(request)
    val dao = makeTenantDao()
    // The tenant is resolved from the request's tenant public id, and the current user becomes the
    // owner.
    val tenant = dao.tenantByPublicId(request.tenantPublicId)
    val user = requestContext.currentUser
    VsaWorkingEnvironment(request.name, request.vpcId, "", tenant, vsa, user, request.region, vsaType, null)
  }
  /**
   * Default is a successful no-op, for subclasses that need no follow-up after recovery.
   */
  def handlePostRecoverActions(vsaWorkingEnvironment: VsaWorkingEnvironment): Future[String] = FSuccess[String]()

  protected def handleEntityOperations(vsaWorkingEnvironment: VsaWorkingEnvironment, currentUser: User) = {
    // One transaction covers the name check, the user update and the save, so they commit or fail
    // together.
    inTransaction {
      em =>
        val vsaWorkingEnvironmentDao = makeVsaWorkingEnvironmentDao()
        // Check for duplicate names
        vsaWorkingEnvironmentDao.verifyNameNotExits(vsaWorkingEnvironment.name)

        vsaWorkingEnvironment.creatorUser = currentUser

        // Only users with this role get the new environment added to their own environment list.
        if (currentUser.getRole.getName == "Working Environment Admin") {
          currentUser.workingEnvironments().add(new UserWorkingEnvironment(vsaWorkingEnvironment.publicId, WorkingEnvironmentType.VSA.toString))
          makeUserDao().save(currentUser)
        }

        vsaWorkingEnvironmentDao.save(vsaWorkingEnvironment)

        vsaWorkingEnvironment
    }
  }
}

abstract class VsaDiscoverValidatorExecutor[T, U <: VsaDiscoveryExecutor.WorkingEnvRequest] {
  /**
   * Reduces the discovered responses to a single request of type U.
   */
  def validate(response: Seq[T]): U
}
