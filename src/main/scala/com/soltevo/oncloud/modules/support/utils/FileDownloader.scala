/*
 * Turns a future file into an async octet-stream download: the file is sent as an attachment named
 * after itself, with a cookie set, and deleted once the response completes.
 */
package com.soltevo.oncloud.modules.support.utils

import java.io.{File, FileInputStream}
import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.core.{MediaType, NewCookie, Response}

import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.rest.AsyncUtils

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Failure

object FileDownloader {

  def download(fileFuture: Future[File], cookie: String, ar: AsyncResponse, requestContext: RequestContext)
    (implicit ec: ExecutionContext): Future[Response] = {
    val downloadFuture = fileFuture.map { asupFile =>
      val stream = new FileInputStream(asupFile)
      // The body is the open stream; the cookie uses the given string as both name and value, path
      // "/", and a max age of 600 seconds.
      Response.ok(stream).`type`(MediaType.APPLICATION_OCTET_STREAM_TYPE)
        .header("Content-Disposition", s"attachment;filename=${asupFile.getName}")
        .cookie(new NewCookie(cookie,cookie,"/",null,1,null,600,null,false,false))
        .build()
    }

    // the downloaded file is removed once the response has completed
    AsyncUtils.asyncHandleAndThen(downloadFuture, ar)
      .andThen {
        // This runs on success or failure of the response, but it deletes only if the file future
        // itself succeeded.
        case _ => fileFuture.foreach(_.delete())
      }.andThen {
      case Failure(t) => t.printStackTrace()
    }
  }
}
