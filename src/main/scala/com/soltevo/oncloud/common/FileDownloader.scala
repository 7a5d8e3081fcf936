/*
 * Downloads a URL on the given execution context with Apache HttpClient and returns the saved body
 * as a temp file inside a Future. The response status is checked first, and any failure is thrown
 * inside the Future so that the Future fails. When a Content-Disposition attachment filename is
 * present, it is used only to pick the temp file's extension.
 */
package com.soltevo.oncloud.common

import java.io.{FileOutputStream, File}

import com.soltevo.oncloud.simplicator._
import com.soltevo.oncloud.simplicator.client.common.{SimplicatorConnectionException, SimplicatorException}
import com.soltevo.oncloud.simplicator.common.utils.FileUtils
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils
import spray.http.StatusCodes

import scala.concurrent.{ExecutionContext, Future}

object FileDownloader {

    def downloadFileApache(url: String, headers: Map[String, String] = Map.empty)
                          (implicit ec: ExecutionContext): Future[File] = {
        Future[File] {
            val httpGet = new HttpGet(url)
            // Each map entry becomes one request header, and an empty map sends none.
            headers.foreach(t => httpGet.addHeader(t._1, t._2))
            val httpclient = HttpClients.custom().build()
            try {
                val response = httpclient.execute(httpGet)
                try {
                    // This check runs before the general non-200 test so that this status raises the
                    // connection-specific exception, carrying the response body.
                    if (response.getStatusLine.getStatusCode == StatusCodes.NetworkConnectTimeout.intValue) {
                        val message = EntityUtils.toString(response.getEntity, "UTF-8")
                        throw new SimplicatorConnectionException(message)
                    }
                    if (response.getStatusLine.getStatusCode != 200) {
                        throw new SimplicatorException(s"Request failed: ${response.getStatusLine}, ${EntityUtils.toString(response.getEntity)}")
                    } else {
                        val filename = {
                            val headerOpt = response.getAllHeaders.find(_.getName == "Content-Disposition")
                            if (headerOpt.isDefined) {
                                val helemOpt = headerOpt.get.getElements.find(_.getName == "attachment")
                                if (helemOpt.isDefined) {
                                    // The Option wrapping turns a missing filename parameter or a null
                                    // value into None instead of a null.
                                    Option(helemOpt.get.getParameterByName("filename")).flatMap(p => Option(p.getValue))
                                } else {
                                    None
                                }
                            } else {
                                None
                            }
                        }
                        val entity = response.getEntity
                        if (entity != null) {
                            using(entity.getContent) {
                                inStream =>
                                    val outputFile = FileUtils.createTempFile(prefix = "simplicator",
                                                                              suffix = "multipart",
                                                                              ext = getExtension(filename.getOrElse("filename")).getOrElse("tmp"))
                                    using(new FileOutputStream(outputFile)) {
                                        outputStream =>
                                            val buffer = new Array[Byte](1024 * 1024)
                                            // Each read fills up to 1 MiB of the buffer and only that many
                                            // bytes are written; for example, reads of 1048576 then 300
                                            // bytes write exactly those counts, then -1 ends the loop.
                                            Stream.continually(inStream.read(buffer))
                                                  .takeWhile(_ != -1)
                                                  .foreach(outputStream.write(buffer, 0, _))
                                            // This is the value of both using blocks and so of the Future.
                                            outputFile
                                    }
                            }
                        } else {
                            throw new SimplicatorException(s"Empty response from ${url}")
                        }
                    }
                } finally {
                    response.close()
                }
            } finally {
                httpclient.close()
            }
        }
    }
}
