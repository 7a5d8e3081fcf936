/*
 * Serves the Cloud Manager configuration REST endpoints under /occm/config and hands each request
 * to configuration collaborators. Every method wraps its work in sync(ar).run on the suspended
 * AsyncResponse, then either pipes the result as the JSON body (pipeContent) or sends an empty
 * reply (noContent). Some endpoints chain several steps in a for-comprehension: a later step runs
 * only after the earlier one has succeeded. The companion object holds the request and response
 * shapes that are bound to and from JSON.
 */
package com.soltevo.oncloud.rest.occm

import java.net.{URI, URL}
import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}

import scala.annotation.meta.field
import scala.util.{Success, Try}

import com.wordnik.swagger.annotations._
import org.apache.commons.lang.StringUtils
import org.apache.shiro.authz.annotation.RequiresPermissions

import com.soltevo.oncloud.common.configuration._
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.common.environment.EnvironmentChangerImpl
import com.soltevo.oncloud.config.ConfigClient
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.metadata.VsaMetadataFinder
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest.occm.model.ChangeEnvironmentRequest
import com.soltevo.oncloud.rest.validation.NonEmptyOptionalString
import com.soltevo.oncloud.rest.validation.Uri
import com.soltevo.oncloud.simplicator.auto.MethodInvocationCache
import com.soltevo.oncloud.simplicator.client.Statuses
import com.soltevo.oncloud.simplicator.client.Statuses.Status
import com.fasterxml.jackson.module.scala.JsonScalaEnumeration
import com.soltevo.oncloud.simplicator.server.debug.DebugLogger
import com.soltevo.oncloud.simplicator.common.ProxyServerSettings

@Path("/occm/config")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Api(value = "/occm:config", description = "Cloud Manager Configuration")
class ConfigResource extends BaseResource with Persistence.DaoFactory {

    /**
     * The collaborators are lazy, so each one is built on first use in this resource instance, and
     * an endpoint that never touches one never constructs it.
     */
    lazy val environmentChanger = new EnvironmentChangerImpl
    lazy val vsaMetadataFinder = new VsaMetadataFinder.ConcreteVsaMetadataFinder
    lazy val configClient = new ConfigClient
    lazy val configSettings = new ConfigSettings

    import com.soltevo.oncloud.rest.occm.ConfigResource._

    @GET
    @Path("/simplicator")
    @ApiOperation(value = "Retrieves the current simplicator URI and status. Internal use only", response = classOf[ConfigResponse])
    @RequiresPermissions(Array("config:get:simplicator"))
    def currentSimplicatorConfig(
        @ApiParam(access="internal", required=false)
        @Suspended ar: AsyncResponse
    ): ConfigResponse = sync(ar).run {
        configSettings.currentSimplicatorSettings()
    }.pipeContent

    @POST
    @Path("/simplicator/reset")
    @ApiOperation(value = "Resets to the default simplicator URI. Internal use only", response = classOf[ConfigResponse])
    @RequiresPermissions(Array("config:set:simplicator"))
    def resetSimplicatorConfig(
        @Suspended ar: AsyncResponse
    ): ConfigResponse = sync(ar).run {
        // This runs before the chain below, so debug logging is already off even if a later reset
        // step fails.
        DebugLogger.off()
        // Drop the stored overrides, then reapply the default response cache configuration
        for {
            // The override keys are deleted one after the other, and the cache key is read back
            // only after its delete, so the read sees whatever value is left once the stored
            // override is gone.
            simplicatorUri <- configSettings.configDao.deleteKey(ConfigPaths.SIMPLICATOR_URI)
            _ <- configSettings.configDao.deleteKey(ConfigPaths.CACHE_CONFIG)
            defaultCacheConfig <- configSettings.configDao.getString(ConfigPaths.CACHE_CONFIG)
            // trimToNull turns a blank or whitespace-only value into null, and Option then makes
            // that None, so the response cache gets None rather than an empty string.
            _ = MethodInvocationCache.configureResponseCache(Option(StringUtils.trimToNull(defaultCacheConfig)))
            // The refreshed settings from this last step are the reply body, and a failure in any
            // earlier step stops the chain before it gets here.
            currentSettings <- configSettings.updateCacheAndCloudOntapImageVersions
        } yield {
            currentSettings
        }
    }.pipeContent

    @GET
    @ApiOperation(value = "Retrieves Cloud Manager configuration parameters", response = classOf[ConfigValuesResponse])
    @RequiresPermissions(Array("configuration:get"))
    def config(
        @ApiParam(access="internal", required=false)
        @Suspended ar: AsyncResponse
    ): ConfigValuesResponse = sync(ar).run {
        configSettings.configResponse()
    }.pipeContent

    @PUT
    @ApiOperation(value = "Configures modifiable Cloud Manager parameters", response = classOf[ConfigValuesResponse])
    @RequiresPermissions(Array("configuration:*"))
    def updateConfig(
        @Suspended ar: AsyncResponse,
        updateValues: ConfigValuesUpdateRequest
    ): ConfigValuesResponse = sync(ar).run {
        // flatMap reads the configuration back only after the update has succeeded, so the reply
        // shows the stored state and not the request values.
        configSettings.updateConfig(updateValues).flatMap(_ => configSettings.configResponse())
    }.pipeContent

    @PUT
    @Path("/environment")
    @ApiOperation(value = "Configures modifiable Cloud Manager parameters", response = classOf[String], hidden = true)
    @RequiresPermissions(Array("configuration:*"))
    def changeEnvironment(
        changeRequest: ChangeEnvironmentRequest,
        @ApiParam(access="internal", required=false)
        @Suspended ar: AsyncResponse
    ): String = sync(ar).run {
        // The environment is switched first and the config and metadata caches are refreshed
        // afterwards, in that order, so the caches reload for the new environment. A failed
        // refresh fails the call even though the switch has already happened.
        for {
            response <- environmentChanger.changeEnvironment(changeRequest.environment)
            _ <- configClient.updateCache()
            _ <- vsaMetadataFinder.updateCache()
        } yield {
            response
        }
    }.pipeContent

    /**
     * {keyPath} matches a single path segment, so a key path cannot contain a slash, and the
     * two-segment route /simplicator/reset never reaches this method.
     */
    @PUT
    @Path("/{keyPath}")
    @ApiOperation(value = "Sets modifiable Cloud Manager parameter", hidden = true)
    @RequiresPermissions(Array("configuration:*"))
    def setConfigValue(
        @PathParam("keyPath")
        @ApiParam(value = "Settings key path") keyPath: String,
        request: ConfigValueSetRequest,
        @Suspended ar: AsyncResponse
    ): Unit = sync(ar).run {
        // The reply has no body, because noContent discards the setValue result.
        configSettings.setValue(keyPath, request)
    }.noContent

    /**
     * JAX-RS prefers literal path segments over templates, so GET /simplicator and GET /all reach
     * their own methods and not this one.
     */
    @GET
    @Path("/{keyPath}")
    @ApiOperation(value = "Gets Cloud Manager parameter", response = classOf[ConfigValueGetResponse], hidden = true)
    @RequiresPermissions(Array("configuration:*"))
    def getConfigValue(
        @PathParam("keyPath")
        @ApiParam(value = "Settings key path") keyPath: String,
        @Suspended ar: AsyncResponse
    ): ConfigValueGetResponse = sync(ar).run {
        for {
            value <- configSettings.getValue(keyPath)
        } yield {
            // The requested key is echoed back next to its value, so the caller can match the
            // reply to the request.
            ConfigValueGetResponse(keyPath, value)
        }
    }.pipeContent

    @GET
    @Path("/all")
    @ApiOperation(value = "Gets Cloud Manager parameters", response = classOf[String], hidden = true)
    @RequiresPermissions(Array("configuration:*"))
    def configValues(
        @Suspended ar: AsyncResponse
    ): String = sync(ar).run {
        // Returns the whole configuration as a single pre-rendered string rather than a typed
        // model.
        configSettings.getAllConfigAsString()
    }.pipeContent

}

object ConfigResource {

    object DebugLogLevels {
        final val OFF = "off"
        final val DEBUG = "debug"
        final val VERBOSE = "verbose"
    }

    /**
     * The body for the simplicator endpoints, which pairs the URI and its status with polling,
     * debug and cache settings.
     */
    case class ConfigResponse(
        uri: String,
        @JsonScalaEnumeration(classOf[Statuses.StatusType])
        status: Status,
        redirected: Boolean,
        pollingIntervalSeconds: Long,
        debugLogLevel: String,
        cacheConfig: String,
        startInstanceDelaySeconds: Long
    )

    case class SiteIdentifier(
        company: String,
        host: String,
        site: String
    )

    case class ServerTimeZone(
        timeZoneName: String,
        formattedTimeZone: String
    )

    case class About(
        version: String,
        dbVersion: String,
        build: String,
        buildTimestamp: Long,
        systemId: String,
        environment: String,
        siteIdentifier: SiteIdentifier,
        serverTimeZone: ServerTimeZone,
        beta: Boolean)

    case class CloudSyncConstants(
        reminderPeriod: Int,
        warningPeriod: Int
    )

    object SupportServices {
        /**
         * The arguments are positional, so the default disables every service except
         * volumeViewEnabled, the last field.
         */
        def default: SupportServices = SupportServices(false, false, false, false, false, true)
    }

    case class SupportServices(
        asupEnabled: Boolean,
        cognitoEnabled: Boolean,
        kinesisEnabled: Boolean,
        intercomEnabled: Boolean,
        liveChatEnabled: Boolean,
        volumeViewEnabled: Boolean
        )

    /**
     * Holds the optional proxy URI and credentials, and can fold the credentials into the URI as
     * user info.
     */
    case class ProxyUri(
        uri: Option[String],
        proxyUserName: Option[String],
        proxyPassword: Option[String],
        proxyDomain: Option[String]
    ) {
        // Values that are not valid URLs are returned unchanged
        def buildProxyUriWithUserInfo(): Option[String] = {

            // Gives "user:password@" only when both values are present and non-empty. For example,
            // Some("u") with Some("") gives "", so the URI is built without user info.
            def buildUserInfo: String = {
                (proxyUserName, proxyPassword) match {
                    case (Some(userName), Some(password)) if !userName.isEmpty && !password.isEmpty => s"${ProxyServerSettings.encodeUserInfo(userName)}:${ProxyServerSettings.encodeUserInfo(password)}@"
                    case _ => ""
                }
            }

           uri.map { proxyUri =>
               Try(new URL(proxyUri)) match {
                   case Success(_) =>
                       val uri = new URI(proxyUri)
                       s"${uri.getScheme}://${buildUserInfo}${uri.getHost}${if (uri.getPort != -1) s":${uri.getPort}" else ""}"
                   case _ => proxyUri
               }
           }
        }
    }

    /**
     * A flat, fully populated view of the configuration. The proxy settings are plain strings
     * here, unlike the Options in ProxyUri.
     */
    case class ConfigValuesResponse(
        simplicatorUri: String,
        proxyUri: String,
        debugLogLevel: String,
        cacheConfig: String,
        keyManagerPort: Int,
        ipaManualUrl: String,
        certificateValidityPeriod: Int,
        maxAggregateOverCommitmentCapacityPercentage: Int,
        maxAggregateFreeSpacePercentage: Int,
        asupSite: String,
        asupCompany: String,
        maxVolumeGrowSizePercentage: Int,
        autoVsaCapacityManagement: Boolean,
        useVolumeViewAsDefault: Boolean,
        proxyUserName: String,
        proxyPassword: String,
        proxyDomain: String,
        autoUpgrade: Boolean,
        cotRollback: Boolean,
        cloudSyncConstants: CloudSyncConstants
)

    case class ConfigValuesUpdateRequest(
        simplicatorUri: Option[Uri] = None,
        proxyUri: Option[String] = None,
        debugLogLevel: Option[NonEmptyOptionalString] = None,
        cacheConfig: Option[String] = None,
        @(ApiModelProperty @field)(hidden = true)
        pollingIntervalSeconds: Option[java.lang.Long] = None,
        @(ApiModelProperty @field)(hidden = true)
        startInstanceDelaySeconds: Option[java.lang.Long] = None,
        @(ApiModelProperty @field)(hidden = true)
        assignDisksDelaySeconds: Option[java.lang.Long] = None,
        @(ApiModelProperty @field)(hidden = true)
        modifyInstanceTypeDelaySeconds: Option[java.lang.Long] = None,
        keyManagerPort: Option[Integer] = None,
        maxAggregateOverCommitmentCapacityPercentage: Option[Integer] = None,
        maxAggregateFreeSpacePercentage: Option[Integer] = None,
        @(ApiModelProperty @field)(hidden = true)
        ontapSpaceOverheadPercentage: Option[Integer] = None,
        maxVolumeGrowSizePercentage: Option[Integer] = None,
        @(ApiModelProperty @field)(dataType = "Boolean")
        autoVsaCapacityManagement: Option[Boolean] = None,
        proxyUserName: Option[String] = None,
        proxyPassword: Option[String] = None,
        proxyDomain: Option[String] = None,
        @(ApiModelProperty @field)(dataType = "Boolean")
        autoUpgrade: Option[Boolean] = None,
        @(ApiModelProperty @field)(dataType = "Boolean")
        cotRollback: Option[Boolean] = None
    )

    /**
     * The value always travels as a string, and valueType names the type it is meant to hold.
     */
    case class ConfigValueSetRequest(
        value: String,
        valueType: String
    )

    /**
     * Pairs the requested key path with its value as a string.
     */
    case class ConfigValueGetResponse(
        keyPath: String,
        value: String
    )

}
