/*
 * Stand-in for the connectivity probe: the software on the instances that the connectivity stacks
 * launch (tagged Role = ConnectivityProbe), answering the probe's HTTP API at the probe's addresses
 * on every port the program tests (InstanceServices binds it there). What it reports is worked out
 * from the AWS stand-in's state, as the probe would find it from where it runs:
 *   GET /api/connectivity/reach                     the call reached the probe
 *   GET /api/connectivity/reach?dest&port           the probe reaches dest:port (another probe)
 *   GET /api/connectivity/occm/reach?dest&port      the probe reaches the program at dest:port
 *   GET /api/connectivity/mediator/reachaws?newRegion[&proxy&port&user&pswd]
 *                                                   the probe reaches AWS in the region (through the proxy)
 * dest:port is reached when the probe's security groups let it out and either dest is an address
 * of a running stand-in instance in the probe's VPC whose interface lets the probe in on the port
 * and where a service of the stand-in listens, or dest lies outside the VPC, the probe's subnet
 * routes out of it and something accepts connections at dest:port. AWS is reached over HTTPS out of
 * the VPC. A reach answers 200; what cannot be reached answers 504 with the reason.
 */
package stubs.aws

import java.net.{InetSocketAddress, Socket}

import com.soltevo.oncloud.simplicator.client.aws.Messages.InstanceState
import com.soltevo.oncloud.workingenvironment.execution.vsa.ConnectivityProbesOperations._
import stubs.http.{Reply, Request}

import scala.util.Try

class ConnectivityProbe(world: AwsWorld, listens: (Instance, Int) => Boolean) extends InstanceService {

  val name = "connectivity probe"

  def runsOn(instance: Instance): Boolean = instance.tags.get("Role").contains("ConnectivityProbe")

  /** Every port the program tests a probe on. */
  val ports: Seq[Int] = (Seq(MANDATORY_OCCM_TO_NODE, MANDATORY_OCCM_TO_MEDIATOR, MANDATORY_NODE_TO_MEDIATOR) ++
    OPTIONAL_OCCM_TO_NODE ++ MANDATORY_NODE_TO_NODE).distinct

  def handle(probe: Instance, port: Int, request: Request): Reply = {
    def int(key: String) = request.query.get(key).flatMap(v => Try(v.toInt).toOption)
    def outcome(reached: Either[String, String]) = reached.fold(Reply.text(504, _), Reply.text(200, _))
    (request.method, request.path.stripSuffix("/"), request.query.get("dest"), int("port")) match {
      case ("GET", "/api/connectivity/reach", None, None) => Reply.text(200, s"${probe.id} reached at port $port")
      case ("GET", "/api/connectivity/reach" | "/api/connectivity/occm/reach", Some(dest), Some(destPort)) =>
        outcome(reach(probe, dest, destPort))
      case ("GET", "/api/connectivity/mediator/reachaws", _, _) =>
        request.query.get("newRegion").filter(world.knownRegions.contains) match {
          case None => Reply.text(400, s"Unknown region ${request.query.getOrElse("newRegion", "")}")
          case Some(region) => outcome(request.query.get("proxy") match {
            case Some(proxy) => reach(probe, proxy, int("port").filter(_ > 0).getOrElse(80)).right.map(_ => s"AWS $region reached through $proxy")
            case None => out(probe, 443).right.map(_ => s"AWS $region reached")
          })
        }
      case ("GET", _, _, _) if request.path.startsWith("/api/connectivity/") => Reply.text(400, s"Bad request: ${request.path}")
      case _ => Reply.text(404, s"No such resource: ${request.method} ${request.path}")
    }
  }

  private def regionOf(instance: Instance): RegionState = world.instances.find(_._2 eq instance).map(_._1)
    .getOrElse(throw new IllegalStateException(s"${instance.id} is not running"))

  private def addresses(instance: Instance) = instance.interfaces().flatMap(_.ips)

  /** Out of the probe's VPC: its groups let the port out to anywhere and its subnet routes out. */
  private def out(probe: Instance, port: Int): Either[String, String] = {
    val state = regionOf(probe)
    if (!state.admits(probe.groups, ingress = false, port, Seq("0.0.0.0"), Nil)) Left(s"The security groups of ${probe.id} do not let port $port out")
    else if (!state.routesOut(probe.subnet)) Left(s"Subnet ${probe.subnet.id} has no route out of ${probe.subnet.vpcId}")
    else Right(s"Port $port is let out of ${probe.subnet.vpcId}")
  }

  def reach(probe: Instance, dest: String, port: Int): Either[String, String] = {
    val state = regionOf(probe)
    val inVpc = state.vpcs.get(probe.subnet.vpcId).exists(v => Try(Ipv4Block(v.cidr).contains(dest)).getOrElse(false))
    world.instanceAt(dest).filter(_._2.subnet.vpcId == probe.subnet.vpcId) match {
      case Some((targetState, target, interface)) =>
        if (!state.admits(probe.groups, ingress = false, port, Seq(dest), interface.groups)) Left(s"The security groups of ${probe.id} do not let $dest:$port out")
        else if (target.state != InstanceState.running) Left(s"${target.id} at $dest is ${target.state}")
        else if (!targetState.admits(interface.groups, ingress = true, port, addresses(probe), probe.groups)) Left(s"The security groups of ${target.id} do not let ${probe.id} in on port $port")
        else if (!listens(target, port)) Left(s"Nothing listens at $dest:$port")
        else Right(s"$dest:$port reached from ${probe.id}")
      case None if inVpc => Left(s"No instance has address $dest")
      case None => out(probe, port).right.flatMap { _ =>
        if (accepts(dest, port)) Right(s"$dest:$port reached from ${probe.id}") else Left(s"Nothing accepts connections at $dest:$port")
      }
    }
  }

  private def accepts(address: String, port: Int): Boolean = Try {
    val socket = new Socket()
    try socket.connect(new InetSocketAddress(address, port), 2000) finally socket.close()
  }.isSuccess
}
