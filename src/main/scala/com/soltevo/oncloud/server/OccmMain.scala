/*
 * Boots the OCCM process: an optional dry run that exits early, then a shutdown hook, an
 * uncaught-exception logger, the JVM truststore and construction of the backend servers.
 * OccmServer's start and service registration are chained and awaited for up to a minute before
 * the web server starts. The main thread then blocks in join until Jetty stops.
 */
package com.soltevo.oncloud.server

import com.soltevo.oncloud.cognito.CognitoActorServer
import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.config.server.ConfigActorServer
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.kinesis.KinesisActorServer
import com.soltevo.oncloud.logging.{Loggable, MDCUtils}
import com.soltevo.oncloud.modules.keystore.KeyStoreModuleOperations
import com.soltevo.oncloud.prerunner.DryrunRunner
import com.soltevo.oncloud.services.ServicesOperations
import com.soltevo.oncloud.simplicator.server.SimplicatorJettyService

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.Try
import scala.util.control.NonFatal

object OccmMain extends App with MDCUtils with Loggable {

  // With -Ddry.run=true, only the dry-run checks run, and the JVM exits with status 0 before any
  // server is built.
  if (System.getProperty("dry.run", "false").toBoolean) {
    DryrunRunner.run()
    println("Dry-run success")
    System.exit(0)
  }

  // Each stop is wrapped in Try so that a failure in one, including a val not yet initialized,
  // does not keep the later ones from running.
  Runtime.getRuntime.addShutdownHook(new Thread {
    override def run(): Unit = {
      logger.info("Shutdown OCCM hook")
      Try { ConfigActorServer.stop() }
      Try { CognitoActorServer.stop() }
      Try { KinesisActorServer.stop() }
      Try { simplicatorServer.shutdown() }
      Try { cloudSyncServer.shutdown() }
      Try { auditServer.shutdown() }
      Try { activeDirectoryService.shutdown() }
      Try { occmServer.shutdown() }
    }
  })

  Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler {
    override def uncaughtException(t: Thread, e: Throwable): Unit = {
      e.getStackTrace.foreach(s => logger.error(s"uncaught stack: ${s.toString}"))
      logger.error(s"uncaught: ${t.getName} : $e")
    }
  })

  setMDC(RequestContext.headless("OccmMain", "Startup"))

  // Set truststore here for all connections
  System.setProperty("javax.net.ssl.trustStore", KeyStoreModuleOperations.trustStoreFileAbsolutePath)
  // Set before any server is built so that the default SSL context, created later, picks up this
  // truststore.
  System.setProperty("javax.net.ssl.trustStorePassword", KeyStoreModuleOperations.trustStoreModule().trustStorePassword)

  val simplicatorServer = new SimplicatorJettyService
  val auditServer = new AuditServer
  val activeDirectoryService = new ActiveDirectoryServer
  val cloudSyncServer = new CloudSyncServer
  val occmServer: OccmServer = new OccmServer
  // Published on the companion object before start so that other code can reach this instance.
  OccmServer.server = occmServer
  val serverStartF = occmServer.start()

  // TODO trim the startup dependencies
  simplicatorServer.boot()

  val webServer: OccmWebServer = try {
    new OccmWebServer()
  } catch {
    case NonFatal(e1) =>
      logger.fatal("Failed to initialize OccmWebServer", e1)
      throw e1
  }

  implicit lazy val ec: ExecutionContext = OccmActorServer.ec

  val startServerAndServices: Future[String] = for {
    _ <- serverStartF
    _ <- ServicesOperations.startAndRegisterServices()
  } yield Success()
  // Await.ready does not rethrow a failed future, so startup continues after a failure; only going
  // past one minute throws a TimeoutException and ends main.
  Await.ready(startServerAndServices, Duration(1, java.util.concurrent.TimeUnit.MINUTES))

  try {
    webServer.start()
    webServer.server.join()
    webServer
  } catch {
    // A NullPointerException raised inside uiResourceHandler is taken to mean a missing UI build;
    // any other exception escapes without this message.
    case e2: NullPointerException
      if e2.getStackTrace.exists {
        _.getMethodName contains "uiResourceHandler"
      } =>
      logger.fatal("Unable to find UI build. Have you built the UI?", e2)
      throw e2
  }
}
