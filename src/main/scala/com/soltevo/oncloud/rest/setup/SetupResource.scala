/*
 * Serves the REST endpoints under /occm/setup that the setup wizard calls: initial and volume-view
 * setup, checks of connectivity, proxy, tenant and user, restore from another Cloud Manager,
 * toggling the setup flag, and the gov-cloud query. Each endpoint builds a Future inside sync(ar)
 * and completes the suspended AsyncResponse, either with the value as the body (pipeContent) or
 * with no body (noContent). The tenant and user checks first require that setup is still needed,
 * then apply the proxy from the request headers, validate, and reset the proxy. SetupImpl runs a
 * SetupHandler through a fixed chain of asynchronous steps and calls the handler's recover when a
 * step fails.
 */
package com.soltevo.oncloud.rest.setup

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.MediaType

import com.soltevo.oncloud.annotations.ExcludeAuthentication
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.common.utils.{ProxySetup, SupportServicesConfig}
import com.soltevo.oncloud.facade.{AwsFacade, AwsFacadeImpl}
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest.occm.ConfigResource.ProxyUri
import com.soltevo.oncloud.rest.setup.SetupResource.{BadSetupRequestException, _}
import com.soltevo.oncloud.rest.setup.model.{SetupRequest, VolumeViewSetupRequest}
import com.soltevo.oncloud.rest.tenant.AddTenantRequest
import com.soltevo.oncloud.rest.user.model.UserRequest
import com.soltevo.oncloud.rs.SystemWideTask
import com.soltevo.oncloud.security.dao.{RoleDao, UserDao}
import com.soltevo.oncloud.setup.{SetupRestore, SetupRestorer}
import com.soltevo.oncloud.tenant.dao.TenantDao
import com.wordnik.swagger.annotations._
import org.apache.commons.lang.StringUtils
import org.apache.shiro.SecurityUtils

import scala.concurrent.Future
import scala.util.Failure

object SetupResource {

  case class ReturnFlag(value: Boolean)

  /**
   * The response's message is also passed to RuntimeException, so getMessage returns the same text
   * that the response body carries.
   */
  case class BadSetupRequestException(response: ErrorSetupRequestResponse) extends RuntimeException(response.message)

  case class ErrorSetupRequestResponse(message: String, failedRequest: SetupRequest)

  case class BadVolumeViewSetupRequestException(response: ErrorVolumeViewSetupRequestResponse) extends RuntimeException(response.message)

  case class ErrorVolumeViewSetupRequestResponse(message: String, failedRequest: VolumeViewSetupRequest)

  object BadSetupRequestException {
    /**
     * Lets callers pass a message and the failed request directly, and builds the
     * ErrorSetupRequestResponse for them.
     */
    def apply(message: String, failedRequest: SetupRequest): BadSetupRequestException = new BadSetupRequestException(ErrorSetupRequestResponse(message, failedRequest))
  }

  /**
   * upgradeExecuted is the Boolean that upgradeOccmIfRequired yields in SetupImpl.setup.
   */
  case class InitialSetupResponse(upgradeExecuted: Boolean)

}

@Path("/occm/setup")
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
@Api(value = "/occm:setup", description = "Cloud Manager Initial Setup")
class SetupResource extends BaseResource {

  /**
   * These are lazy, so an endpoint builds only the helpers it uses. Reading supportServicesConfig
   * first forces awsFacade, because it needs awsFacade.awsClient.
   */
  lazy val proxySetup = new ProxySetup
  lazy val setupUtils = new SetupUtilities
  lazy val awsFacade: AwsFacade = new AwsFacadeImpl
  lazy val supportServicesConfig = new SupportServicesConfig(awsFacade.awsClient)

  def makeUserDao() = new UserDao
  def makeTenantDao() = new TenantDao
  def makeRoleDao() = new RoleDao

  /**
   * Each call returns a new SetupImpl, so concurrent setup requests share no SetupImpl state.
   */
  def createSetup = {
    new SetupImpl
  }

  @POST
  @Path("/init")
  @SystemWideTask
  @ApiOperation(value = "Performs initial setup", response = classOf[InitialSetupResponse])
  @ApiResponses(Array(
    new ApiResponse(code = 400, message = "If setup already performed")))
  @ExcludeAuthentication
  def initialSetup(@ApiParam(value = "Setup data", required = true) request: SetupRequest,
                   @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): InitialSetupResponse = {
    sync(ar) run {
      // ClassicSetupHandler supplies the steps that SetupImpl.setup chains. The declared return
      // value is not the result; the client gets the InitialSetupResponse through ar.
      createSetup.setup(new ClassicSetupHandler(request))
    } pipeContent
  }

  @POST
  @Path("/validate/connectivity")
  @ApiOperation("Validates that Cloud Manager has an active Internet connection")
  @ExcludeAuthentication
  def validateConnectivity(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse) {
    sync(ar) run {
      setupUtils.validateConnectivity()
    } noContent
  }


  @POST
  @Path("/validate/proxy")
  @ApiOperation("Validates a given proxy URL")
  @ExcludeAuthentication
  def validateProxy(@ApiParam(value = "Proxy Url", required = true) proxyUrl: ProxyUri,
                    @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse) {
    sync(ar) run {
      // If verifySetupRequired fails, flatMap skips validateProxy and that failure goes to the
      // client instead.
      setupUtils.verifySetupRequired() flatMap (_ => {
        setupUtils.validateProxy(proxyUrl)
      })
    } noContent
  }

  @POST
  @Path("/validate/tenant")
  @ApiOperation("Validates the given tenant as part of the Setup Wizard")
  @ExcludeAuthentication
  def validateTenant(@ApiParam(value = "Tenant Setup data", required = true) request: AddTenantRequest,
                     @HeaderParam("Setup-Proxy") proxy: String,
                     @HeaderParam("Setup-Proxy-User") proxyUser: String,
                     @HeaderParam("Setup-Proxy-Password") proxyPassword: String,
                     @HeaderParam("Setup-Proxy-Domain") proxyDomain: String,
                     @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse) {
    sync(ar) run {
      setupUtils.verifySetupRequired() flatMap (_ => {
        (if (StringUtils.isEmpty(proxy)) {
          FSuccess
        } else {
          // Option(...) turns each absent header (null) into None, so only the headers actually
          // sent reach ProxyUri.
          setupUtils.setupProxy(ProxyUri(Option(proxy), Option(proxyUser), Option(proxyPassword), Option(proxyDomain)))
        }) flatMap (_ => {
          setupUtils.validateTenant(request)
        }) andThenFuture {
          // The pattern is `case _`, so resetProxy runs after success and after failure alike, and
          // also when no proxy was applied.
          case _ => setupUtils.resetProxy()
        }
      })
    } noContent
  }

  @POST
  @Path("/validate/user")
  @ApiOperation("Validates the given user as part of the Setup Wizard")
  @ExcludeAuthentication
  def validateUser(@ApiParam(value = "User Setup data", required = true) request: UserRequest,
                   @HeaderParam("Setup-Proxy") proxy: String,
                   @HeaderParam("Setup-Proxy-User") proxyUser: String,
                   @HeaderParam("Setup-Proxy-Password") proxyPassword: String,
                   @HeaderParam("Setup-Proxy-Domain") proxyDomain: String,
                   @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse) {
    sync(ar) run {
      setupUtils.verifySetupRequired() flatMap (_ => {
        (if (StringUtils.isEmpty(proxy)) {
          FSuccess
        } else {
          setupUtils.setupProxy(ProxyUri(Option(proxy), Option(proxyUser), Option(proxyPassword), Option(proxyDomain)))
        }) flatMap (_ => {
          // Same flow as validateTenant: apply the optional header proxy, validate, then reset it
          // whatever the outcome.
          setupUtils.validateUser(request)
        }) andThenFuture {
          case _ => setupUtils.resetProxy()
        }
      })
    } noContent
  }

  @POST
  @Path("/restore")
  @SystemWideTask
  @ExcludeAuthentication
  @ApiOperation(value = "Load database data from another instance of an Cloud Manager", response = classOf[InitialSetupResponse])
  def restoreDuringSetup(@ApiParam("Source Cloud Manager login information") originalOccmLogin: SetupRestore,
                         @HeaderParam("Setup-Proxy") proxy: String,
                         @HeaderParam("Setup-Proxy-User") proxyUser: String,
                         @HeaderParam("Setup-Proxy-Password") proxyPassword: String,
                         @HeaderParam("Setup-Proxy-Domain") proxyDomain: String,
                         @Suspended ar: AsyncResponse): InitialSetupResponse = {

    // Need to capture the subject from the local thread so we can use it in async threads
    val subject = SecurityUtils.getSubject
    // Built even when every header is absent (all None). The same value is validated below and
    // handed to SetupRestorer; this endpoint never calls resetProxy.
    val proxyUri = ProxyUri(Option(proxy), Option(proxyUser), Option(proxyPassword), Option(proxyDomain))
    sync(ar) validate {
      // The checks run in order, each only after the previous future succeeds: setup still
      // required, then the instance role, then the proxy. The proxy result is mapped to Success,
      // which becomes the validate block's value.
      setupUtils.verifySetupRequired() flatMap (_ => {
        setupUtils.verifyInstanceRoleDefinedIfInIcCloud()
      }) flatMap (_ => {
        setupUtils.validateProxy(proxyUri) map (_ => Success)
      })
    } run {
      new SetupRestorer(originalOccmLogin, subject, proxyUri) restore
    } pipeContent
  }

  @POST
  @Path("/volume-view-init")
  @SystemWideTask
  @ApiOperation(value = "Performs volume view initial setup", response = classOf[InitialSetupResponse])
  @ApiResponses(Array(
    new ApiResponse(code = 400, message = "If setup already performed")))
  @ExcludeAuthentication
  def volumeViewInitialSetup(@ApiParam(value = "Setup data", required = true) request: VolumeViewSetupRequest,
                   @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): InitialSetupResponse = {
    sync(ar) run {
      // Same path as initialSetup, but the chain's steps come from VolumeViewSetupHandler.
      createSetup.setup(new VolumeViewSetupHandler(request))
    } pipeContent
  }

  /**
   * Unlike the other endpoints, this one has no ExcludeAuthentication.
   */
  @PUT
  @Path("/reset")
  def reset(@QueryParam("skip") skip: Boolean,
             @ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse) {
    sync(ar) run {
      // JAX-RS gives a missing boolean query parameter the value false. So PUT /reset without
      // ?skip=true calls restoreSetupFlag, and only skip=true removes the flag.
      if (skip) {
        OCCMProperties.removeSetupFlag()
      } else {
        OCCMProperties.restoreSetupFlag()
      }
      ctf(())
    } noContent
  }

  @GET
  @Path("/gov-cloud")
  @ExcludeAuthentication
  def isInGovCloud(@ApiParam(access = "internal", required = false) @Suspended ar: AsyncResponse): ReturnFlag = {
    sync(ar) run {
      // Wraps the Boolean in ReturnFlag so the JSON body is an object with a value field, not a
      // bare true or false.
      supportServicesConfig.runningInGovCloud.map(ReturnFlag(_))
    } pipeContent
  }
}

class SetupImpl extends Loggable with BaseClient {

  def getSubject = {
    // Reads the Shiro subject bound to the calling thread, so it gives the right subject only when
    // called on the request thread.
    SecurityUtils.getSubject
  }

  def setup(handler: SetupHandler): Future[InitialSetupResponse] = {
    // Need to capture the subject from the local thread so we can use it in async threads
    val localThreadSubject = getSubject

    // validate runs synchronously before any future exists; if it throws, the exception leaves
    // setup directly and no later step or recover runs.
    handler.validate()
    // The failure handler is attached only to setupF. If verifySetupRequired fails, nothing else
    // runs and recover is not called.
    handler.verifySetupRequired() flatMap { _ =>
      // Values pass down the chain: inIcCloud goes to disableAsupIfInIcCloud, the user from
      // setupUser goes to completeSetup with the captured subject, and upgradeExecuted goes to
      // both task scheduling and the response. For example, an upgrade yielding true ends as
      // InitialSetupResponse(true).
      val setupF = handler.verifyInstanceRoleDefinedIfInIcCloud() flatMap { inIcCloud =>
        handler.initSetup() flatMap { _ =>
          handler.setupConfig() flatMap { _ =>
            handler.retrieveIdentityData() flatMap { _ =>
              handler.setupProxy() flatMap { _ =>
                handler.setupTenant() flatMap { _ =>
                  handler.setupUser() flatMap { user =>
                    handler.disableAsupIfInIcCloud(inIcCloud) flatMap { _ =>
                      handler.completeSetup(user, localThreadSubject) flatMap { _ =>
                        handler.upgradeOccmIfRequired() flatMap { upgradeExecuted =>
                          handler.taskSchedulingSetupCompleted(upgradeExecuted) map { _ =>
                            InitialSetupResponse(upgradeExecuted)
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }

      }
      setupF andThenFuture {
        // Only Failure is matched. A failure in any step from the instance-role check onward is
        // logged with its cause, and then handler.recover is called.
        case Failure(t) =>
          logger.error("OCCM setup wizard failed: " + t.getMessage, t)
          handler.recover
      }
    }
  }
}
