/*
 * Stand-in glue (replaces nothing by itself): writes into the run's settings overrides
 * (<occm root>/app.conf, the file ConfigActor layers over the defaults) the settings that tie the
 * program to the hosts of the run and that the program keeps encrypted with its installation's key
 * (EncryptedStringType, <occm root>/db.key): the IPA service address and the program's service
 * account there (the first service account of the IPA host's accounts file), and the Cognito
 * identity pool, account and role in the AWS stand-in's account through which the side services
 * get their AWS keys. Run from the program's working directory (its occm root), before the program.
 * Arguments: <IPA accounts file> <IPA service URL> <AWS account id>
 */
package stubs

import java.io.{File, PrintWriter}
import java.util.UUID

import com.soltevo.oncloud.common.configuration.ConfigPaths
import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.typesafe.config.{ConfigFactory, ConfigRenderOptions, ConfigValueFactory}
import stubs.ipa.IpaAccounts

object RunSettings {

  def main(args: Array[String]): Unit = {
    val Array(accountsFile, ipaUrl, awsAccountId) = args
    val service = IpaAccounts.load(new File(accountsFile)).service.headOption
      .getOrElse(throw new IllegalArgumentException(s"$accountsFile names no service account"))
    val settings = Seq(
      ConfigPaths.IPA_SERVICE_URL -> ipaUrl,
      ConfigPaths.IPA_SERVICE_USER -> service.user,
      ConfigPaths.IPA_SERVICE_PASSWORD -> service.password,
      ConfigPaths.COGNITO_ACCOUNT_ID -> awsAccountId,
      ConfigPaths.COGNITO_POOL_ID -> s"us-east-1:${UUID.nameUUIDFromBytes(s"occm-$awsAccountId".getBytes("UTF-8"))}",
      ConfigPaths.COGNITO_ROLE_ARN -> s"arn:aws:iam::$awsAccountId:role/occm-cognito")

    val file = new File(OCCMProperties.occmRoot, "app.conf")
    val current = if (file.exists) ConfigFactory.parseFile(file) else ConfigFactory.empty
    // a setting that already decrypts to the value stays as it is
    val updated = settings.foldLeft(current) { case (config, (key, value)) =>
      val path = s"occm.$key"
      if (config.hasPath(path) && scala.util.Try(EncryptedStringType.decrypt(config.getString(path))).toOption.contains(value)) config
      else config.withValue(path, ConfigValueFactory.fromAnyRef(EncryptedStringType.encrypt(value)))
    }
    val writer = new PrintWriter(file, "UTF-8")
    try writer.write(updated.root.render(ConfigRenderOptions.concise().setFormatted(true))) finally writer.close()
    println(s"settings of the run's hosts written to $file (${settings.map(_._1).mkString(", ")})")
  }
}
