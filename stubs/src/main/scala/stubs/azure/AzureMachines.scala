/*
 * Stand-in glue (replaces nothing by itself): the Azure stand-in's virtual machines as the machines
 * the storage-cluster stand-in's nodes boot on (stubs.zapi.Machines), asked over HTTP at the Azure
 * stand-in's /machines address (AzureStandIn): a machine by any private address of its network
 * interfaces, whether it runs, when it last started, and its data disks as block devices named
 * "LUN 3.<lun>"; a node that halts powers its machine off. Setting (system property):
 * stubs.azure.machines-url (e.g. https://management.azure.com/machines); without it, or while the
 * Azure stand-in does not answer, no address is an Azure machine.
 */
package stubs.azure

import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets.UTF_8

import com.soltevo.oncloud.common.storage.{Capacity, CapacityUnits}
import spray.json._
import stubs.zapi.Machines

import scala.util.Try

class AzureMachines(url: Option[String]) extends Machines {

  private def call(method: String, address: String, suffix: String = ""): Option[String] = url.flatMap { base =>
    Try {
      val connection = new URL(s"${base.stripSuffix("/")}/$address$suffix").openConnection().asInstanceOf[HttpURLConnection]
      connection.setRequestMethod(method)
      connection.setConnectTimeout(2000)
      connection.setReadTimeout(10000)
      try {
        if (connection.getResponseCode == 200) Some(new String(org.apache.commons.io.IOUtils.toByteArray(connection.getInputStream), UTF_8)) else None
      } finally connection.disconnect()
    }.toOption.flatten
  }

  override def machine(address: String): Option[Machines.Machine] = call("GET", address).map { text =>
    val fields = text.parseJson.asJsObject.fields
    Machines.Machine(fields("id").asInstanceOf[JsString].value, fields("running") == JsTrue,
      fields("startedAt").asInstanceOf[JsNumber].value.toLong,
      fields("devices").asInstanceOf[JsArray].elements.map { d =>
        val device = d.asJsObject.fields
        Machines.BlockDevice(device("device").asInstanceOf[JsString].value, Capacity(device("sizeGb").asInstanceOf[JsNumber].value.toInt, CapacityUnits.GB))
      })
  }

  override def halt(address: String): Unit = call("POST", address, "/halt")
}

object AzureMachines {
  def fromSystemProperties: AzureMachines = new AzureMachines(sys.props.get("stubs.azure.machines-url"))
}
