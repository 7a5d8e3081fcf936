/*
 * Settings of the test JVM, fixed by Surefire (its listener) before the first test class: the
 * simplicator's address (occm.simplicator.uri), on a free port, which the simplicator and its
 * clients both read; and the program's own configuration (common.ConfigFactory.load, read once per
 * JVM) with the "oncloud" actor system's remoting port 25010, where the side services reach its
 * ConfigurationActor. The actor systems the tests build keep the free port of the tests'
 * application.conf, and the simplicator's system its own.
 */
package com.soltevo.oncloud.server

import java.net.ServerSocket

import com.soltevo.oncloud.common.ConfigFactory
import com.soltevo.oncloud.common.utils.PortConstants
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class TestRunSettings extends RunListener {

  override def testRunStarted(description: Description): Unit = {
    // the JDK keeps the preferences under java.home unless the folders named by the argLine exist
    Seq("systemRoot" -> ".systemPrefs", "userRoot" -> ".userPrefs").foreach { case (root, folder) =>
      Option(System.getProperty(s"java.util.prefs.$root")).foreach(path => new java.io.File(path, folder).mkdirs())
    }
    val socket = new ServerSocket(0)
    try System.setProperty("occm.simplicator.uri", s"http://127.0.0.1:${socket.getLocalPort}") finally socket.close()
    System.setProperty("akka.remote.netty.tcp.port", PortConstants.serverActorSystemPort.toString)
    com.typesafe.config.ConfigFactory.invalidateCaches()
    ConfigFactory.load
    System.clearProperty("akka.remote.netty.tcp.port")
    com.typesafe.config.ConfigFactory.invalidateCaches()
  }
}
