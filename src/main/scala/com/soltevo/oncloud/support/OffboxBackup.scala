/*
 * Off-box backup of the ONTAP configuration of a working environment: the cluster is told to send
 * its configuration backup files to this server (system configuration backup settings, destination
 * URL), and the files it sends with HTTP PUT to /occm/api/occm/system/offbox/{hash}/{id}/{file} are
 * kept in offboxconfig/<name>-<id>, which the web server serves at /occm/offboxconfig. The hash of
 * the working environment's public id in the URL is what lets a cluster, which sends no
 * credentials, write there.
 */
package com.soltevo.oncloud.support

import java.io.File

import com.soltevo.oncloud.common.dao.Persistence.DaoFactory
import com.soltevo.oncloud.common.exception.OnCloudAuthorizationException
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.security.OnCloudSecurityManager._
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{SystemCliRequest, ZapiCredentials}
import com.soltevo.oncloud.simplicator.common.utils.FileUtils
import com.soltevo.oncloud.workingenvironment.model.VsaWorkingEnvironment
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future

class OffboxBackup extends ZapiClient with DaoFactory {

  def occmOffboxConfigVsaDirectory(weName: String, wePublicId: String): File =
    new File(OCCMProperties.offboxDirectory, s"$weName-$wePublicId")

  /**
   * Where the cluster of the working environment sends its backups when this server, at occmIp and
   * its HTTP port, is its off-box target.
   */
  def offboxDestination(occmIp: String, wePublicId: String): String =
    s"http://$occmIp:${OCCMProperties.httpPort}/occm/api/occm/system/offbox/${removeSlashFromHash(toSha256AsBase64(wePublicId))}/$wePublicId"

  /**
   * Points the cluster's configuration backups at this server; an empty IP clears the destination.
   */
  def configureOffboxBackup(we: VsaWorkingEnvironment, occmIpF: Future[String]): Future[String] =
    occmIpF flatMap { occmIp =>
      val destination = if (occmIp.isEmpty) "" else offboxDestination(occmIp, we.publicId)
      logger.info(s"Setting the configuration backup destination of working environment ${we.publicId} to '$destination'")
      zapiClient.systemCli(we.zapiCredentials, SystemCliRequest(s"""system configuration backup settings modify -destination "$destination"""", collectOutput = false))
        .map(_ => Success())
    }

  /**
   * Whether the cluster sends its configuration backups to this server.
   */
  def offboxTarget_?(credentials: ZapiCredentials, wePublicId: String, occmIpF: Future[String]): Future[Boolean] =
    for {
      occmIp <- occmIpF
      settings <- zapiClient.systemCli(credentials, SystemCliRequest("system configuration backup settings show -fields destination", collectOutput = true))
    } yield settings.contains(offboxDestination(occmIp, wePublicId))

  /**
   * When the newest backup file of the working environment arrived, in epoch milliseconds.
   */
  def lastModifiedOffboxConfigurationFile(weName: String, wePublicId: String): Option[Long] =
    Option(occmOffboxConfigVsaDirectory(weName, wePublicId).listFiles).toSeq.flatten.filter(_.isFile).map(_.lastModified).reduceOption(_ max _)

  /**
   * Keeps a backup file a cluster sent; refused unless weHash is the hash of an existing working
   * environment's public id.
   */
  def backupOntapConfiguration(input: Array[Byte], fileName: String, weHash: String, wePublicId: String): Future[String] = {
    val weO = if (toSha256AsBase64(wePublicId) == addSlashToHash(weHash)) makeVsaWorkingEnvironmentDao().getByPublicId(wePublicId) else None
    weO.fold(Future.failed[String](new OnCloudAuthorizationException("Block ONTAP configuration backup file"))) { we =>
      Future {
        val directory = occmOffboxConfigVsaDirectory(we.name, we.publicId)
        directory.mkdirs()
        val base = directory.getCanonicalFile.toPath
        val target = new File(directory, fileName).getCanonicalFile.toPath
        if (!target.startsWith(base) || target == base) throw new IllegalArgumentException(s"Invalid configuration backup file name: $fileName")
        FileUtils.overrideAndCreateNewFile(target.toString, input)
        logger.info(s"Saved configuration backup file $fileName of working environment ${we.publicId}")
        Success()
      }
    }
  }
}
