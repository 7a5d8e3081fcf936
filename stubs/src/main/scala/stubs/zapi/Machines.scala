/*
 * Stand-in glue (replaces nothing by itself): what the storage-cluster stand-in needs to know about
 * the virtual machines its nodes run on. A cloud stand-in that launches the machines can answer it;
 * without one, every address is a running machine with no block devices attached.
 */
package stubs.zapi

import com.soltevo.oncloud.common.storage.Capacity

object Machines {

  /**
   * A block device attached to the machine, by the name it was attached under (e.g. /dev/xvdg).
   */
  case class BlockDevice(device: String, size: Capacity)

  /**
   * id names the machine (one node boots on it, whichever of its addresses is called first).
   * startedAt is when the machine last started (epoch millis): a node that booted before that time
   * has been restarted (booting its default image). release is the storage OS release of the
   * machine's image, when the machine knows it; serialNumber the serial number its platform license
   * gives the node (a system that brings its own license), when it has one.
   */
  case class Machine(id: String, running: Boolean, startedAt: Long, devices: Seq[BlockDevice], release: Option[String] = None,
                     serialNumber: Option[String] = None)

  /**
   * No machine is modelled: any address answers, nothing is attached, and nothing starts a machine
   * again, so a halted node stays down.
   */
  object Unmodelled extends Machines {
    private val startedAt = System.currentTimeMillis()

    override def machine(address: String): Option[Machine] = Some(Machine(address, running = true, startedAt, Nil))

    override def halt(address: String): Unit = ()
  }

  /**
   * Several machine stand-ins asked in turn: an address is the machine of the first that has it.
   */
  case class InTurn(sources: Machines*) extends Machines {
    override def machine(address: String): Option[Machine] = sources.iterator.map(_.machine(address)).collectFirst { case Some(m) => m }

    override def halt(address: String): Unit = sources.find(_.machine(address).isDefined).foreach(_.halt(address))

    override def route(routeTableId: String, targets: Map[String, Option[String]]): Boolean = sources.exists(_.route(routeTableId, targets))
  }
}

trait Machines {

  /**
   * The machine that has this private address, or None when no machine has it.
   */
  def machine(address: String): Option[Machines.Machine]

  /**
   * The node on the machine with this address halted, so the machine powers off.
   */
  def halt(address: String): Unit

  /**
   * Where the machines' cloud has the route table: its routes to these destinations (address/32) go
   * to the machine with the target address (a destination without a target loses its route), and
   * true; false where it has no such table (a cloud without route tables has none).
   */
  def route(routeTableId: String, targets: Map[String, Option[String]]): Boolean = false
}
