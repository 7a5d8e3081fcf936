/*
 * Restores this installation from a remote instance over HTTP and then finishes local setup. It
 * probes the remote API docs to choose between two sets of endpoint paths, rejects remotes newer
 * than the local version, logs in for a session cookie, downloads a backup archive to a temp file
 * and restores the local database from it. restore chains every step in one for-comprehension, so
 * each step starts only after the previous future succeeds, and the first failure skips the rest.
 * The HTTP client and materializer are shut down once that chain ends, so an instance serves a
 * single restore call.
 */
package com.soltevo.oncloud.setup

import java.io.{File, FileOutputStream}
import java.util.concurrent.TimeUnit
import javax.ws.rs.BadRequestException
import javax.ws.rs.core.UriBuilder

import akka.stream.ActorMaterializer
import com.soltevo.oncloud.asup.AsupIdentityDataCollector
import com.soltevo.oncloud.common.audit.model._
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.common.utils.{DateUtils, ProxySetup}
import com.soltevo.oncloud.common.SecretKeeper
import com.soltevo.oncloud.common.SuperCool._
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl, UserFacade, UserFacadeImpl}
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.patch.OccmVersion
import com.soltevo.oncloud.rest.occm.BackupUtility
import com.soltevo.oncloud.rest.occm.ConfigResource.{ProxyUri, About}
import com.soltevo.oncloud.rest2.authentication.model.UserPassword
import com.soltevo.oncloud.rest.setup.SetupUtilities
import com.soltevo.oncloud.rest.setup.SetupResource.InitialSetupResponse
import com.soltevo.oncloud.rest.JacksonContextResolver
import com.soltevo.oncloud.rest.validation.Uri
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.server.OccmActorServer
import com.soltevo.oncloud.services.{CognitoService, ServicesOperations}
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.common.ProxyServerSettings
import com.soltevo.oncloud.simplicator.common.utils.FileUtils
import com.soltevo.oncloud.simplicator.using
import com.wordnik.swagger.model.ResourceListing
import org.apache.shiro.subject.Subject
import org.asynchttpclient.DefaultAsyncHttpClientConfig
import play.api.libs.ws
import play.api.libs.ws.DefaultWSProxyServer
import play.api.libs.ws.ahc.AhcWSClient

import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try
import scala.util.control.NonFatal

/**
 * Endpoint path suffixes for the remote instance; each old/new pair is picked by the isNewApi
 * result, while the swagger and login paths are shared.
 */
object SetupRestorer {
  val swaggerUrlSuffix = "/occm/api/api-docs"
  val loginSuffix = "/occm/api/auth/login"
  val newBackupSuffix = "/occm/api/occm/system/backup"
  val oldBackupSuffix = "/occm/api/system/backup"
  val oldAboutSuffix = "/occm/api/config/about"
  val newAboutSuffix = "/occm/api/occm/system/about"
}

/**
 * Holds the remote address and credentials for one restore; proxyUri, when it has a URI, overrides
 * the proxy settings already stored locally.
 */
class SetupRestorer(originalOccmLogin: SetupRestore, currentSubject: Subject, proxyUri: ProxyUri)
                   (implicit ec: ExecutionContext) extends Loggable with AsupIdentityDataCollector {
  lazy val setupUtils = new SetupUtilities()
  lazy val userFacade: UserFacade = new UserFacadeImpl
  /**
   * Built on the shared server actor system; restore shuts it down, along with the client, when
   * its chain ends.
   */
  implicit val materializer = ActorMaterializer()(OccmActorServer.actorSystem)
  implicit val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl

  /**
   * 30 seconds converts to 30000 ms, used for both the connect timeout and the request timeout.
   */
  val ahcTimeoutInMillis = Duration(30, TimeUnit.SECONDS).toMillis.toInt
  val ahcConfig: DefaultAsyncHttpClientConfig =
    new DefaultAsyncHttpClientConfig.Builder()
    .setConnectTimeout(ahcTimeoutInMillis)
    .setRequestTimeout(ahcTimeoutInMillis)
    .build

  val client = new AhcWSClient(ahcConfig)

  /**
   * A JAX-RS UriBuilder is mutable and replacePath changes it in place, so each request must set
   * the full path again rather than append to it.
   */
  val originalUri = originalOccmLogin.url.asUriBuilder

  /**
   * With a default proxy URL configured, the request goes through its host and port with the
   * stored user, password and NTLM domain; otherwise the request is returned unchanged.
   */
  protected def addProxySettings(request: ws.WSRequest): ws.WSRequest = {
    ProxyServerSettings.defaultProxy.url.fold(request) { proxy =>
      request.withProxyServer(DefaultWSProxyServer(proxy.getHost, proxy.getPort, principal = ProxyServerSettings.defaultProxy.userName, password = ProxyServerSettings.defaultProxy.password, ntlmDomain = ProxyServerSettings.defaultProxy.domain))
    }
  }

  protected def requestForUri(uri: UriBuilder) = client.url(uri.build().toString)
  protected def fromJson[T](body: String, clazz: Class[T]) = JsonSupport.fromJson(body, clazz)

  /**
   * Resolves to true when the remote swagger listing contains an API whose path is exactly
   * "/occm:system", and to false for any other parsable listing. A connection failure, a non-200
   * status or an unparsable body all fail the future with BadRequestException.
   */
  protected def isNewApi: Future[Boolean] = {
    // replacePath("") strips the path from the shared builder so the base address is logged; the
    // next line sets the swagger path.
    logger.info(s"Contacting swagger on remote OCCM ${originalUri.replacePath("").build()}")
    val request = requestForUri(originalUri.replacePath(SetupRestorer.swaggerUrlSuffix))
    addProxySettings(request).get().recover {
      case NonFatal(e) => throw new BadRequestException(s"Unable to connect to provided host address ${originalOccmLogin.url}", e)
    }.map(swaggerResponse => {
      if (swaggerResponse.status !== 200) throw new BadRequestException(s"Provided host address ${originalOccmLogin.url} does not connect to an OCCM or connects to an unsupported version of OCCM")
      val listing = try {
        logger.info("Attempting to parse swagger response")
        fromJson(swaggerResponse.body, classOf[ResourceListing])
      }
      catch {
        case NonFatal(e) => throw new BadRequestException(s"Provided host address ${originalOccmLogin.url} does not connect to an OCCM or connects to an unsupported version of OCCM", e)
      }

      logger.info("Swagger response successfully parsed")
      listing.apis.exists( _.path === "/occm:system" )
    })
  }

  /**
    * Checks remote to ensure remote version is older than or equal to current instance.
    * Error on trying to restore newer version to older version.
    *
    * @return Remote version if check succeeded or a failed future otherwise
    */
  protected def verifyVersion(isNewApi: Boolean): Future[OccmVersion] = {
    val aboutSuffix = if (isNewApi) SetupRestorer.newAboutSuffix else SetupRestorer.oldAboutSuffix
    logger.info(s"Attempting to fetch remote OCCM version information with url suffix $aboutSuffix")
    val request = requestForUri(originalUri.replacePath(aboutSuffix))
    addProxySettings(request).get().map(response => {
      // The response status is not checked here; the body is parsed as About directly.
      val about = fromJson(response.body, classOf[About])
      val remoteVersion = OccmVersion(about.version, about.buildTimestamp)
      logger.info(s"Remote OCCM version information successfully retrieved. Remote version: ${remoteVersion.toStringWithTimestamp}")
      // Only a strictly newer remote is rejected, so a remote with the same version and build time
      // passes and is returned.
      if (OccmVersion.currentVersion < remoteVersion) {
        throw new BadRequestException(s"Unable to perform a restore from a newer OCCM installation. Remote OCCM has version $remoteVersion from ${DateUtils.epochTimeToDateString(remoteVersion.buildTime)}")
      }

      remoteVersion
    })
  }

  protected def cookieFromResponse(response: ws.WSResponse) = {
    // None when the response has no JSESSIONID cookie or the cookie carries no value.
    response.cookie("JSESSIONID").flatMap(_.value)
  }

  /**
    * Performs a login against the remote system to retrieve the
    * JSESSIONID cookie.
    *
    * @return JSESSIONID cookie, or None if the response carries none
    */
  protected def remoteLogin: Future[Option[String]] = {
    logger.info(s"Attempting to login to remote machine with url suffix ${SetupRestorer.loginSuffix}")
    val request = requestForUri(originalUri.replacePath(SetupRestorer.loginSuffix)).withHeaders("Content-Type" -> "application/json")
    addProxySettings(request).post(JsonSupport.toJson(UserPassword(originalOccmLogin.email, originalOccmLogin.password))).map(response => {
      // translateRemoteOCCMErrorToException returns Nothing and always throws, so the lines below
      // run only for statuses under 400. A 401, for example, becomes a BadRequestException with
      // the authentication message.
      if (response.status >= 400) {
        translateRemoteOCCMErrorToException(response, message => {
          case 401 => s"${UserFacade.authenticationExceptionMessage} while connecting to remote OCCM"
          case 420 => "Unable to restore from an OCCM installation that has not been set up."
          case _ => s"Remote OCCM threw an unexpected error. $message"
        })
      }
      logger.info("Login to remote succeeded")
      cookieFromResponse(response)
    })
  }

  /**
   * Parses the error body as Message and passes its text to f, which returns a function from
   * status code to the final message. If the body cannot be parsed, or f has no case for the
   * status, a RuntimeException is thrown instead of BadRequestException.
   */
  protected def translateRemoteOCCMErrorToException(response: ws.WSResponse, f: String => (Int => String)): Nothing = {
    val errorMessage = try {
      val errorResponse = fromJson(response.body, classOf[Message])
      f(errorResponse.message)(response.status)
    } catch {
      case NonFatal(e) => throw new RuntimeException("Remote OCCM threw an unexpected error.", e)
    }
    throw new BadRequestException(errorMessage)
  }

  protected def addCookie(request: ws.WSRequest, cookieO: Option[String]) =
    cookieO.fold(request) { cookie => request.withHeaders("Cookie" -> s"JSESSIONID=$cookie") }

  protected def readBackupFileFromResponse(response: ws.WSResponse) = {
    // The whole response body is written at once into a temp file; using closes the stream
    // afterward.
    val remoteBackup = FileUtils.createTempFile("remoteBackup", ".7z")
    using (new FileOutputStream(remoteBackup)) { outputStream =>
      outputStream.write(response.bodyAsBytes.toArray)
    }
    remoteBackup
  }

  protected def renameRemoteBackupFile(response: ws.WSResponse, remoteBackupFile: File) = {
    // A Scala Regex extractor must match the whole header value. A value of "filename=backup.7z"
    // gives backup.7z in the temp directory, and getName drops any directory parts of the supplied
    // name. Any other value, or no header, keeps the temp file's name with ".7z" appended.
    val p = "filename=([^;]+)".r
    val renamedFile = response.header("Content-Disposition").flatMap {
      case p(filename) => Some(new File(remoteBackupFile.getParentFile, new File(filename).getName))
      case _ => None
    } getOrElse(new File(remoteBackupFile.getParentFile, remoteBackupFile.getName + ".7z"))

    // If the rename fails, the downloaded file stays under its temp name and the step fails.
    val success = remoteBackupFile.renameTo(renamedFile)

    if (success) {
      logger.info("Backup file successfully saved")
      renamedFile
    }
    else {
      throw new RuntimeException(s"Critical failure saving backup file from remote machine. Rename failed.")
    }
  }

  /**
    * Retrieves the backup file and saves it to disk.
    *
    * @param cookieO the cookie, if one must be given for authorization purposes
    * @return location of backup file on disk
    */
  protected def performBackup(isNewApi: Boolean, cookieO: Option[String]): Future[File] = {
    val backupSuffix = if (isNewApi) SetupRestorer.newBackupSuffix else SetupRestorer.oldBackupSuffix

    logger.info(s"Attempting to perform backup with url suffix $backupSuffix")
    val request = requestForUri(originalUri.replacePath(backupSuffix))

    // The cookie is attached before the proxy settings. A network failure fails the step with a
    // RuntimeException rather than BadRequestException.
    addProxySettings(addCookie(request, cookieO)).get().recover {
      case NonFatal(e) => throw new RuntimeException("Critical failure while retrieving backup from remote machine.", e)
    }.map(response => {
      // Only status 200 saves the archive; every other status goes to the translator, which
      // throws.
      if (response.status === 200) {
        logger.info("Attempting to save backup file")

        // Save file onto disk
        val remoteBackupFile = readBackupFileFromResponse(response)
        renameRemoteBackupFile(response, remoteBackupFile)
      }
      else {
        translateRemoteOCCMErrorToException(response, message => {
          case 403 => s"The provided user does not have permissions to perform a backup from the remote machine."
          case 500 => s"Remote OCCM failed on its backup operation"
          case _ => s"Remote OCCM threw an unexpected error. $message"
        })
      }
    })
  }

  protected def startAuditRestore(user: User, remoteVersion: OccmVersion): Future[String] = {
    logger.info("Attempting to start audit restore operation")

    // Field names of the restore request mapped to their values
    def parametersToMap = {
      // Pairs SetupRestore's declared field names (url, email, password) with its values; for this
      // case class, productIterator yields values in the same declaration order, so reordering the
      // fields keeps the pairs aligned.
      originalOccmLogin.getClass.getDeclaredFields.map(_.getName).zip(originalOccmLogin.productIterator.to).toMap
    }

    val baseAuditGroupReq = AddAuditGroupRequest(None, requestContext.requestId, AuditActionStatus.Received, "Restore During Setup", OccmVersion.currentVersion.toString)
    // The parameters get the remote build time and version added, are serialized to JSON and
    // passed through SecretKeeper.jsonScrub before going into the audit group.
    val auditGroupReq = baseAuditGroupReq.copy(
      userId = Some(user.publicId),
      userName = Some(user.fullName),
      actionParameters = Some(SecretKeeper.jsonScrub(new JacksonContextResolver().toJson(parametersToMap.updated("_sourceTimestamp", remoteVersion.buildTime).updated("_sourceVersion", remoteVersion.toString)))))

    auditGroupFacade.startAuditGroup(auditGroupReq).map(_ => Success)
  }

  protected def endAuditRestore(): Future[String] = {
    logger.info("Attempting to end audit restore operation")
    // Ends the audit group for the current request first, and only then closes every audit group
    // still in progress.
    auditGroupFacade.endAuditGroup(requestContext).flatMap(_ => {
      auditGroupFacade.closeAllInProgressAuditGroup().map {
        _ =>
          logger.info("Auditing of operation succeeded")
          Success
      }
    })
  }

  protected def performRestore(file: File) = {
    // Wraps the delete in Try, so an exception from delete becomes a failed future rather than a
    // throw.
    def cleanupFiles: Future[Boolean] = tryToFuture(Try(file.delete()))

    val backupUtility = new BackupUtility()(auditGroupFacade)
    logger.info("Attempting to restore Cloud Manager database from downloaded file")
    // cleanupFiles is attached through always to the restore future, so the downloaded archive's
    // deletion is tied to the restore finishing.
    backupUtility.restoreBackup(file).map(_ => logger.info("Restore succeeded")) always {
      cleanupFiles
    }
  }

  /**
   * Throws rather than returning a failed future; inside restore the lookup runs within the chain,
   * so the throw fails the whole chain. It runs after the database restore, so the user is looked
   * up in the restored data.
   */
  protected def findRestoringUser(): User =
    userFacade.userByEmail(originalOccmLogin.email) getOrElse(throw new ResourceNotFoundException(s"Could not find restoring user in the system"))

  protected def setupProxyIfExists: Future[String] = {
    // With no explicit proxy URI, the proxy settings read by ProxySetup are applied again. restore
    // calls this twice: before contacting the remote, and again after the database restore and
    // service restart.
    proxyUri.uri.fold(proxy()) { _ =>
      setupUtils.setupProxy(proxyUri, setVsaAsupProxy = false).map(_ => Success )
    }
  }

  def proxy(): Future[String] = {
    new ProxySetup().getProxySettings flatMap { defaultProxy =>
      // Copies the stored proxy's URL as a string, its credentials and its domain into a ProxyUri;
      // setVsaAsupProxy is false here as in setupProxyIfExists.
      setupUtils.setupProxy(ProxyUri(defaultProxy.url.map(_.toString), defaultProxy.userName, defaultProxy.password, defaultProxy.domain), setVsaAsupProxy = false) map { _ =>
        Success
      }
    }
  }

  def restore: Future[InitialSetupResponse] = {
    (for {
      _ <- setupProxyIfExists
      isNewApi <- isNewApi
      // The version check runs before login, so a newer remote is rejected before any credentials
      // are sent.
      remoteVersion <- verifyVersion(isNewApi)
      cookie <- remoteLogin
      restoreFile <- performBackup(isNewApi, cookie)
      _ <- performRestore(restoreFile)
      _ <- ServicesOperations.restartAllServices()
      // A plain assignment inside the for-comprehension, so findRestoringUser runs only after
      // restartAllServices completes.
      user = findRestoringUser()
      _ <- startAuditRestore(user, remoteVersion)
      _ <- setupProxyIfExists
      _ <- new CognitoService().resetIdentity()
      // Runs synchronously within the chain, after the identity reset and before identity data is
      // retrieved; an exception here fails the chain.
      _ = setupUtils.deleteSetupFlag()
      _ <- setupUtils.retrieveIdentityData()
      _ <- endAuditRestore()
      // Its result also becomes the response and tells task scheduling setup whether an upgrade
      // ran.
      upgradeExecuted <- setupUtils.upgradeOccmIfRequired()
      _ <- setupUtils.completeTaskSchedulingSetup(upgradeExecuted)
    }
    yield {
      InitialSetupResponse(upgradeExecuted)
    }) always { client.close(); materializer.shutdown() }
  }
}

/**
 * The field order matters to startAuditRestore, which pairs declared field names with product
 * values by position.
 */
case class SetupRestore(url: Uri, email: String, password: String)
