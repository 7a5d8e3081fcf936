/*
 * Stand-in glue (part of AwsStandIn; replaces nothing by itself): the software that runs on some of
 * the stand-in's instances and answers over the network at their private addresses, e.g. the
 * connectivity probe. A service names the instances it runs on and the ports it listens on; while
 * such an instance runs, a listener is bound at each of its private addresses on each port that the
 * address's interface lets in from the program's host (its security groups), so a call the program
 * makes there goes through only where AWS would let it through, and is refused elsewhere. The
 * listeners follow the stand-in's state: `sync` after every change binds and unbinds them. An
 * address of the stand-in's VPCs can be bound only where this machine takes it as its own (bin/start
 * routes 172.31.0.0/16 to the loopback device; 127.0.0.0/8 is local anyway); an address that cannot
 * be bound is logged and left.
 */
package stubs.aws

import javax.net.ssl.SSLContext

import com.soltevo.oncloud.logging.SimplicatorLoggable
import com.soltevo.oncloud.simplicator.client.aws.Messages.InstanceState
import stubs.http.{HttpHost, Reply, Request}

import scala.collection.mutable
import scala.util.{Failure, Success, Try}

trait InstanceService {

  def name: String

  def runsOn(instance: Instance): Boolean

  def ports: Seq[Int]

  /** Answers a request that reached the service on the instance at the port (under the world's lock). */
  def handle(instance: Instance, port: Int, request: Request): Reply

  /** The TLS context of a service that answers over HTTPS on the instance; None: plain HTTP. */
  def tls(instance: Instance): Option[SSLContext] = None
}

class InstanceServices(world: AwsWorld, host: Instance, services: Seq[InstanceService]) extends SimplicatorLoggable {

  /** By instance, address and port; None where the address could not be bound. */
  private val listeners = mutable.Map[(String, String, Int), Option[HttpHost]]()

  /** Whether a service of the stand-in runs on the instance and listens on the port. */
  def listens(instance: Instance, port: Int): Boolean = services.exists(s => s.runsOn(instance) && s.ports.contains(port))

  /** The listeners the stand-in's state calls for now: (instance, address, port) and what answers there. */
  private def wanted: Map[(String, String, Int), (Instance, InstanceService)] = world.synchronized {
    val hostGroups = host.groups
    val hostAddresses = host.interfaces().flatMap(_.ips)
    (for {
      (state, instance) <- world.instances if instance.state == InstanceState.running
      service <- services if service.runsOn(instance)
      interface <- instance.interfaces()
      port <- service.ports if state.admits(interface.groups, ingress = true, port, hostAddresses, hostGroups)
      address <- interface.ips
    } yield (instance.id, address, port) -> (instance, service)).toMap
  }

  def sync(): Unit = synchronized {
    val now = wanted
    (listeners.keySet -- now.keySet).foreach(key => listeners.remove(key).flatten.foreach(_.stop()))
    (now.keySet -- listeners.keySet).foreach { case key@(_, address, port) =>
      val (instance, service) = now(key)
      listeners(key) = Try(new HttpHost(s"${service.name}-$address", port, address, service.tls(instance))(request =>
        world.synchronized(service.handle(instance, port, request)))) match {
        case Success(listener) => Some(listener)
        case Failure(e) =>
          logger.warn(s"The ${service.name} on ${instance.id} cannot listen at $address:$port: ${e.getMessage}")
          None
      }
    }
  }

  def stop(): Unit = synchronized {
    listeners.values.flatten.foreach(_.stop())
    listeners.clear()
  }
}
