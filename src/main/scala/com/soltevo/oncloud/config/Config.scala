/*
 * One setting as the legacy configuration table held it: a key (the table's own name, such as
 * system_id or asup_site) and its text value. The settings now live in app.conf; config.dao.ConfigDao
 * reads and writes them there under these names.
 */
package com.soltevo.oncloud.config

case class Config(configKey: String, configValue: String)
