/*
 * Talks over HTTP to an "active-directory" service found through the service registry. It can
 * list, add, update, delete and verify directory entries, and it can test host connectivity and
 * user credentials. Every public method first looks up where the service is, then sends one
 * request through SprayClientUtils, so the lookup runs again on each call. The write methods log
 * how the call ended but return their future unchanged. The connection and authentication checks
 * turn the response status into exceptions and return an empty string only on success.
 */
package com.soltevo.oncloud.activeDirectory

import akka.actor.ActorSystem
import akka.http.scaladsl.model.StatusCodes
import com.soltevo.oncloud.common.BaseClient
import com.soltevo.oncloud.common.activeDirectory.{ActiveDirectoryEntry, ActiveDirectoryEntryUpdate, AuthenticateRequest, ConnectivityRequest}
import com.soltevo.oncloud.common.exception.{FailedToConnectToRemoteHostException, OnCloudAuthenticationException, ResourceNotFoundException}
import com.soltevo.oncloud.common.serviceregistry.RegistryDao
import com.soltevo.oncloud.common.utils.{OccmRoutes, SprayClientUtils}
import com.soltevo.oncloud.rest.activeDirectory.ActiveDirectoryCheckConnectionRequest
import argonaut.ArgonautShapeless._
import com.soltevo.oncloud.common.RequestContext

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

class ActiveDirectoryServiceClient extends BaseClient {
  
  /**
   * This is a def, not a val, so the registry lookup runs again for each call instead of being
   * cached.
   */
  private def activeDirectoryServiceFuture(implicit as: ActorSystem, ec: ExecutionContext) = RegistryDao.discoverService("active-directory")

  def entries(): Future[List[ActiveDirectoryEntry]] = {
    for {
      service <- activeDirectoryServiceFuture
      data <- SprayClientUtils.get(classOf[List[ActiveDirectoryEntry]], service, "active-directory")
    } yield data
  }

  /**
   * Yields whatever Int the service sends back in the response body.
   */
  def addNewEntry(entry:ActiveDirectoryEntry): Future[Int] = {
    val r = for {
      service <- activeDirectoryServiceFuture
      i <- SprayClientUtils.postOrPut(classOf[Int], service, "active-directory", Option(entry), doPut = false, Nil)
    } yield i
    // The logging callback runs beside the future and does not change it, so callers still see the
    // same success or failure.
    r.onComplete {
      case Success(i) => logger.info(s"added AD $entry")
      case Failure(e) => logger.info(s"failed to add AD entry $entry - $e")
    }
    r
  }

  def deleteEntry(publicId: String): Future[Int] = {
    val r = for {
      service <- activeDirectoryServiceFuture
      i <- SprayClientUtils.delete(classOf[Int], service, s"active-directory/$publicId", Nil)
    } yield i
    r.onComplete {
      case Success(i) => logger.info(s"deleted AD entry $publicId")
      case Failure(e) => logger.info(s"failed to delete AD entry $publicId - $e")
    }
    r
  }

  def updateEntry(publicId: String,entry: ActiveDirectoryEntryUpdate): Future[Int] = {
    val r = for {
      service <- activeDirectoryServiceFuture
      // Passing doPut = true chooses the update verb, while addNewEntry passes false.
      i <- SprayClientUtils.postOrPut(classOf[Int], service, s"active-directory/$publicId", Option(entry), doPut = true, Nil)
    } yield i
    r.onComplete {
      case Success(i) => logger.info(s"updated AD entry $publicId with $entry")
      case Failure(e) => logger.info(s"failed to update AD entry $publicId with $entry - $e")
    }
    r
  }

  /**
   * Fetches the whole entry list and scans it on every call. If any entry's publicId matches, the
   * id is returned. Otherwise the future fails with ResourceNotFoundException, so an empty list
   * fails for every id.
   */
  def verifyEntry(publicId: String): Future[String] = {
    entries() map( _.exists(_.publicId == publicId))  map {
        case true => publicId
        case false => throw new ResourceNotFoundException(s"active directory entry with public id ${publicId} doesnt exists")
      }
  }

  def checkConnection(request:ActiveDirectoryCheckConnectionRequest): Future[String] = {
    // The ad.test system property defaults to "false". toBoolean accepts only "true" or "false" in
    // any letter case. Any other value throws IllegalArgumentException before any request is sent.
    val adTest = System.getProperty("ad.test", "false").toBoolean
    val requestHeaderParams = OccmRoutes.asHeaders(RequestContext.toOccmContext(requestContext), adTest)

    val req = for {
      service <- activeDirectoryServiceFuture
      r <- SprayClientUtils.post(service,"active-directory/check",Option(ConnectivityRequest(request.host, request.port, request.userName, request.password)),requestHeaderParams)
    } yield r
    req.map {
            // Case order matters. 401 and 408 are matched first so they get their own log
            // messages, and every other failing status falls to the isFailure guard; a 500, for
            // example, reaches the third case. All three throw
            // FailedToConnectToRemoteHostException carrying the response body, and a non-failing
            // status such as 200 yields "".
            r => r.status.intValue match {
              case StatusCodes.Unauthorized.intValue =>
                logger.error(s"Failed to check connection with AD ${request.host} - not authorized")
                throw new FailedToConnectToRemoteHostException(r.entity.data.asString)
              case StatusCodes.RequestTimeout.intValue =>
                logger.error(s"Failed to check connection with AD ${request.host} - no connection")
                throw new FailedToConnectToRemoteHostException(r.entity.data.asString)
              case x if r.status.isFailure =>
                logger.error(s"Failed to check connection with AD ${request.host} - ${r.entity.data.asString}")
                throw new FailedToConnectToRemoteHostException(r.entity.data.asString)
              case _ => logger.info(s"check connection with AD ${request.host} - succeeded")
                ""
            }
    }
  }

  def authenticate(user:String,password:String): Future[String] = {

    val adTest = System.getProperty("ad.test", "false").toBoolean
    val requestHeaderParams = OccmRoutes.asHeaders(RequestContext.toOccmContext(requestContext), adTest)

    val req = for {
      service <- activeDirectoryServiceFuture
      r <- SprayClientUtils.post(service,"active-directory/authenticate",Option(AuthenticateRequest(user,password)),requestHeaderParams)
    } yield r
    req.map {
      // Here 401 maps to OnCloudAuthenticationException, which keeps bad credentials apart from
      // reachability errors. 400 and any other failing status throw
      // FailedToConnectToRemoteHostException. Because the throws happen inside map, they fail the
      // returned future instead of escaping from this call.
      r => r.status.intValue match {
        case StatusCodes.Unauthorized.intValue =>
          logger.error(s"Failed to authenticate with AD user $user - not authorized")
          throw new OnCloudAuthenticationException(r.entity.data.asString)
        case StatusCodes.BadRequest.intValue =>
          logger.error(s"Failed to authenticate with AD user $user - no connection")
          throw new FailedToConnectToRemoteHostException(r.entity.data.asString)
        case x if r.status.isFailure =>
          logger.error(s"Failed to authenticate with AD user $user - ${r.entity.data.asString}")
          throw new FailedToConnectToRemoteHostException(r.entity.data.asString)
        case _ =>
          ""
      }
    }
  }
}
