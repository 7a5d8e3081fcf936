/*
 * Sending AutoSupport as the send call does it (AsupUtility: the bundle, then its upload): the
 * upload address receives one 7z bundle that holds a backup of the database and the server's logs.
 */
package com.soltevo.oncloud.asup

import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

import com.soltevo.oncloud.common.SevenZipPackager
import com.soltevo.oncloud.config.dao.ConfigDaoTest
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import org.apache.commons.io.IOUtils
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import scala.concurrent.duration._
import scala.concurrent.{Await, Promise}

/**
 * Starts a local HTTP server and calls AsupUtility's asupFile and send, so the real bundle travels
 * over HTTP and is checked after it arrives.
 */
class AsupSendTest {

  @Test
  def theUploadedBundleHoldsTheDatabaseBackupAndTheServerLogs(): Unit = {
    val received = Promise[Array[Byte]]()
    // Port 0 lets the system pick a free port on the loopback address; the upload URL reads that
    // port back from getAddress.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/asup", new HttpHandler {
      def handle(exchange: HttpExchange): Unit = {
        // trySuccess keeps the first body only, so a repeated upload cannot fail the promise. The
        // reply is 200 with a length of -1, which means no response body.
        received.trySuccess(IOUtils.toByteArray(exchange.getRequestBody))
        exchange.sendResponseHeaders(200, -1)
        exchange.close()
      }
    })
    server.start()
    try {
      val asup = new AsupUtility
      // The bundle holds a database backup, so it gets a much longer wait than the upload.
      val bundle = Await.result(asup.asupFile(Files.createTempDirectory("asup").toFile, userTriggered = true), 3.minutes)
      Await.result(asup.send(s"http://127.0.0.1:${server.getAddress.getPort}/asup", bundle, triggeredByUser = true), 1.minute)

      // The received bytes are saved under the bundle's own file name in a fresh directory, so the
      // extractor sees the same .7z name that was sent.
      val uploaded = new File(Files.createTempDirectory("uploaded").toFile, bundle.getName)
      Files.write(uploaded.toPath, Await.result(received.future, 1.minute))
      val content = SevenZipPackager.extract(uploaded, Files.createTempDirectory("content").toFile).get
      // The message lists what the bundle holds, so a failure shows the names that were found
      // instead.
      assertTrue(content.list.mkString(","), content.list.exists(name => name.startsWith("occm-backup-") && name.endsWith(".7z")))
      assertTrue(new File(content, s"${AsupPacker.SERVER_LOGS}/mysqld.log").exists)
    } finally server.stop(0)
  }
}

object AsupSendTest {
  @BeforeClass
  def startConfigActor(): Unit = ConfigDaoTest.startConfigActor()
}
