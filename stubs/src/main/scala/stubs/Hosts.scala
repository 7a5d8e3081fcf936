/*
 * Stand-in launcher (replaces nothing by itself): starts the outside hosts of a run that have no
 * served package, on 127.0.0.1, for bin/start: the support-registration service (stubs.ipa), the
 * cloud-sync service (stubs.cloudsync), the ASUP upload address (stubs.asup), the LDAP /
 * Active Directory server (stubs.ldap, UnboundID's in-memory server) and the key managers
 * (stubs.keymanager, on port 5696 of their addresses). Settings (system properties):
 *   stubs.ipa.port (25031), stubs.ipa.accounts-file (required, format in IpaAccounts), stubs.ipa.contract-days (365)
 *   stubs.cloudsync.port (25033), stubs.cloudsync.settings-file (optional, format in CloudSyncSettings)
 *   stubs.asup.port (25034), stubs.asup.path (/asup), stubs.asup.dir (required: where uploads are stored)
 *   stubs.ldap.port (25389), stubs.ldap.ldif (required: the directory's entries)
 *   stubs.keymanager.addresses (the key managers' addresses, comma-separated; none by default)
 * It runs until the process is ended.
 */
package stubs

import java.io.File

import stubs.asup.AsupReceiver
import stubs.cloudsync.{CloudSyncSettings, CloudSyncStandIn}
import stubs.ipa.{IpaAccounts, IpaStandIn}
import stubs.keymanager.KeyManagerStandIn
import stubs.ldap.Directory

object Hosts {

  private def setting(key: String, default: String): String = sys.props.getOrElse(key, default)

  private def file(key: String): File = {
    val f = new File(sys.props.getOrElse(key, throw new IllegalArgumentException(s"System property $key is required")))
    require(f.exists, s"$key names $f, which does not exist")
    f
  }

  def main(args: Array[String]): Unit = {
    val ipa = new IpaStandIn(IpaAccounts.load(file("stubs.ipa.accounts-file")), setting("stubs.ipa.contract-days", "365").toInt,
      setting("stubs.ipa.port", "25031").toInt)
    val cloudSync = new CloudSyncStandIn(sys.props.get("stubs.cloudsync.settings-file").map(f => CloudSyncSettings.load(new File(f)))
      .getOrElse(CloudSyncSettings()), setting("stubs.cloudsync.port", "25033").toInt)
    val asupDir = new File(sys.props.getOrElse("stubs.asup.dir", throw new IllegalArgumentException("System property stubs.asup.dir is required")))
    val asup = new AsupReceiver(asupDir, setting("stubs.asup.path", "/asup"), setting("stubs.asup.port", "25034").toInt)
    val ldap = new Directory(file("stubs.ldap.ldif"), setting("stubs.ldap.port", "25389").toInt)
    val keyManagers = new KeyManagerStandIn(setting("stubs.keymanager.addresses", "").split(',').map(_.trim).filter(_.nonEmpty))
    println(s"IPA ${ipa.url}, cloud sync ${cloudSync.url}, ASUP upload ${asup.url} (into $asupDir), " +
      s"LDAP ldap://127.0.0.1:${ldap.listenPort} (${ldap.baseDns.mkString("; ")}), key managers ${keyManagers.addresses.mkString(", ")}")
    sys.addShutdownHook {
      ipa.stop(); cloudSync.stop(); asup.stop(); ldap.stop(); keyManagers.stop()
    }
    Hosts.synchronized(while (true) Hosts.wait())
  }
}
