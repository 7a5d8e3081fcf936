/*
 * Checks a cluster's address and credentials by asking the cluster for its name and UUID; a
 * cluster that cannot be reached or refuses the credentials fails the request as a bad request.
 */
package com.soltevo.oncloud.facade

import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.simplicator.client.zapi.Messages.{ClusterInfo, ZapiCredentials}
import com.soltevo.oncloud.zapi.ZapiClient

import scala.concurrent.Future
import scala.util.control.NonFatal

class ZapiFacade extends ZapiClient {

  def verifyClusterData(credentials: ZapiCredentials): Future[ClusterInfo] =
    zapiClient.describeClusterInfo(credentials).recover {
      case NonFatal(e) => throw new BadRequestException(s"Failed to reach the cluster at ${credentials.ip} with the given credentials: ${e.getMessage}")
    }
}
