/*
 * Part of the stand-in for a storage cluster's management API (a storage OS is not rebuilt here): the
 * cluster command line that the API's system-cli call runs, with the commands the program sends.
 * Commands are separated by ";" and run in turn at the node the call reached; "set" changes the
 * privilege level for the commands after it (systemshell, the HA interconnect commands and the iSCSI
 * initiators need diag). Each command reads or changes the cluster's state:
 *   version; node show; cluster show
 *   system configuration backup settings modify -destination <url> (a backup is sent there) | show [-fields destination]
 *   vserver rename -vserver <name> -newname <name>
 *   run <node> sysconfig -a | ic config show | ic stats error -v     (the node shell)
 *   systemshell <node> "sudo mptable" | "sudo acpidump -t"
 *   storage iscsi-initiator show; event log show
 * Any other command is refused as the CLI refuses an unknown one.
 */
package stubs.zapi

import java.text.SimpleDateFormat
import java.util.Date

import stubs.zapi.Cluster._

object ClusterCli {

  private val Word = "\"([^\"]*)\"|(\\S+)".r

  private def time(millis: Long) = new SimpleDateFormat("M/d/yyyy HH:mm:ss").format(new Date(millis))

  /**
   * The output of the commands, one block each; machine gives the id of a node's machine, if any;
   * backup sends the cluster's configuration backup to its destination.
   */
  def run(c: Cluster, at: Node, commands: String, machine: Node => Option[String], backup: () => Unit): String = {
    var privilege = "admin"
    commands.split(';').map(_.trim).filter(_.nonEmpty).map { command =>
      val words = Word.findAllMatchIn(command).map(m => Option(m.group(1)).getOrElse(m.group(2))).toList
      def unknown = fail(s"""Error: "$command" is not a recognized command""")
      def option(name: String) = words.dropWhile(_ != s"-$name").drop(1).headOption
        .getOrElse(fail(s"""Error: Missing value for "-$name" in "$command""""))
      def diag(output: => String) = if (privilege == "diagnostic") output else unknown
      words match {
        case "set" :: level :: Nil =>
          privilege = level match {
            case "admin" => "admin"
            case "adv" | "advanced" => "advanced"
            case "diag" | "diagnostic" => "diagnostic"
            case other => fail(s"""Error: "$other" is not a valid privilege level""")
          }
          ""
        case "version" :: Nil => s"Release ${c.nodes.map(_.version).min.version}"
        case ("node" | "cluster") :: "show" :: Nil =>
          ("Node Health Eligibility" +: c.nodes.map(n => s"${n.name} ${c.nodeIsUp(n)} true")).mkString("\n")
        case "system" :: "configuration" :: "backup" :: "settings" :: "modify" :: _ =>
          val destination = option("destination")
          if (destination.nonEmpty && !destination.matches("(?i)(https?|ftp)://[^\\s/]+(/\\S*)?"))
            fail(s"""Error: "$destination" is not a valid destination URL""")
          c.backupDestination = destination
          if (destination.nonEmpty) backup()
          ""
        case "system" :: "configuration" :: "backup" :: "settings" :: "show" :: _ =>
          s"destination\n-----------\n${if (c.backupDestination.isEmpty) "-" else c.backupDestination}"
        case "vserver" :: "rename" :: _ =>
          c.renameSvm(option("vserver"), option("newname"))
          ""
        case "run" :: node :: rest => nodeShell(c, c.node(node, at), rest, privilege == "diagnostic")
        case "systemshell" :: node :: shell :: Nil => diag {
          val n = c.node(node, at)
          shell match {
            case "sudo mptable" => "MP FPS NOT found" // a virtual machine has no MP table
            case "sudo acpidump -t" =>
              Seq("RSDP", "XSDT", "FACP", "DSDT", "APIC").map(t => s"/*\n  $t: OEM ID=${machine(n).getOrElse(n.systemId)}\n */").mkString("\n")
            case other => fail(s"$other: command not found")
          }
        }
        case "storage" :: "iscsi-initiator" :: "show" :: Nil => diag("There are no entries matching your query.")
        case "event" :: "log" :: "show" :: Nil =>
          val events = c.nodes.flatMap { n =>
            Seq(Some(n.bootedAt -> s"${n.name} NOTICE mgmtgwd.node.up: Node ${n.name} booted ${n.version.version}"),
              n.haltedAt.map(_ -> s"${n.name} ALERT mgmtgwd.node.down: Node ${n.name} halted"),
              n.takenOverAt.map(_ -> s"${n.name} ALERT cf.fsm.takeover: Node ${n.name} was taken over by its partner")).flatten
          }
          ("Time Node Severity Event" +: events.sortBy(-_._1).map { case (t, line) => s"${time(t)} $line" }).mkString("\n")
        case _ => unknown
      }
    }.filter(_.nonEmpty).mkString("\n")
  }

  private def nodeShell(c: Cluster, n: Node, command: List[String], diagnostic: Boolean): String = {
    def diag(output: => String) = if (diagnostic) output else fail(s"""Error: "${command.mkString(" ")}" needs the diagnostic privilege""")
    command match {
      case "sysconfig" :: "-a" :: Nil =>
        val disks = c.disks.filter(_.owner.contains(n.name)).map(d => s"\t\t${d.name} : ${d.device} ${d.bytes / GB}GB")
        (Seq(s"\tRelease ${n.version.version}", s"\tSystem ID: ${n.systemId} (${n.name})", s"\tSystem Serial Number: ${n.serialNumber} (${n.name})",
          "\tslot 0: Virtual disks") ++ disks).mkString("\n")
      case "ic" :: "config" :: "show" :: Nil => diag(c.partner(n).fold("HA interconnect is not configured") { p =>
        s"Partner: ${p.name}\nInterconnect link: ${if (c.nodeIsUp(n) && c.nodeIsUp(p)) "up" else "down"}"
      })
      case "ic" :: "stats" :: "error" :: "-v" :: Nil => diag(c.partner(n).fold("HA interconnect is not configured") { p =>
        val downs = Seq(n, p).count(x => x.haltedAt.isDefined || x.takenOverAt.isDefined)
        s"Interconnect error statistics of ${n.name}\n\tLink down events: $downs\n\tTransfer errors: 0"
      })
      case other => fail(s"""Error: "${other.mkString(" ")}" is not a recognized node shell command""")
    }
  }
}
