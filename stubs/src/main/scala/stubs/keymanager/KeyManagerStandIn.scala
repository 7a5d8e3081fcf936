/*
 * Stand-in for the external key managers (KMIP servers) that a storage cluster keeps its encryption
 * keys on: at each of the run's key-manager addresses it listens on the KMIP port (5696) and takes
 * connections, so the cluster stand-in (stubs.zapi), which counts a key manager as available when
 * something accepts a connection there, finds these available and any other address not
 * responding. It speaks no KMIP: no call of the program or the cluster stand-in reads an answer.
 * It runs until stopped.
 */
package stubs.keymanager

import java.net.{InetAddress, ServerSocket}

import scala.util.Try

class KeyManagerStandIn(val addresses: Seq[String], port: Int = 5696) {

  private val listeners = addresses.map(address => new ServerSocket(port, 50, InetAddress.getByName(address)))

  listeners.foreach { listener =>
    val thread = new Thread(new Runnable {
      override def run(): Unit = while (!listener.isClosed) Try(listener.accept().close())
    }, s"key-manager-${listener.getInetAddress.getHostAddress}")
    thread.setDaemon(true)
    thread.start()
  }

  def stop(): Unit = listeners.foreach(_.close())
}
