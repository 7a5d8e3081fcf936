/*
 * Manages on-premises ONTAP clusters registered as working environments: discovering and saving
 * them, checking their reachability, changing their stored credentials, building their detailed
 * responses and removing them. Every live query goes through zapiClient with credentials taken
 * from a request or from the stored environment. The status future from status() drives the rest:
 * info passes it to fillAll, which hands it to each property builder, and a builder only contacts
 * the cluster when that status is ON. Otherwise it returns empty, zero or placeholder values
 * instead of failing. Discovery checks its uniqueness and version rules inside a Try, so a
 * rejected request becomes a failed future.
 */
package com.soltevo.oncloud.operations.workingenvironments

import com.soltevo.oncloud.common.cloudsync.CloudSyncProperties
import com.soltevo.oncloud.common.storage.Capacity
import com.soltevo.oncloud.common.storage.Capacity._
import com.soltevo.oncloud.futures
import com.soltevo.oncloud.nps.model.ClusterCredentials
import com.soltevo.oncloud.onpremise.model.OnPremWorkingEnvironment
import com.soltevo.oncloud.rest.action._
import com.soltevo.oncloud.rest.cloudSync.OnPremCloudSyncOperations
import com.soltevo.oncloud.rest.expands.Expand
import com.soltevo.oncloud.rest.expands.ExpandFillerHelper._
import com.soltevo.oncloud.rest.onprem.{OnPremClusterProperties, OnPremWorkingEnvironmentDiscoverRequest, OnPremWorkingEnvironmentLocation, OnPremWorkingEnvironmentResponse}
import com.soltevo.oncloud.rest.validation.Validatable._
import com.soltevo.oncloud.rest.workingenvironment.onprem.model.UpdateCredentialsRequest
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.common.SimplicatorAuthenticationException
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{License, OntapVersion, ZapiCredentials}
import com.soltevo.oncloud.userworkingenvironment.model.UserWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.OnPremWorkingEnvironmentGeneral
import com.soltevo.oncloud.workingenvironment.enumeration.WorkingEnvironmentType
import com.soltevo.oncloud.workingenvironment.model.WorkingEnvironmentStatus
import com.soltevo.oncloud.workingenvironment.model.status.{FailureCauses, WorkingEnvironmentStatusExtended}
import com.soltevo.oncloud.zapi.ZapiOperations._

import scala.concurrent.Future
import scala.util.Try
import scala.util.control.NonFatal

class OnPremWorkingEnvironmentOperations extends GeneralWorkingEnvironmentOperations with OnPremWorkingEnvironmentGeneral {

  /**
   * Lazy, so the cloud sync helper is only built the first time discovery or a property builder
   * uses it.
   */
  lazy val cloudSyncOperations = new OnPremCloudSyncOperations

  /**
   * The lookup takes only the name, unlike discover's duplicate check, which is scoped to one
   * tenant.
   */
  def existsByName(workingEnvironmentName: String): Boolean =
    makeOnPremWorkingEnvironmentDao.onPremWorkingEnvByName(workingEnvironmentName).isDefined

  /**
   * Any SVM listing counts as reachable; the SVMs themselves are discarded. An authentication
   * error maps to FAILED with the invalid-credentials cause, and every other failure maps to
   * FAILED carrying only its message, so the returned future does not fail for these errors.
   */
  def status(credentials: ZapiCredentials): Future[WorkingEnvironmentStatusExtended] = {
    (for {
      svms <- zapiClient.describeSvms(credentials)
    } yield {
      new WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON)
    }) recover {
      case ex: SimplicatorAuthenticationException =>
        WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.FAILED, ex.getMessage, FailureCauses.invalidOntapCredentials)
      case ex => WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.FAILED, ex.getMessage)
    }
  }

  def updateCredentials(onPremWE: OnPremWorkingEnvironment,
                        request: UpdateCredentialsRequest): Future[OnPremWorkingEnvironment] = {
    // The new username and password are tried against the cluster before anything changes. A
    // failed probe becomes a BadRequestException, and map then never runs, so both the in-memory
    // entity and the stored row keep the old credentials.
    zapiClient.describeSystemInfo(ZapiCredentials(onPremWE.clusterAddress, request.username, request.password)) recover {
      case NonFatal(t) =>
        throw new BadRequestException(s"Failed to update credentials for Data ONTAP working environment: ${onPremWE.name} Reason: ${t.getMessage}", t)
    } map { systemInfo =>
      // Changes the entity in place, then saves it; the future's value is whatever the DAO save
      // returns.
      onPremWE.clusterCredentials.password = request.password
      onPremWE.clusterCredentials.userName = request.username
      makeOnPremWorkingEnvironmentDao.save(onPremWE)
    }
  }

  def discover(onPremiseWorkingEnvRequest: OnPremWorkingEnvironmentDiscoverRequest): Future[OnPremWorkingEnvironmentResponse] = {

    val clusterCredentials = ZapiCredentials(onPremiseWorkingEnvRequest.clusterAddress,
      onPremiseWorkingEnvRequest.clusterUserName, onPremiseWorkingEnvRequest.clusterPassword)
    // The three ZAPI calls start here, before the for-comprehension, so they run concurrently; the
    // comprehension below only waits for them in turn.
    val systemInfoF = zapiClient.describeSystemInfo(clusterCredentials)
    val clusterInfoF = zapiClient.describeClusterInfo(clusterCredentials)
    val clusterVersionF = zapiClient.describeOntapVersion(clusterCredentials)
    val currentUser = requestContext.currentUser

    // Runs only after all three cluster calls succeed. Every rejection is thrown inside the Try,
    // so it ends up as a Failure rather than escaping the future chain.
    def saveOnPremWE(clusterVersion: OntapVersion, serialNumber: String, location: OnPremWorkingEnvironmentLocation.Value, uuid: String, clusterName: String): Try[OnPremWorkingEnvironment] = {
      Try {
        // Serial numbers must be unique within the tenant; a match throws, and the error message
        // names that match's tenant.
        makeOnPremWorkingEnvironmentDao.onPremWorkingEnvByTenantId(onPremiseWorkingEnvRequest.tenantId) find { _.clusterSerialNumber == serialNumber } map { onPremiseWE =>
          throw new BadRequestException(s"The Data ONTAP cluster with serial number: $serialNumber has already been discovered in tenant ${onPremiseWE.tenant.name}")
        }

        makeOnPremWorkingEnvironmentDao.onPremWorkingEnvByNameAndTenantId(onPremiseWorkingEnvRequest.name, onPremiseWorkingEnvRequest.tenantId) map { onPremiseWE =>
          throw new BadRequestException(s"An OnPremises working environment with name: ${onPremiseWorkingEnvRequest.name} already exists in tenant: ${onPremiseWE.tenant.name}. please choose another name.")
        }

        // Versions below 8.2.1 are rejected: 8.2.0 throws here, while 8.2.1 and 8.3.0 pass.
        if (clusterVersion < new OntapVersion(8, 2, 1)) {
          throw new BadRequestException(s"The Data ONTAP working environment version is: ${clusterVersion.version}. OnPremises version must be 8.2.1 or higher")
        }

        /*********************************************
          * Saving new Working environment in database
        ***********************************************/
        val onPremWE = OnPremWorkingEnvironment(
          name = onPremiseWorkingEnvRequest.name,
          description = onPremiseWorkingEnvRequest.description.getOrElse(""),
          clusterSerialNumber = serialNumber,
          clusterAddress = onPremiseWorkingEnvRequest.clusterAddress,
          discoverUser = currentUser,
          clusterCredentials = new ClusterCredentials(onPremiseWorkingEnvRequest.clusterUserName, onPremiseWorkingEnvRequest.clusterPassword),
          tenant = makeTenantDao.tenantByPublicId(onPremiseWorkingEnvRequest.tenantId),
          location = location.toString,
          clusterUuid = uuid,
          cloudsyncRegion = null,
          clusterName = clusterName)

        // The role is matched by its exact name string. The link to the new environment's publicId
        // and the user are saved before the environment itself.
        if (currentUser.getRole.getName == "Working Environment Admin") {
          // a Working Environment Admin gets access to the working environment it discovered
          currentUser.workingEnvironments.add(new UserWorkingEnvironment(onPremWE.publicId, WorkingEnvironmentType.ON_PREM.toString))
          makeUserDao.save(currentUser)
        }
        makeOnPremWorkingEnvironmentDao.save(onPremWE)
      }
    }

    val onPremWorkingEnvironmentF = for {
      clusterInfo <- clusterInfoF
      systemInfos <- systemInfoF
      clusterVersion <- clusterVersionF
      // tryToFuture turns a Failure from saveOnPremWE into a failed future, so duplicate, version
      // and location errors all reach the caller as a failed discovery.
      onPremWE <- futures.tryToFuture {
        // head throws on an empty system-info list, which fails the discovery. A location that
        // matches no enumeration value by its string form throws inside this step and fails the
        // future the same way.
        saveOnPremWE(clusterVersion, systemInfos.head.serialNumber,
          OnPremWorkingEnvironmentLocation.values.find(_.toString.equals(onPremiseWorkingEnvRequest.location))
            .getOrElse(throw new BadRequestException("Invalid location.")),
            clusterInfo.clusterUuid, clusterInfo.clusterName)
      }
      // A failure here is logged and swallowed. The environment is already saved, so discovery
      // still returns it without a cloud sync region.
      _ <- cloudSyncOperations.discoverCloudSyncRegionForWe(onPremWE) recover {
            case NonFatal(t) =>
              logger.error(s"Failed to discover cloud sync region for working environment ${onPremWE.name} , error: ", t)
          }
    } yield onPremWE

    onPremWorkingEnvironmentF map (OnPremWorkingEnvironmentResponse(_))
  } //end discover()

  def info(we: OnPremWorkingEnvironment, fields: Seq[Expand]): Future[OnPremWorkingEnvironmentResponse] = {
    // The status is fetched once and the same future goes to every builder in fillAll.
    val statusF = status(we.zapiCredentials)

    // If building the full response fails, it is rebuilt with a FAILED status that carries the
    // error message, so the caller still gets an environment entry instead of an error.
    fillAll(we, statusF, fields) recoverWith {
      case NonFatal(t) =>
        logger.error(s"Failed calculating information for $we. Returning FAILED status...", t)
        fillAll(we, Future.successful(WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.FAILED, t.getMessage)), fields)
    }
  }

  /**
   * statusF is by-name, so each use re-evaluates the argument; a caller that passes an expression
   * which starts a new request will send one request per use, while info passes a stored future
   * and sends one.
   */
  def fillAll(we: OnPremWorkingEnvironment, statusF: => Future[WorkingEnvironmentStatusExtended], fields: Seq[Expand]): Future[OnPremWorkingEnvironmentResponse] = {
    val basicData = OnPremWorkingEnvironmentResponse(we)

    // Each expand is keyed by its field name and yields an optional value. All of these futures
    // are created before the for-comprehension, so their cluster calls overlap instead of running
    // one after another.
    val statusPropertiesF = fields.fillNoRecur("status", statusF)
    val cronJobSchedulesF = fields.fillNoRecur("cronJobSchedules", cronJobSchedules(we.zapiCredentials, statusF, we.name))
    val snapshotPoliciesF = fields.fillNoRecur("snapshotPolicies", snapshotPolicies(we.zapiCredentials, statusF, we.name))
    val svmsF = fields.fillNoRecur("svms", svms(we.zapiCredentials, statusF))
    val clusterPropertiesF = fields.fillNoRecur("clusterProperties", clusterProperties(we, statusF))
    // Filled by the same clusterProperties builder as the entry above, so both field names carry
    // the same data when both are requested.
    val ontapClusterPropertiesF = fields.fillNoRecur("ontapClusterProperties", clusterProperties(we, statusF))
    val interClusterLifsF = fields.fillNoRecur("interClusterLifs", interClusterLifs(we.zapiCredentials, statusF, we.name))
    val reservedSizeF = fields.fillNoRecur("reservedSize", reservedSize(we, statusF))
    // The only builder that takes no status, so it runs whatever state the cluster is in.
    val replicationPropertiesF = fields.fillNoRecur("replicationProperties", replicationProperties(we.publicId, we.tenant.publicId))
    val cloudSyncPropertiesF = fields.fillNoRecur("cloudSyncProperties", cloudSyncProperties(we, statusF))
    val actionsRequiredF = fields.fillNoRecur("actionsRequired", actionsRequired(we, statusF))

    for {
      statusOption <- statusPropertiesF
      cronJobSchedulesOption <- cronJobSchedulesF
      snapshotPoliciesOption <- snapshotPoliciesF
      svmsOption <- svmsF
      clusterPropertiesOption <- clusterPropertiesF
      ontapClusterPropertiesOption <- ontapClusterPropertiesF
      interClusterLifsOption <- interClusterLifsF
      reservedSizeOption <- reservedSizeF
      replicationPropertiesOption <- replicationPropertiesF
      cloudSyncPropertiesOption <- cloudSyncPropertiesF
      actionsRequiredF <- actionsRequiredF
    } yield basicData.copy(status = statusOption, cronJobSchedules = cronJobSchedulesOption, snapshotPolicies = snapshotPoliciesOption, svms = svmsOption, clusterProperties = clusterPropertiesOption,
      ontapClusterProperties = ontapClusterPropertiesOption, interClusterLifs = interClusterLifsOption, reservedSize = com.soltevo.oncloud.rest.common.model.Capacity.simplicatorCapacityOption2ModelCapacityOption(reservedSizeOption),
      replicationProperties = replicationPropertiesOption, cloudSyncProperties = cloudSyncPropertiesOption,
      actionsRequired = actionsRequiredF
    )
  }

  /**
   * Limits the list to environments the current user can see, optionally within one tenant.
   * Future.traverse keeps their order and fails the whole list if any single info future fails.
   */
  def infos(tenantId: Option[String], fields: Seq[Expand]): Future[Seq[OnPremWorkingEnvironmentResponse]] = {
    val wes = onPremWorkingEnvironmentsOfSpecificUser(tenantId)(requestContext.currentUser)
    Future.traverse(wes)(info(_, fields))
  }

  /**
   * Same as infos but over every stored environment, with no user or tenant filter.
   */
  def allInfos(fields: Seq[Expand]): Future[Seq[OnPremWorkingEnvironmentResponse]] = {
    val wes = makeOnPremWorkingEnvironmentDao.getAll()
    Future.traverse(wes)(info(_, fields))
  }

  /**
   * Runs asynchronously. It deletes the credentials, then the user links, then the environment
   * row, so a failure partway leaves only the later deletions undone.
   */
  def remove(we: OnPremWorkingEnvironment): Future[Unit] = Future {
    makeClusterCredentialsDao.removeByPublicId(we.clusterCredentials.publicId)
    makeUserWorkingEnvironmentDao.removeByWorkingEnvironmentPublicId(we.publicId)
    makeOnPremWorkingEnvironmentDao.removeByPublicId(we.publicId)
  }

  /**
   * The default status is ON, so a caller with no status future queries the cluster directly. A
   * non-ON status or any ZAPI failure is logged and gives 0 gigabytes instead of a failed future.
   */
  def reservedSize(we: OnPremWorkingEnvironment, weStatusFuture: Future[WorkingEnvironmentStatusExtended] = Future.successful(WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON))): Future[Capacity] = {
    weStatusFuture flatMap {
      case WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON, _, _, _) =>
        zapiClient.clusterCapacity(we.zapiCredentials) recoverWith {
          case NonFatal(t) =>
            logger.warn(s"Failed calculating reserved size for $we. Skipping...", t)
            Future.successful(0.gigabyte)
        }
      case WorkingEnvironmentStatusExtended(status, _, _, _) => logger.warn(s"Cannot calculate reserved size. Status of $we is '${status.toString}'. Skipping...")
        Future.successful(0.gigabyte)
    }
  }

  /**
   * Cloud sync is asked only when the cluster is ON; any other status gives an empty list.
   */
  def actionsRequired(we: OnPremWorkingEnvironment, statusF: Future[WorkingEnvironmentStatusExtended]): Future[Seq[ActionRequired]] = {
    statusF flatMap {
      case WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON, _, _, _) => cloudSyncOperations.cloudSyncActionsRequired(we, WorkingEnvironmentStatus.ON)
      case weStatus => Future.successful(Seq.empty)
    }
  }

  /**
   * No status gate here; the resolved status is passed on to the cloud sync helper, which decides
   * what to return.
   */
  def cloudSyncProperties(we: OnPremWorkingEnvironment, weStatusFuture: Future[WorkingEnvironmentStatusExtended]): Future[CloudSyncProperties] = {
    weStatusFuture flatMap { statusExtended =>
      cloudSyncOperations.cloudSyncProperties(statusExtended.status, we)
    }
  }

  def clusterProperties(we: OnPremWorkingEnvironment, weStatusFuture: Future[WorkingEnvironmentStatusExtended]): Future[OnPremClusterProperties] = {
    // Keeps only snapmirror and snapvault, once each: licences [snapmirror, nfs, snapmirror,
    // snapvault] give [snapmirror, snapvault].
    def replicationLicenses(licenses: Seq[License]) = {
      val replicationLicenseNames = Seq("snapmirror", "snapvault")
      (for {
        license <- licenses
        if replicationLicenseNames.contains(license.name)
      } yield license.name).distinct
    }

    weStatusFuture flatMap {
      case WorkingEnvironmentStatusExtended(WorkingEnvironmentStatus.ON, _, _, _) =>
        val credentials = we.zapiCredentials
        // The four ZAPI calls start together, and any one failing fails the whole builder. Only
        // info's recoverWith then turns that into a FAILED response.
        val clusterInfoF = zapiClient.describeClusterInfo(credentials)
        val clusterVersionF = zapiClient.describeOntapVersion(credentials)
        val systemInfoF = zapiClient.describeSystemInfo(credentials)
        val licensesF = zapiClient.describeLicenses(credentials)

        for {
          clusterInfo <- clusterInfoF
          clusterVersion <- clusterVersionF
          systemInfos <- systemInfoF
          licences <- licensesF
        } yield OnPremClusterProperties(we.clusterAddress, clusterVersion.version, clusterInfo.clusterName, we.clusterSerialNumber, systemInfos.head.systemId, licences.exists(_.name == "snapmirror"), replicationLicenses(licences),
          if (clusterVersion < new OntapVersion(8, 3, 0)) null else systemManagerUrl(we.clusterAddress), OnPremWorkingEnvironmentLocation.withName(we.location))

      case WorkingEnvironmentStatusExtended(status, _, _, _) => logger.warn(s"Cannot calculate cluster properties. Status of $we is '${status.toString}'. Skipping...")
        // Placeholder properties use empty strings, no licences and the ON_PREM location whatever
        // location is stored. The System Manager URL is still filled in, with no version check.
        Future.successful(OnPremClusterProperties(we.clusterAddress, "", "", "", "", false, Seq.empty, systemManagerUrl(we.clusterAddress),OnPremWorkingEnvironmentLocation.ON_PREM))
    }
  }
}
