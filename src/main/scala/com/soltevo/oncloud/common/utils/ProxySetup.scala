/*
 * Reads, validates and stores the outbound proxy configuration, whose URI, user name, password and
 * domain are kept as separate keys through configDao. getProxyUri reads the keys back, and
 * getProxySettings turns that result into ProxySettings. setProxy runs validate first, which
 * briefly installs the candidate as ProxyServerSettings' default, runs a connectivity check and
 * then puts back the previous default. Only after that check passes does setProxy persist the
 * values, apply them to ProxyServerSettings, and optionally to the Linux OS and to the AutoSupport
 * proxy of every stored VSA working environment. updatedProxyUri compares a requested change with
 * the stored values to decide whether anything has to be applied.
 */
package com.soltevo.oncloud.common.utils

import java.net.{ MalformedURLException, URI, URL }

import com.soltevo.oncloud.common.configuration.{ ConfigDao, ConfigPaths }
import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.config.OCCMContextImplicit._
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.operations.workingenvironments.VsaWorkingEnvironmentOperations
import com.soltevo.oncloud.os.LinuxOperations
import com.soltevo.oncloud.rest.occm.ConfigResource.ProxyUri
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.services.CognitoService
import com.soltevo.oncloud.simplicator.client.common.{ SimplicatorConnectionException, SimplicatorException }
import com.soltevo.oncloud.simplicator.common.{ ProxySettings, ProxyServerSettings }
import com.soltevo.oncloud.zapi.ZapiClient
import org.apache.commons.lang.StringUtils

import scala.concurrent.Future

class ProxySetup extends ZapiClient with DaoFactory with Loggable {
  val cognitoService: CognitoService = new CognitoService
  val vsaWorkingEnvironmentOperations: VsaWorkingEnvironmentOperations = new VsaWorkingEnvironmentOperations()
  lazy val configDao: ConfigDao = new ConfigDao(actorSystem)

  /**
   * Maps both null and "" to None, so a key that is absent and one stored empty read the same.
   */
  private def filterNonEmpty(value: String) = Option(value).filter(_.nonEmpty)

  /**
   * The four keys are read one after another. The user name and password are decrypted on the way
   * out, while the URI and domain are returned as stored.
   */
  def getProxyUri: Future[ProxyUri] = for {
    uriO <- configDao.getString(ConfigPaths.PROXY_URI).map(filterNonEmpty)
    userO <- configDao.getString(ConfigPaths.PROXY_USERNAME).map(filterNonEmpty(_).map(EncryptedStringType.decrypt))
    pswdO <- configDao.getString(ConfigPaths.PROXY_PASSWORD).map(filterNonEmpty(_).map(EncryptedStringType.decrypt))
    domainO <- configDao.getString(ConfigPaths.PROXY_DOMAIN_DATA).map(filterNonEmpty)
  } yield new ProxyUri(uriO, userO, pswdO, domainO)

  /**
   * A stored URI string that new URI cannot parse throws inside map, so the returned future fails.
   */
  def getProxySettings: Future[ProxySettings] = {
    getProxyUri.map { proxyUri =>
      new ProxySettings(
        proxyUri.uri.map(new URI(_)),
        proxyUri.proxyUserName,
        proxyUri.proxyPassword,
        proxyUri.proxyDomain
      )
    }
  }

  def updatedProxyUri(uri: Option[String], user: Option[String], password: Option[String], domain: Option[String]): Future[Option[ProxyUri]] = {
    uri.fold(Future.successful(Option.empty[ProxyUri])) { uriVal =>
      val newProxy = new ProxyUri(uri, user, password, domain)
      val clearProxy = uriVal.isEmpty
      for (oldProxyUri <- getProxyUri) yield {
        if (newProxy != oldProxyUri && (!oldProxyUri.uri.isEmpty || !clearProxy)) {
          if (clearProxy) {
            logger.info("Reset proxy configuration")
            Some(new ProxyUri(None, None, None, None))
          }
          else {
            logger.info(s"Changing proxy configuration to ${newProxy.uri}")
            Some(newProxy)
          }
        }
        else {
          logger.info("The requested proxy configuration is same as current, Skipping ...")
          None
        }
      }
    }
  }

  /**
   * None deletes a key and Some writes it. The user name and password are encrypted here to match
   * the decryption in getProxyUri. The writes run one after another.
   */
  def setProxyParams(settings: ProxySettings): Future[String] = {
    for {
      _ <- settings.url.fold(configDao.deleteKey(ConfigPaths.PROXY_URI))(url => configDao.setValue(ConfigPaths.PROXY_URI, url.toString))
      _ <- settings.userName.fold(configDao.deleteKey(ConfigPaths.PROXY_USERNAME))(username => configDao.setValue(ConfigPaths.PROXY_USERNAME, EncryptedStringType.encrypt(username)))
      _ <- settings.password.fold(configDao.deleteKey(ConfigPaths.PROXY_PASSWORD))(password => configDao.setValue(ConfigPaths.PROXY_PASSWORD, EncryptedStringType.encrypt(password)))
      _ <- settings.domain.fold(configDao.deleteKey(ConfigPaths.PROXY_DOMAIN_DATA))(domain => configDao.setValue(ConfigPaths.PROXY_DOMAIN_DATA, domain))
    } yield Success
  }

  def setProxy(proxyUrl: ProxyUri, commitToOs: Boolean = true, setVsaAsupProxy: Boolean = true): Future[String] = {
    // This falls back to "" when no user-info URI can be built, and that same string goes to both
    // the OS and AutoSupport.
    val proxyUriWithUserInfo = proxyUrl.buildProxyUriWithUserInfo().getOrElse("")
    for {
      // validate runs before any write, so a failed check leaves the stored config, the default
      // proxy and the OS untouched.
      settings <- validate(proxyUrl)
      _ <- setProxyParams(settings)
      _ = ProxyServerSettings.updateProxy(settings)
      // Because of the "_ =" binding, this runs synchronously inside the chain, and only when
      // commitToOs is set and the host is Linux.
      _ = if (commitToOs && OCCMProperties.isLinux) LinuxOperations.updateProxy(proxyUriWithUserInfo)
      // When setVsaAsupProxy is set, setProxy completes only after AutoSupport has been updated
      // for every stored VSA working environment.
      _ <- if (setVsaAsupProxy) vsaWorkingEnvironmentOperations.setAutoSupportProxy(makeVsaWorkingEnvironmentDao().getAll, proxyUriWithUserInfo) else FSuccess
    } yield Success
  }

  /**
    * validate given proxy uri
    *
    * @return ProxySettings
    */
  def validate(proxyUrl: ProxyUri): Future[ProxySettings] = {
    def toUri(uriStr: String): Future[URI] = Future.tryInFuture {
      val proxyUrl: URL = try {
        new URL(uriStr)
      }
      catch {
        case e: MalformedURLException =>
          throw new BadRequestException("Invalid proxy URL " + uriStr)
      }
      if (proxyUrl.getPort < 0) {
        throw new BadRequestException("Invalid port in proxy URL " + uriStr)
      }
      proxyUrl.toURI
    }

    // Temporarily applies the given proxy, checks connectivity and restores the previous default proxy
    def validateConnectivity(proxySettings: ProxySettings): Future[ProxySettings] = {
      // The current default is captured before the switch so that always can restore it whether
      // the check succeeds or fails.
      val origDefaultProxy: ProxySettings = ProxyServerSettings.defaultProxy
      updateProxy(proxySettings)
      doConnectivityCheck()
        .map(_ => {
          proxySettings
        })
        .recover {
          // Connection, Simplicator and runtime failures are each logged and turned into a
          // BadRequestException that names the proxy URL. url is always Some here because validate
          // builds these settings with Some(uri).
          case ex: SimplicatorConnectionException =>
            logger.error(s"Failed to run validation check. reason: ${ex.getMessage}")
            throw new BadRequestException("Failed to connect to proxy at " + proxySettings.url.get, ex)
          case ex: SimplicatorException =>
            logger.error(s"Failed to run validation check. reason: ${ex.getMessage}")
            throw new BadRequestException("Failed to connect to proxy at " + proxySettings.url.get, ex)
          case ex: RuntimeException =>
            logger.error(s"Failed to run validation check. reason: ${ex.getMessage}")
            throw new BadRequestException("Failed to connect to proxy at " + proxySettings.url.get, ex)
          case ex =>
            logger.error(s"Failed to run validation check. reason: ${ex.getMessage}")
            throw new BadRequestException("Failed to connect to proxy at " + proxySettings.url.get)
        }.always {
        updateProxy(origDefaultProxy)
      }
    }

    // A blank or whitespace-only URI counts as no proxy, so it skips the URL parsing and the
    // connectivity check.
    val proxyUriString = proxyUrl.uri.filter(StringUtils.isNotBlank)

    proxyUriString match {
      case None => Future.successful(ProxySettings())
      case Some(uriString) =>
        toUri(uriString).flatMap { uri =>
          validateConnectivity(new ProxySettings(
            Some(uri),
            proxyUrl.proxyUserName,
            proxyUrl.proxyPassword,
            proxyUrl.proxyDomain
          ))
        }
    }
  }

  def updateProxy(proxySettings: ProxySettings) = {
    ProxyServerSettings.updateProxy(proxySettings)
  }

  def doConnectivityCheck() = {
    // Creating credentials serves as the probe, and it goes through whichever default proxy is
    // installed at that moment.
    cognitoService.createCredentials(true)
  }

}
