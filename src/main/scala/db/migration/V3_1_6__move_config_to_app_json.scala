/*
 * Moves settings kept as rows of the oncloud.config table into the application's config file, then
 * drops that table. migrate reads every key/value row through the results iterator and folds each
 * row into the parsed file config with updateConfig. It then renders the result as formatted JSON
 * over the same file, and only after that issues the DROP. updateConfig maps each known legacy key
 * to a path under "occm." and writes it only when it differs from the loaded default. Any
 * non-fatal failure in migrate is logged as a warning and swallowed, so migrate still returns
 * normally.
 */
package db.migration

import java.io.{IOException, PrintWriter}
import java.sql.{Connection, ResultSet}
import com.soltevo.oncloud.common.configuration.{ConfigActor, ConfigPaths}
import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.simplicator._
import com.typesafe.config.{Config, ConfigFactory, ConfigRenderOptions, ConfigValueFactory}
import org.flywaydb.core.api.migration.jdbc.JdbcMigration
import scala.util.control.NonFatal

class V3_1_6__move_config_to_app_json extends JdbcMigration with Loggable {
  /**
   * Loaded once per instance; it is the baseline each migrated value is compared against, so
   * values equal to the default never reach the file.
   */
  val defaultConfig = ConfigFactory.load()
  override def migrate(connection: Connection): Unit = {
    try {
      val appConfigFile = ConfigActor.appConfigFile
      val appConfig = ConfigFactory.parseFile(appConfigFile)
      using(connection.createStatement()) { statement =>
        using(statement.executeQuery("SELECT config_key, config_value from oncloud.config")) { resultSetConfigEntries =>
          val configsIter = results(resultSetConfigEntries)(rs => (rs.getString("config_key"), rs.getString("config_value")))
          // Each fold step returns a new immutable Config, so a later row mapping to the same path
          // replaces an earlier one.
          val updatedConfig = configsIter.foldLeft(appConfig) { (config: Config, kv: (String, String)) =>
            updateConfig(kv._1, kv._2)(config)
          }
          // The file is opened only after it has been parsed and every row folded, because opening
          // a PrintWriter on it truncates it.
          using(new PrintWriter(ConfigActor.appConfigFile)) { printWriter =>
            printWriter.write(updatedConfig.root.render(ConfigRenderOptions.concise().setFormatted(true)))
            if (printWriter.checkError()) throw new IOException(s"Failed to write config file $appConfigFile")
          }
        }
        // Runs only after the write block returns; if reading or writing throws, control jumps to
        // the catch and the table is kept.
        statement.execute("DROP TABLE oncloud.config")
      }
    } catch {
      case NonFatal(e) => logger.warn(s"Failed to move the config table into app.conf. ${e.getMessage}", e)
    }
  }

  // hasNext advances the cursor; next maps the current row
  def results[T](resultSet: ResultSet)(f: ResultSet => T) = {
    new Iterator[T] {
      // Calling hasNext twice without next skips a row, so the iterator is single-pass and usable
      // only while the ResultSet is open.
      def hasNext = resultSet.next()
      def next() = f(resultSet)
    }
  }

  def updateConfig(key: String, value: String)(config: Config): Config = {
    val keyWithOccm = (key: String) => s"occm.$key"
    def overrideIfDifferentThanDefault(configKey: String, objFromUpgrade: Any, config: Config): Config = {
      // Values are compared by string form, e.g. true from toBoolean becomes "true" and is matched
      // against getString of the default. If the default path is missing, getString throws and the
      // catch in updateConfig leaves the config unchanged.
      if (defaultConfig.getString(keyWithOccm(configKey)) == objFromUpgrade.toString) {
        config
      } else {
        config.withValue(keyWithOccm(configKey), ConfigValueFactory.fromAnyRef(objFromUpgrade))
      }
    }
    try {
      key match {
        case "asup_company" => overrideIfDifferentThanDefault(ConfigPaths.COMPANY, value, config)
        case "asup_site" => overrideIfDifferentThanDefault(ConfigPaths.SITE, value, config)
        case "asup_schedule" => overrideIfDifferentThanDefault(ConfigPaths.ASUP_SCHEDULE, value, config)
        case "asup_file_key" => overrideIfDifferentThanDefault(ConfigPaths.FILE_KEY, value, config)
        case "asup_runtime_environment" => overrideIfDifferentThanDefault(ConfigPaths.RUNTIME_ENVIRONMENT, value, config)
        case "system_id" => overrideIfDifferentThanDefault(ConfigPaths.SYSTEM_ID, value, config)
        // toBoolean and toInt throw on input such as "yes" or "abc", which the catch below turns
        // into keeping the config unchanged for this key.
        case "cot_rollback_enabled" => overrideIfDifferentThanDefault(ConfigPaths.COT_ROLLBACK_ENABLED, value.toBoolean, config)
        case "auto_vsa_capacity_management_enabled" => overrideIfDifferentThanDefault(ConfigPaths.AUTO_VSA_CAPACITY_MANAGEMENT_ENABLED, value.toBoolean, config)
        case "certificate_validity_period" => overrideIfDifferentThanDefault(ConfigPaths.CERTIFICATE_VALIDITY_PERIOD_DAYS, value.toInt, config)
        case "asup_enabled" => overrideIfDifferentThanDefault(ConfigPaths.ASUP_ENABLED, value.toBoolean, config)
        case "aws_environment_report_schedule" => overrideIfDifferentThanDefault(ConfigPaths.AWS_ENVIRONMENT_REPORT_SCHEDULE, value, config)
        // The integer gains a unit to form a duration string, e.g. "30" becomes "30 minutes"; a
        // non-integer is rejected by toInt first.
        case "auto_vsa_capacity_management_delete_aggregate_grace_period_in_minutes" => overrideIfDifferentThanDefault(ConfigPaths.AUTO_VSA_CAPACITY_MANAGEMENT_DELETE_AGGREGATE_GRACE_PERIOD, s"${value.toInt} minutes", config)
        case "azure_enable_flag" => overrideIfDifferentThanDefault(ConfigPaths.AZURE_ENABLED, value.toBoolean, config)
        case "beta_version_flag" => overrideIfDifferentThanDefault(ConfigPaths.BETA_VERSION_FLAG, value.toBoolean, config)
        case "use_volume_view_as_default" => overrideIfDifferentThanDefault(ConfigPaths.USE_VOLUME_VIEW_AS_DEFAULT, value.toBoolean, config)
        case "proxy_authentication_data" =>
          if (value == null || value.isEmpty) {
            config
          } else {
            val decrypted = EncryptedStringType.decrypt(value)
            // The value is split at the first colon: "u:p:x" gives "u" and "p:x", "u:" gives an empty
            // password, while a value with no colon gives one part and the entry is skipped.
            val t = decrypted.split(":", 2)
            if (t.length == 2) {
              val user = t(0)
              val pswd = t(1)
              // The two results are merged with withFallback, so paths from the username result
              // win over the same paths from the password result.
              overrideIfDifferentThanDefault(ConfigPaths.PROXY_USERNAME, EncryptedStringType.encrypt(user), config)
                .withFallback(overrideIfDifferentThanDefault(ConfigPaths.PROXY_PASSWORD, EncryptedStringType.encrypt(pswd), config))
            } else {
              config
            }
          }
        case "proxy_domain_data" => overrideIfDifferentThanDefault(ConfigPaths.PROXY_DOMAIN_DATA, value, config)
        case "default_proxy" => overrideIfDifferentThanDefault(ConfigPaths.PROXY_URI, value, config)
        case "auto_upgrade" => overrideIfDifferentThanDefault(ConfigPaths.AUTO_UPGRADE_ENABLED, value.toBoolean, config)
        case "max_aggr_free_space_percentage" => overrideIfDifferentThanDefault(ConfigPaths.MAX_AGGR_FREE_SPACE_PERCENTAGE, value.toInt, config)
        case "max_aggr_over_commitment_capacity_percentage" => overrideIfDifferentThanDefault(ConfigPaths.MAX_OVER_COMMITMENT_CAPACITY_PERCENTAGE, value.toInt, config)
        case "ontap_space_overhead_percentage" => overrideIfDifferentThanDefault(ConfigPaths.ONTAP_SPACE_OVERHEAD_PERCENTAGE, value.toInt, config)
        case "max_vol_grow_size_percentage" => overrideIfDifferentThanDefault(ConfigPaths.MAX_VOL_GROW_SIZE_PERCENTAGE, value.toInt, config)
        case "key_manager_port" => overrideIfDifferentThanDefault(ConfigPaths.KEY_MANAGER_PORT, value.toInt, config)
        case "storage_password" => overrideIfDifferentThanDefault(ConfigPaths.STORAGE_PASSWORD, value, config)
        case "aws_tag" => overrideIfDifferentThanDefault(ConfigPaths.AWS_TAG, value, config)
        case "cost_update_interval" => overrideIfDifferentThanDefault(ConfigPaths.COST_UPDATE_INTERVAL, s"${value.toInt} hours", config)
        case "ipa_service_password" => overrideIfDifferentThanDefault(ConfigPaths.IPA_SERVICE_PASSWORD, value, config)
        case "asup_send_as_https" => config //no need to migrate
        // Keys not listed above are logged and left out of the new config.
        case _ @ configKey =>
          logger.warn(s"Got unexpected config key $configKey with value $value, lost in upgrade")
          config
      }
    } catch {
      // A failure on one key returns the config accumulated so far, so the fold goes on with the
      // remaining rows.
      case NonFatal(e) =>
        logger.error(s"Error converting config key $key to configuration setting", e)
        config
    }
  }
}
