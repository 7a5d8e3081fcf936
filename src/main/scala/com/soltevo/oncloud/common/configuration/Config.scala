/*
 * Keeps application settings as a file of overrides (app.conf under the application root) layered
 * over the bundled default configuration. A single actor handles every read and write one message
 * at a time: each request re-reads the file, merges it over the defaults, and replies with a typed
 * value, a whole subtree, a bean, or a Status.Failure. Writes render the whole override tree back
 * to the file, and only SetValue announces the change on a child bus actor. ConfigDao is the
 * client: it finds the actor locally or at a loopback remote address, asks it, and casts the
 * reply. updateSettingsCache composes several reads into one settings snapshot.
 */
package com.soltevo.oncloud.common.configuration

import java.io.{File, PrintWriter}
import java.util.concurrent.TimeUnit

import akka.actor.{ActorNotFound, ActorRef, ActorSystem, Props, Status}
import akka.pattern.ask
import akka.util.Timeout
import akka.{OccmActorContextMessage, OccmContextActor}
import com.soltevo.oncloud.common.configuration.ConfigBusMessages.ConfigWasUpdated
import com.soltevo.oncloud.common.environments.Environments
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.common.utils.{CommonLoggable, OccmContext, PortConstants}
import com.typesafe.config._

import scala.concurrent.duration.{FiniteDuration, _}
import scala.concurrent.{ExecutionContextExecutor, Future}
import scala.reflect.ClassTag
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

/**
 * Sent back as a Status.Failure when GetValue finds no value at the requested path, so the
 * caller's future fails with it.
 */
case class ConfigNotFoundException(errorMessage: String) extends RuntimeException(errorMessage)

/**
 * Keys are relative to the occm root; the actor adds the "occm." prefix, so callers pass them
 * without it.
 */
object ConfigPaths {
  val IDENTITY_CONFIG_KEY = "cognito_identity"
  val AUTO_VSA_CAPACITY_MANAGEMENT_DELETE_AGGREGATE_GRACE_PERIOD = "auto-vsa-capacity-management.aggregate-deletion-grace-period"
  val SETUP_DATA_SENT = "registered_setup_data"
  val AWS_ENVIRONMENT_REPORT_SCHEDULE = "aws-environment-report-schedule"
  val SUBSCRIPTION_SYNC_INTERVAL = "subscription-sync.interval"
  val ONTAP_UPGRADE_INTERVAL = "ontap-upgrade.updateInterval"
  val BETA_VERSION_FLAG = "beta_version_flag"
  val DEFAULT_TIMEOUT = "timeouts.default-timeout"
  val SIMPLICATOR_URI = "simplicator.uri"
  val DEBUG_LOG_LEVEL = "simplicator.log.level"
  val MONITOR_INTERVAL = "simplicator.monitor.interval"
  val START_INSTANCE_DELAY_INTERVAL = "simplicator.monitor.start-instance-delay"
  val ASSIGN_DISKS_DELAY_INTERVAL = "simplicator.monitor.assign-disks-delay"
  val MODIFY_INSTANCE_TYPE_DELAY = "simplicator.monitor.modify-instance-type"
  val FAILURE_RETRIES = "simplicator.monitor.failure-retries"
  val MAX_RETRIES = "simplicator.monitor.max-retries"
  val CLOUD_SYNC_CREATE_MAX_RETRIES = "simplicator.monitor.cloud-sync-create-max-retries"
  val AGGRS_RESYNC_MAX_RETRIES = "simplicator.monitor.aggrs-resync-max-retries"
  val CACHE_CONFIG = "simplicator.cache-config"
  val THROTTLE_MAX_RETRIES = "simplicator.throttle.max-retries"
  val THROTTLE_WAIT_TIME = "simplicator.throttle.wait-time"
  val INSTANCE_NOT_RUNNING_INTERVAL = "simplicator.aws-instance-not-running.interval"
  val INSTANCE_NOT_RUNNING_RETRIES = "simplicator.aws-instance-not-running.max-retries"
  val COGNITO_POOL_ID = "aws.cognito-pool-id"
  val COGNITO_ROLE_ARN = "aws.role-arn"
  val COGNITO_ACCOUNT_ID = "aws.account-id"
  val AWS_BUCKET = "aws.bucket"
  val AUTO_VSA_CAPACITY_MGMT_INTERVAL = "auto-vsa-capacity-management.interval"
  val TEMP_FILES_INTERVAL = "temp-files.interval"
  val RETRY_INTERVAL = "retry-interval"
  val COST_UPDATE_INTERVAL = "cost-update-interval"
  val SYSTEM_ID = "system-id"
  val ASUP_ENABLED = "asup.enabled"
  val ASUP_SCHEDULE = "asup.schedule"
  val ASUP_URL = "asup.url"
  val COMPANY = "asup.company"
  val SITE = "asup.site"
  val FILE_KEY = "asup.file-key"
  val RUNTIME_ENVIRONMENT = "asup.runtime-environment"
  val MAX_AGGR_FREE_SPACE_PERCENTAGE = "capacity.max-aggr-free-space-percentage"
  val MAX_OVER_COMMITMENT_CAPACITY_PERCENTAGE = "capacity.max-aggr-over-commitment-capacity-percentage"
  val ONTAP_SPACE_OVERHEAD_PERCENTAGE = "capacity.ontap-space-overhead-percentage"
  val MAX_VOL_GROW_SIZE_PERCENTAGE = "capacity.max-vol-grow-size-percentage"
  val AUTO_VSA_CAPACITY_MANAGEMENT_ENABLED = "capacity.auto-vsa-capacity-management-enabled"
  val PROXY_URI = "proxy.uri"
  val PROXY_USERNAME = "proxy.username"
  val PROXY_PASSWORD = "proxy.password"
  val PROXY_DOMAIN_DATA = "proxy.domain-data"
  val AUTO_UPGRADE_ENABLED = "auto-upgrade"
  val CERTIFICATE_VALIDITY_PERIOD_DAYS = "encryption.certificate-validity-period"
  val KEY_MANAGER_PORT = "encryption.key-manager-port"
  val IPA_SERVICE_PASSWORD = "ipa-service-password"
  val IPA_SERVICE_URL = "ipa.serviceUrl"
  val IPA_SERVICE_USER = "ipa.serviceUser"
  val IPA_MANUAL_URL = "ipa.manualUrl"
  val IPA_V5_SERVICE_URL = "ipaV5.serviceUrl"
  val COT_ROLLBACK_ENABLED = "cot-rollback-enabled"
  val AZURE_ENABLED = "azure-enabled"
  val USE_VOLUME_VIEW_AS_DEFAULT = "use-volume-view-as-default"
  val STORAGE_PASSWORD = "volume-view.storage-password"
  val AWS_TAG = "volume-view.aws_tag"
  val PREMATURE_CONNECTION_MAX_RETRIES = "simplicator.premature-connection.max-retries"
  val PREMATURE_CONNECTION_INTERVAL = "simplicator.premature-connection.interval"
  val TEMP_FILE_NUM_TO_KEEP = "temp-files.numOfFilesToKeep"
  val ONTAP_UPGRADE_NUMBER_OF_IMAGES_IN_OCCM = "ontap-upgrade.numOfImagesInOCCM"
  val CONNECTIVITY_PROBES_VERSION = "connectivity.probes-version"
  val CONNECTIVITY_PROBES_VERSION_HA = "connectivity.probes-version-ha"
  val SKIP_CONNECTIVITY_CHECK = "connectivity.skip"
  val CLOUD_SYNC_URL = "aws.cloudSyncUrl"
  val EXTERNAL_ASUP_TRIGGER = "asup.asup-bucket"
  val CLOUD_SYNC_WARNING_PERIOD = "cloudSync.warning-period"
  val CLOUD_SYNC_REMINDER_PERIOD = "cloudSync.reminder-period"
}

object ConfigActor extends CommonLoggable {
  val ACTOR_NAME = "ConfigurationActor"

  def props(): Props = Props(classOf[ConfigActor])

  /**
   * Computed once when the object is first used; every read and write in the actor goes through
   * this same File.
   */
  val path = s"${OCCMProperties.occmRoot}/app.conf"
  val appConfigFile = new File(path)
  logger.info(s"app.conf path: ${appConfigFile.getCanonicalPath}")

  /**
   * Selects which typed getter GetValue calls, and therefore the runtime type of the reply that
   * each ConfigDao mapTo expects.
   */
  sealed trait ValueType

  case object StringType extends ValueType

  case object BooleanType extends ValueType

  case object LongType extends ValueType

  case object IntType extends ValueType

  case object DoubleType extends ValueType

  case object DurationType extends ValueType

  case class SetValue(requestInfo: OccmContext, key: String, value: AnyRef) extends OccmActorContextMessage

  case class DeleteKey(requestInfo: OccmContext, key: String) extends OccmActorContextMessage

  /**
   * With useEnvironment set, key a.b is read from occm.<mode>.a.b, where <mode> is the name
   * returned by envMode.
   */
  case class GetValue(requestInfo: OccmContext, key: String, valueType: ValueType, useEnvironment: Boolean = false) extends OccmActorContextMessage

  case class GetConfig(requestInfo: OccmContext) extends OccmActorContextMessage

  /**
   * The subtree at occm.key is mapped onto clazz by ConfigBeanFactory, so clazz must be a JavaBean
   * with a public no-argument constructor and setters.
   */
  case class GetBean[T](requestInfo: OccmContext, key: String, clazz: Class[T]) extends OccmActorContextMessage

}

class ConfigActor extends OccmContextActor with CommonLoggable {
  /**
   * Created as a child when the actor starts; only SetValue publishes to it, and DeleteKey does
   * not.
   */
  val bus: ActorRef = context.actorOf(ConfigBusActor.props(), ConfigBusActor.name)

  override def receive: Receive = {
    case ConfigActor.SetValue(requestInfo, key, value) =>
      // Saving only values that have changed from the default values
      val defaultConfig = ConfigFactory.load
      val appConfig = ConfigFactory.parseFile(ConfigActor.appConfigFile)
      val defaultValueOpt = Try(defaultConfig.getString(s"occm.$key")).toOption
      val currentOverrideOpt = Try(appConfig.getString(s"occm.$key")).toOption
      logger.info(s"config: SetValue key $key")
      // Values are compared as strings. With default "5", no override and new value 5, nothing is
      // written and no event is sent. With default "5", override "7" and new value 5, the override
      // is rewritten to 5 rather than removed. A key with no string default is always written.
      if (!defaultValueOpt.contains(value.toString) || currentOverrideOpt.exists(_ != value.toString)) {
        val updatedAppConfig = appConfig.withValue(s"occm.$key", ConfigValueFactory.fromAnyRef(value))
        writeFile(updatedAppConfig)
        bus ! ConfigWasUpdated(key, value)
      }
      // Replies the same way whether or not the file was written.
      sender ! "Success"

    // Only the override is removed, so later reads fall back to the bundled default for this key.
    case ConfigActor.DeleteKey(requestInfo, key) =>
      val appConfig = ConfigFactory.parseFile(ConfigActor.appConfigFile)
      val updatedAppConfig = appConfig.withoutPath(s"occm.$key")
      writeFile(updatedAppConfig)
      sender ! "Success"

    case ConfigActor.GetValue(requestInfo, key, valueType, useEnvironment) =>
      logger.debug(s"config: got GetValue for key $key")
      val config = getConfig
      val path = if (useEnvironment) s"occm.${envMode}.$key" else s"occm.$key"
      try {
        if (!config.hasPath(path)) throw ConfigNotFoundException(s"Config key $key not found in configuration")
        val result = valueType match {
          case ConfigActor.StringType => config.getString(path)
          case ConfigActor.BooleanType => config.getBoolean(path)
          case ConfigActor.LongType => config.getLong(path)
          case ConfigActor.IntType => config.getInt(path)
          case ConfigActor.DoubleType => config.getDouble(path)
          // Read as milliseconds and wrapped as a FiniteDuration, so "30s" comes back as 30000
          // milliseconds.
          case ConfigActor.DurationType => config.getDuration(path, TimeUnit.MILLISECONDS).millis
          case _ => sender ! Status.Failure(new IllegalArgumentException(s"Unsupported valueType $valueType"))
        }
        logger.debug(s"config: sending back value $result for key $key")
        // Boxed value of the chosen type; asking with one ValueType and casting to another makes
        // the DAO's future fail on mapTo.
        sender ! result
      } catch {
        // Also catches conversion errors such as a non-numeric value read as IntType, so the asker
        // gets a failure instead of waiting until its timeout.
        case NonFatal(e) =>
          logger.error(s"Failed getting config value for key $key: $e")
          sender ! Status.Failure(e)
      }

    case ConfigActor.GetConfig(requestInfo) =>
      // Re-rooted at occm, so keys in the returned Config carry no occm prefix.
      sender ! getConfig.getObject("occm").toConfig

    case ConfigActor.GetBean(requestInfo, key, clazz) =>
      val path = s"occm.$key"
      val config = getConfig
      try {
        sender ! ConfigBeanFactory.create(config.getConfig(path), clazz)
      } catch {
        case NonFatal(e) =>
          logger.error(s"Failed getting config bean for key $key: $e")
          sender ! Status.Failure(e)
      }
  }

  /**
   * Overwrites the whole file with the full override tree. Concise rendering drops comments and
   * origin information that were in the file.
   */
  def writeFile(config: Config): Unit = {
    val printWriter = new PrintWriter(ConfigActor.appConfigFile)
    try {
      printWriter.write(config.root.render(ConfigRenderOptions.concise().setFormatted(true)))
    } finally if (printWriter != null) printWriter.close()
  }

  /**
   * Overrides win through withFallback. If app.conf cannot be parsed, reads fall back to the
   * defaults alone instead of failing.
   */
  def getConfig: Config = {
    Try(ConfigFactory.parseFile(ConfigActor.appConfigFile)) match {
      case Success(conf) => conf.withFallback(ConfigFactory.load())
      case Failure(ex) => {
        logger.error(s"failed to load app.conf with error ${ex.getMessage}- loading defaults")
        ConfigFactory.load()
      }
    }
  }

  /**
   * On the first call the current environment mode is stored as the "env.mode" preference and
   * flushed. Later calls return the stored value, so the value saved on that first call stays in
   * force even if OCCMProperties.envMode changes.
   */
  def envMode: Environments.Value = {
    val oldEnv = OCCMProperties.envMode
    if (!OCCMProperties.preferences.keys.contains("env.mode")) {
      OCCMProperties.preferences.put("env.mode", oldEnv)
      OCCMProperties.preferences.flush()
    }
    // Environments.withName throws when the stored string names no member of Environments.
    Environments.withName(OCCMProperties.preferences.get("env.mode", oldEnv))
  }
}

/** *******DAO********/

class ConfigDao(implicit actorSystem: ActorSystem) {
  /**
   * For callers that pass the actor system as a plain argument (the DummyImplicit only keeps the
   * two constructors apart in bytecode).
   */
  def this(actorSystem: ActorSystem)(implicit separate: DummyImplicit) = this()(actorSystem)
  /**
   * Used to chain the ask futures below.
   */
  implicit val ec: ExecutionContextExecutor = actorSystem.dispatcher
  /**
   * Each request fails with an AskTimeoutException if the actor does not reply within ten seconds.
   */
  implicit val timeout: Timeout = Timeout(10, TimeUnit.SECONDS)
  // falls back to the server actor system when the actor is not found locally
  def configActor: Future[ActorRef] = actorSystem.actorSelection(actorSystem / ConfigActor.ACTOR_NAME).resolveOne().recoverWith {
    // Only ActorNotFound triggers the remote lookup; other failures of the local lookup reach the
    // caller unchanged.
    case _: ActorNotFound =>
      actorSystem.actorSelection(s"akka.tcp://oncloud@127.0.0.1:${PortConstants.serverActorSystemPort}/user/${ConfigActor.ACTOR_NAME}").resolveOne()
  }

  /**
   * Completes with "Success", both when the value was written and when it matched the default and
   * was skipped.
   */
  def setValue(key: String, value: AnyRef)(implicit requestInfo: OccmContext): Future[String] = {
    (configActor flatMap (_ ? ConfigActor.SetValue(requestInfo, key, value))).mapTo[String]
  }

  def deleteKey(key: String)(implicit requestInfo: OccmContext): Future[String] = {
    (configActor flatMap (_ ? ConfigActor.DeleteKey(requestInfo, key))).mapTo[String]
  }

  def getBoolean(key: String)(implicit requestInfo: OccmContext): Future[Boolean] = {
    (configActor flatMap (_ ? ConfigActor.GetValue(requestInfo, key, ConfigActor.BooleanType))).mapTo[Boolean]
  }

  /**
   * The only getter that exposes the environment-scoped lookup.
   */
  def getString(key: String, useEnvironment: Boolean = false)(implicit requestInfo: OccmContext): Future[String] = {
    (configActor flatMap (_ ? ConfigActor.GetValue(requestInfo, key, ConfigActor.StringType, useEnvironment))).mapTo[String]
  }

  def getLong(key: String)(implicit requestInfo: OccmContext): Future[Long] = {
    (configActor flatMap (_ ? ConfigActor.GetValue(requestInfo, key, ConfigActor.LongType))).mapTo[Long]
  }

  def getInt(key: String)(implicit requestInfo: OccmContext): Future[Int] = {
    (configActor flatMap (_ ? ConfigActor.GetValue(requestInfo, key, ConfigActor.IntType))).mapTo[Int]
  }

  def getDouble(key: String)(implicit requestInfo: OccmContext): Future[Double] = {
    (configActor flatMap (_ ? ConfigActor.GetValue(requestInfo, key, ConfigActor.DoubleType))).mapTo[Double]
  }

  def getDuration(key: String)(implicit requestInfo: OccmContext): Future[FiniteDuration] = {
    (configActor flatMap (_ ? ConfigActor.GetValue(requestInfo, key, ConfigActor.DurationType))).mapTo[FiniteDuration]
  }

  def getConfig(implicit requestInfo: OccmContext): Future[Config] = {
    (configActor flatMap (_ ? ConfigActor.GetConfig(requestInfo))).mapTo[Config]
  }

  /**
   * The ClassTag lets mapTo check the reply against T at runtime.
   */
  def getBean[T](key: String, clazz: Class[T])(implicit requestInfo: OccmContext, ct: ClassTag[T]): Future[T] = {
    (configActor flatMap (_ ? ConfigActor.GetBean(requestInfo, key, clazz))).mapTo[T]
  }

  def updateSettingsCache(implicit requestInfo: OccmContext): Future[Unit] = {
    import ConfigPaths._
    // Each read starts only after the previous one completes. The first missing or malformed key
    // fails the whole future, and the remaining reads are not made.
    for {
      monitorInterval <- getDuration(MONITOR_INTERVAL)
      maxRetries <- getInt(MAX_RETRIES)
      throttleMaxRetries <- getInt(THROTTLE_MAX_RETRIES)
      throttleWaitTime <- getDuration(THROTTLE_WAIT_TIME)
      prematureMaxRetries <- getInt(PREMATURE_CONNECTION_MAX_RETRIES)
      prematureWaitTime <- getDuration(PREMATURE_CONNECTION_INTERVAL)
      // Wraps the configured duration as an Akka Timeout for callers that use it with ask.
      defaultTimeout <- getDuration(DEFAULT_TIMEOUT).map(Timeout(_))
      simplicatorUri <- getString(SIMPLICATOR_URI)
      // Each RetrySettings pairs a retry count with the wait between tries, taken from matching
      // keys.
      throttleSettings = RetrySettings(throttleMaxRetries, throttleWaitTime)
      prematureSettings = RetrySettings(prematureMaxRetries, prematureWaitTime)
      monitorSettings = RetrySettings(maxRetries, monitorInterval)
      configSettings = ConfigurationSettings(prematureSettings, throttleSettings, monitorSettings, defaultTimeout, simplicatorUri)
    } yield {
      // Reached only when all eight reads succeed, so a partial snapshot never replaces the cached
      // settings.
      SettingsCache.setCache(configSettings)
    }
  }
}
