/*
 * Wraps the Azure Resource Manager compute REST API for one virtual machine and for
 * subscription-wide VM queries. Power actions go out as POSTs. Tag, disk, NIC and size changes all
 * follow one read-modify-write path: vmAsJsValue GETs the whole VM document, a spray-json lens
 * edits one path, and updateVirtualMachine PUTs the whole document back. Every write yields a
 * ticket taken from the ASYNC_OPERATION response header, which checkOpStatus can later poll. Reads
 * turn Azure models into the client-side VirtualMachine, DataDisk, size and usage messages, and
 * each call gets a token from withToken before sending.
 */
package com.soltevo.oncloud.simplicator.server.azure.client

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.util.control.NonFatal

import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.AzureCredentials
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.AzureLongDurationResponseTicket
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.DataDisk
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.Disk
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.OperationStatus
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.LongOperationStatus
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.OperationalState
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.VirtualMachine
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.VirtualMachineSizeInfo
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.VirtualMachineUsage
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException
import com.soltevo.oncloud.simplicator.common.ProxySettings
import com.soltevo.oncloud.simplicator.server.azure.client.AzureRestBaseClient._
import com.soltevo.oncloud.simplicator.server.azure.models.AzureDataDisk
import com.soltevo.oncloud.simplicator.server.azure.models.AzureLongOperationStatus
import com.soltevo.oncloud.simplicator.server.azure.models.AzureNetworkInterface_AddRequest
import com.soltevo.oncloud.simplicator.server.azure.models.AzureNetworkInterface_Properties_AddRequest
import com.soltevo.oncloud.simplicator.server.azure.models.AzureUri
import com.soltevo.oncloud.simplicator.server.azure.models.AzureVirtualMachine
import com.soltevo.oncloud.simplicator.server.azure.models.AzureVirtualMachine_Slim
import com.soltevo.oncloud.simplicator.server.azure.models.AzureVirtualMachines_Slim_Response
import com.soltevo.oncloud.simplicator.server.azure.models.AzureVirtualMachineSize_Response
import com.soltevo.oncloud.simplicator.server.azure.models.AzureVirtualMachineUsage_Response

import akka.actor.ActorSystem
import spray.json.JsonParser
import spray.json.lenses.JsonLenses._
import spray.json.DefaultJsonProtocol._

/**
 * resourceGroupName and virtualMachineName are only read by url() and virtualMachine().
 * virtualMachines, vmSizeInfo and computeLimitation work at subscription level and never touch
 * them.
 */
class AzureVirtualMachineClient(credentials: AzureCredentials,
                                resourceGroupName: String,
                                virtualMachineName: String)
                               (implicit actorSystem: ActorSystem, ec: ExecutionContext,
                                proxy: ProxySettings)
    extends AzureRestBaseClient(credentials) {

  /**
   * Only url() uses this version. Every other endpoint in this class hard-codes its own
   * api-version.
   */
  override def apiVersion: String = "2015-05-01-preview"

  /**
   * query goes straight after the VM name, so "/start" builds
   * .../virtualMachines/<vm>/start?api-version=2015-05-01-preview. The default gives the VM
   * resource itself, which the GET and PUT of the update path use.
   */
  def url(query: String = ""): String = s"https://management.azure.com/subscriptions/$subscriptionId/resourceGroups/$resourceGroupName/providers/Microsoft.Compute/virtualMachines/$virtualMachineName$query?api-version=$apiVersion"

  def stop(): Future[AzureLongDurationResponseTicket] = postAction("/powerOff")

  def deallocate(): Future[AzureLongDurationResponseTicket] = postAction("/deallocate")

  def start(): Future[AzureLongDurationResponseTicket] = postAction("/start")

  /**
   * opId is sent as the whole GET target, the way the ASYNC_OPERATION header values in the tickets
   * from this class are. The status text is mapped through LongOperationStatus.fromString, and any
   * error object is kept only as its string form.
   */
  def checkOpStatus(opId: String): Future[OperationStatus] = {
    for {
      token <- withToken(credentials)
      res <- send(token, get(opId))
      cres = res.asType(classOf[AzureLongOperationStatus])
    } yield OperationStatus(LongOperationStatus.fromString(cres.status), cres.error.map(_.toString))
  }

  /**
   * Add tags at VM level, keeping existing values for keys already present
   */
  def tag(tags: Map[String, String]): Future[AzureLongDurationResponseTicket] = {
    // Makes sure the VM json has a "tags" object so the lens can modify it
    def ensureTags(js: spray.json.JsValue): spray.json.JsObject = {
      // The JSON is rebuilt with a tags field only when it is absent, so an existing tags object
      // passes through unchanged.
      js.asJsObject.copy(js.asJsObject.fields.get("tags") match {
        case Some(_) =>
          js.asJsObject.fields
        case None =>
          js.asJsObject.fields.updated("tags", spray.json.JsObject.empty)
      })
    }

    val lens = fromPath("$.tags")
    for {
      js <- vmAsJsValue
      unjs = ensureTags(js)
      // In tags ++ s the existing map is on the right, so it wins on duplicate keys. With tags
      // a->1, b->2 and existing a->9, the result is a->9, b->2.
      ujs = unjs.update(lens ! modify[Map[String, String]](s => tags ++ s))
      res <- updateVirtualMachine(ujs.toString)
    } yield res
  }

  /**
   * Adds the given data disks to the VM's storage profile
   */
  def addDisks(disks: Seq[DataDisk], storageAccountName: String, vmName: String): Future[AzureLongDurationResponseTicket] = {
    // Azure data disk size is limited to 1023 GB
    val fixedDisks = disks.map {
      // A disk asked for at 2000 GB is sent as 1023 GB. Sizes at or below 1023 pass unchanged.
      case d if d.diskSizeGB > 1023 =>
        d.copy(diskSizeGB = 1023)
      case other => other
    }

    val lens = fromPath("$.properties.storageProfile.dataDisks")
    for {
      js <- vmAsJsValue()
      azureDisks = fixedDisks.map(disk => AzureDataDisk(disk.name, Some(disk.diskSizeGB), disk.lun,
        AzureUri(s"http://$storageAccountName.blob.core.windows.net/vhds/$vmName-${disk.name}.vhd"), "Empty", disk.caching))
      azureDisksJs = azureDisks.map(disk => JsonParser(JsonSupport.toJson(disk)))
      // New disks are put ahead of the existing dataDisks entries. Nothing checks for duplicate
      // names or LUNs here.
      ujs = js.update(lens ! modify[Seq[spray.json.JsValue]](s => azureDisksJs ++ s))
      res <- updateVirtualMachine(ujs.toString())
    } yield res
  }

  def addNics(ids: Seq[String]): Future[AzureLongDurationResponseTicket] = {
    val lens = fromPath("$.properties.networkProfile.networkInterfaces")
    for {
      js <- vmAsJsValue()
      azureNics = ids.map(AzureNetworkInterface_AddRequest(_, AzureNetworkInterface_Properties_AddRequest(false)))
      azureNicsJs = azureNics.map(nic => JsonParser(JsonSupport.toJson(nic)))
      // Unlike addDisks, new NICs are appended after the existing networkInterfaces entries. Each
      // one is built with the properties flag set to false.
      ujs = js.update(lens ! modify[Seq[spray.json.JsValue]](s => s ++ azureNicsJs))
      res <- updateVirtualMachine(ujs.toString())
    } yield res
  }

  def modifyVmSize(vmName: String, vmSize: String): Future[AzureLongDurationResponseTicket] = {
    val lens = fromPath("$.properties.hardwareProfile.vmSize")
    for {
      js <- vmAsJsValue()
      vmSizeJs = JsonParser(JsonSupport.toJson(vmSize))
      // The vmSize string is serialized to a JSON value and replaces the old
      // hardwareProfile.vmSize whatever it held. All other VM fields are sent back as read.
      ujs = js.update(lens ! modify[spray.json.JsValue](_ => vmSizeJs))
      res <- updateVirtualMachine(ujs.toString())
    } yield res
  }

  def removeDisks(disks: Seq[DataDisk], instanceName: String): Future[AzureLongDurationResponseTicket] = {
    val lens = fromPath("$.properties.storageProfile.dataDisks")
    for {
      js <- vmAsJsValue()
      // With a path lens, extract gives a sequence of matches, each holding the disk array.
      // flatMap flattens the matches, and every disk is parsed into AzureDataDisk.
      existingDisksJs = js.extract[Seq[spray.json.JsValue]](lens)
      existingDisks = existingDisksJs.flatMap(djs => djs.map(dj => JsonSupport.fromJson(dj.toString(), classOf[AzureDataDisk])))
      dNames = disks.map(disk => disk.name)
      // Disks are matched by name only. Names that are not on the VM change nothing, so an empty
      // disks list PUTs the same disk set back.
      updatedDisks = existingDisks.filterNot(e => dNames.contains(e.name))
      azureDisksJs = updatedDisks.map(disk => JsonParser(JsonSupport.toJson(disk)))
      // set replaces the whole dataDisks array with the kept disks, each serialized back from the
      // AzureDataDisk model.
      ujs = js.update(lens ! set[Seq[spray.json.JsValue]](azureDisksJs))
      res <- updateVirtualMachine(ujs.toString())
    } yield res
  }

  def virtualMachine(): Future[Option[VirtualMachine]] = {
    // The + keeps "?$expand" outside the s interpolator, so the dollar sign is sent literally.
    // instanceView is expanded so the power state is present for toVirtualMachineMessage.
    val expandUrl = s"https://management.azure.com/subscriptions/$subscriptionId/resourceGroups/$resourceGroupName/providers/Microsoft.Compute/virtualMachines/$virtualMachineName" + "?$expand=instanceView&api-version=2015-06-15"
    (for {
      token <- withToken(credentials)
      res <- send(token, get(expandUrl))
      cres = res.asType(classOf[AzureVirtualMachine])
    } yield Some(toVirtualMachineMessage(cres)))
      .recoverWith {
        // A 404 means the VM does not exist and becomes None. Any other non-fatal failure,
        // including the SimplicatorException from a missing power state, stays a failed future.
        case AzureResponseError(_, 404, _) => Future.successful(None)
        case NonFatal(e) => Future.failed(e)
      }
  }

  def virtualMachines(): Future[Seq[VirtualMachine]] = {
    // Follows the nextLink of each page until all VMs are fetched
    def fetchVms(token: String, query: String): Future[Seq[AzureVirtualMachine_Slim]] = {
      val page = for {
        res <- send(token, get(query))
        cres = res.asType(classOf[AzureVirtualMachines_Slim_Response])
      } yield cres

      // The next page is fetched before this page's values are appended, so pages come out
      // last-first: page 1 [a] and page 2 [b] give [b, a]. The same token is reused for every
      // page.
      page.flatMap { cres =>
        cres.nextLink match {
          case None => Future.successful(cres.value)
          case Some(link) => fetchVms(token, link).map(res => res ++ cres.value)
        }
      }
    }

    // This lists every VM in the subscription, without instanceView, so each result carries
    // OperationalState.na.
    val expandUrl = s"https://management.azure.com/subscriptions/$subscriptionId/providers/Microsoft.Compute/virtualMachines?api-version=2015-06-15"
    for {
      token <- withToken(credentials)
      cvms <- fetchVms(token, expandUrl)
    } yield cvms.map(vm => toVirtualMachineMessage(vm))
  }

  /**
   * Each size is reduced to its name, maxDataDiskCount and numberOfCores for the given region.
   */
  def vmSizeInfo(region: String): Future[Seq[VirtualMachineSizeInfo]] = {
    val curl = s"https://management.azure.com/subscriptions/$subscriptionId/providers/Microsoft.Compute/locations/$region/vmSizes?api-version=2015-06-15"
    for {
      token <- withToken(credentials)
      res <- send(token, get(curl))
      cres = res.asType(classOf[AzureVirtualMachineSize_Response])
    } yield cres.value.map(vmSize => VirtualMachineSizeInfo(vmSize.name, vmSize.maxDataDiskCount, vmSize.numberOfCores))
  }

  /**
   * Usage entries carry unit, currentValue and limit, and the nested name.value becomes the usage
   * name.
   */
  def computeLimitation(region: String): Future[Seq[VirtualMachineUsage]] = {
    val curl = s"https://management.azure.com/subscriptions/$subscriptionId/providers/Microsoft.Compute/locations/$region/usages?api-version=2016-03-30"
    for {
      token <- withToken(credentials)
      res <- send(token, get(curl))
      cres = res.asType(classOf[AzureVirtualMachineUsage_Response])
    } yield cres.value.map(usage => VirtualMachineUsage(usage.unit, usage.currentValue, usage.limit, usage.name.value))
  }

  // TODO Very very fragile
  private def toVirtualMachineMessage(vm: AzureVirtualMachine): VirtualMachine = {
    // The first status whose code starts with "PowerState" is used. The "PowerState/" prefix is
    // then cut off, so "PowerState/running" passes "running" to OperationalState.fromString. A VM
    // without such a status throws, which fails the surrounding future.
    val v = vm.properties.instanceView.statuses.find(_.code.startsWith("PowerState")).getOrElse(throw SimplicatorException("Failed to get VM status"))
    VirtualMachine(
      vm.id,
      vm.name,
      vm.location,
      Option(vm.tags).getOrElse(Map()),
      OperationalState.fromString(v.code.substring("PowerState/".length())),
      vm.properties.storageProfile.dataDisks.map(toDataDiskMessage),
      Disk(vm.properties.storageProfile.osDisk.name, vm.properties.storageProfile.osDisk.vhd.uri),
      toResourceGroupFromId(vm.id),
      vm.properties.hardwareProfile.vmSize)
  }

  /**
   * The slim listing model has no instance view, so the state is always OperationalState.na. The
   * other fields map exactly as in the full overload.
   */
  private def toVirtualMachineMessage(vm: AzureVirtualMachine_Slim): VirtualMachine = {
    VirtualMachine(
      vm.id,
      vm.name,
      vm.location,
      Option(vm.tags).getOrElse(Map()),
      OperationalState.na,
      vm.properties.storageProfile.dataDisks.map(toDataDiskMessage),
      Disk(vm.properties.storageProfile.osDisk.name, vm.properties.storageProfile.osDisk.vhd.uri),
      toResourceGroupFromId(vm.id),
      vm.properties.hardwareProfile.vmSize)
  }

  private def toDataDiskMessage(azureDataDisk: AzureDataDisk) = {
    // A disk with no reported size is shown as 0 GB.
    DataDisk(azureDataDisk.name, azureDataDisk.diskSizeGB.getOrElse(0), azureDataDisk.lun, azureDataDisk.vhd.uri, azureDataDisk.caching)
  }

  /**
   * content must be the full VM document, since PUT replaces the resource. The returned ticket
   * holds the ASYNC_OPERATION header value for checkOpStatus.
   */
  private def updateVirtualMachine(content: String): Future[AzureLongDurationResponseTicket] = {
    for {
      token <- withToken(credentials)
      res <- send(token, put(url(), content))
    } yield AzureLongDurationResponseTicket(res.header(ASYNC_OPERATION).get)
  }

  /**
   * The raw body is parsed as untyped JSON so the lenses can edit fields that the Azure models do
   * not cover. Each modifier sends back the whole document it read, so changes meant to build on
   * each other should run one after another.
   */
  private def vmAsJsValue(): Future[spray.json.JsValue] = {
    for {
      token <- withToken(credentials)
      res <- send(token, get(url()))
    } yield JsonParser(res.body)
  }

  /**
   * Start, powerOff and deallocate share this path. They differ only in the action suffix given to
   * url().
   */
  private def postAction(action: String): Future[AzureLongDurationResponseTicket] = {
    for {
      token <- withToken(credentials)
      res <- send(token, post(url(action)))
    } yield AzureLongDurationResponseTicket(res.header(ASYNC_OPERATION).get)
  }
}

object AzureVirtualMachineClient {
  /**
   * Both names are empty, so only the subscription-level methods are of use on a client built this
   * way.
   */
  def apply(credentials: AzureCredentials)(implicit actorSystem: ActorSystem, ec: ExecutionContext, proxy: ProxySettings) = new AzureVirtualMachineClient(credentials, "", "")

  def apply(credentials: AzureCredentials, resourceGroupName: String, virtualMachineName: String)(implicit actorSystem: ActorSystem, ec: ExecutionContext, proxy: ProxySettings) =
    new AzureVirtualMachineClient(credentials, resourceGroupName, virtualMachineName)
}
