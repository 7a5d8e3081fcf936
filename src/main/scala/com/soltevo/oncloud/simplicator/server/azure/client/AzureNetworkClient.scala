/*
 * Wraps Azure Resource Manager network endpoints for network interfaces, security groups, virtual
 * networks and subnets behind Future-returning calls. Each call gets a token with withToken, sends
 * the request through the base client's send, and maps the JSON reply into the service's own
 * message types. Writes return a ticket holding the async-operation header URL, which
 * checkOpStatus later polls. Single-item lookups turn any failure into None, while list calls let
 * failures propagate. Changing a NIC's allocation reads the raw NIC JSON, rewrites it with a lens
 * and PUTs the whole document back.
 */
package com.soltevo.oncloud.simplicator.server.azure.client

import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages._
import com.soltevo.oncloud.simplicator.common.ProxySettings
import com.soltevo.oncloud.simplicator.server.azure.client.AzureRestBaseClient.{ ASYNC_OPERATION, fromJsonStringResponse }
import com.soltevo.oncloud.simplicator.server.azure.models._
import akka.actor.ActorSystem
import spray.json.{ JsonParser, JsValue }
import spray.json.DefaultJsonProtocol._
import spray.json.lenses.JsonLenses
import spray.json.lenses.JsonLenses._

import scala.concurrent.{ ExecutionContext, Future }
import scala.math._

object AzureNetworkClient {
  /**
   * Path segment after the provider prefix, used by nics to list every interface in a resource
   * group.
   */
  val NETWORKINTERFACES_SERVICE = "networkInterfaces"
  /** Azure uses 5 reserved Ips in each subnet */
  val AZURE_NUM_OF_RESERVED_IPS = 5
  /**
   * Passes the implicits on explicitly so the instance shares the caller's actor system, execution
   * context and proxy.
   */
  def apply(credentials: AzureCredentials)(implicit actorSystem: ActorSystem, ec: ExecutionContext, proxy: ProxySettings) =
    new AzureNetworkClient(credentials)(actorSystem, ec, proxy)
}

/**
 * Simplicator client implementation for Azure Network Interface APIs
 *
 * @param credentials Azure credentials
 * @param actorSystem implicitly declared Akka Actor System
 * @param ec execution context
 * @param proxy Proxy instance
 */
class AzureNetworkClient(credentials: AzureCredentials)(implicit actorSystem: ActorSystem, ec: ExecutionContext, proxy: ProxySettings)
    extends AzureRestBaseClient(credentials) {

  override def apiVersion = "2015-06-15"

  /**
   * The query is appended directly after "Microsoft.Network", so it must start with "/"; for
   * example "/networkInterfaces/nic1" gives
   * ".../providers/Microsoft.Network/networkInterfaces/nic1?api-version=...".
   */
  def url(resourceGroupName: String, query: String) =
    s"https://management.azure.com/subscriptions/${subscriptionId}/resourceGroups/${resourceGroupName}/providers/Microsoft.Network${query}?api-version=${apiVersion}"

  /**
   * Each NIC is converted by toNICMessage, which reads only the first IP configuration.
   */
  def nics(resourceGroupName: String): Future[Seq[NetworkInterface]] =
    for {
      token <- withToken(credentials)
      res <- send(token, get(url(resourceGroupName, "/" + AzureNetworkClient.NETWORKINTERFACES_SERVICE)))
      cres = fromJsonStringResponse(res).asType(classOf[AzureNetworkInterfacesResponse])
    } yield cres.value.map(toNICMessage)

  /**
   * opId is the full URL taken from an async-operation header, so it is sent as is, with no host
   * or api-version added.
   */
  def checkOpStatus(opId: String): Future[OperationStatus] =
    for {
      token <- withToken(credentials)
      res <- send(token, get(opId)).map(fromJsonStringResponse(_).asType(classOf[AzureLongOperationStatus]))
    } yield OperationStatus(LongOperationStatus.fromString(res.status), res.error.map(err => err.toString))

  def setNicAllocation(resourceGroupName: String, nicName: String, allocationType: String): Future[AzureLongDurationResponseTicket] = {
    // The [*] selector matches every IP configuration, so all of them get the same allocation
    // method.
    val lens = JsonLenses.fromPath("$.properties.ipConfigurations[*].properties.privateIPAllocationMethod")
    for {
      jvNic <- nic(resourceGroupName, nicName)
      // The whole fetched document is sent back, so properties this client does not model are kept
      // unchanged.
      res <- updateNic(resourceGroupName, nicName, jvNic.update(lens ! set[String](allocationType)).toString)
    } yield res
  }

  /**
   * Builds a request with a single IP configuration named "ipconfig1" on the given subnet, bound
   * to the given security group.
   */
  def createNic(resourceGroupName: String, location: String, securityGroupId: String, name: String, subnetId: String, allocation: String): Future[AzureLongDurationResponseTicket] = {
    val query = s"/networkInterfaces/${name}"
    val request = AzureNetworkInterface_CreateRequest(location, AzureNetworkInterface_Properties_CreateRequest(
      Seq(AzureNetworkInterface_IpConfiguration_CreateRequest("ipconfig1", AzureNetworkInterface_IpConfiguration_Properties_CreateRequest(
        AzureID(subnetId), allocation, true
      ))), AzureID(securityGroupId), false))
    for {
      token <- withToken(credentials)
      // Calling .get on a missing async-operation header throws, which fails the returned Future
      // instead of yielding a ticket.
      res <- send(token, put(url(resourceGroupName, query), toJson(request)))
    } yield AzureLongDurationResponseTicket(res.header(ASYNC_OPERATION).get)
  }

  def securityGroup(resourceGroupName: String, securityGroupName: String): Future[Option[SecurityGroup]] = {
    val query = s"/networkSecurityGroups/${securityGroupName}"
    fetchSecurityGroup(url(resourceGroupName, query))
  }

  /**
   * groupId is a full resource id such as "/subscriptions/.../networkSecurityGroups/sg", so only
   * the host and api-version are added.
   */
  def securityGroup(groupId: String): Future[Option[SecurityGroup]] =
    fetchSecurityGroup(s"https://management.azure.com${groupId}?api-version=${apiVersion}")

  /**
   * Reads each attached NIC id's resource group as the text between "/resourceGroups/" and
   * "/providers/". For example,
   * "/subscriptions/s/resourceGroups/rg1/providers/Microsoft.Network/networkInterfaces/n" gives
   * "rg1". Duplicates are dropped, and a group with no NICs gives an empty list.
   */
  private def fetchSecurityGroup(query: String): Future[Option[SecurityGroup]] = {
    val sgF: Future[Option[SecurityGroup]] = for {
      token <- withToken(credentials)
      res <- send(token, get(query))
      sc = fromJsonStringResponse(res).asType(classOf[AzureSecurityGroup])
      rrgO = sc.properties.networkInterfaces.map(_.map(niId =>
        niId.id.substring(niId.id.indexOf("/resourceGroups/") + "/resourceGroups/".size, niId.id.indexOf("/providers/"))))
    } yield Some(SecurityGroup(sc.name, sc.location, id = sc.id, Map(), toResourceGroupFromId(sc.id), rrgO.getOrElse(Seq()).distinct))
    // Any failure, whether not found, an auth error or a parse error, becomes None, so callers
    // cannot tell these cases apart.
    sgF recoverWith {
      case any =>
        Future.successful(None)
    }
  }

  /**
   * Lists security groups across the whole subscription, not one resource group; a failure fails
   * the Future.
   */
  def securityGroups(): Future[Seq[SecurityGroup]] = {
    val query = s"https://management.azure.com/subscriptions/${subscriptionId}/providers/Microsoft.Network/networkSecurityGroups?api-version=${apiVersion}"
    for {
      token <- withToken(credentials)
      res <- send(token, get(query))
      cres = fromJsonStringResponse(res).asType(classOf[AzureSecurityGroupsResponse])
    } yield {
      cres.value.map(toSecurityGroupMessage)
    }
  }

  /**
   * Subscription-wide listing; each network's subnets are converted too, so each gets its
   * available-IP count.
   */
  def virtualNetworks(): Future[Seq[VirtualNetwork]] = {
    val query = s"https://management.azure.com/subscriptions/${subscriptionId}/providers/Microsoft.Network/virtualnetworks?api-version=${apiVersion}"
    for {
      token <- withToken(credentials)
      res <- send(token, get(query))
      cres = fromJsonStringResponse(res).asType(classOf[AzureVirtualNetworksResponse])
    } yield {
      cres.value.map(toVirtualNetworkMessage)
    }
  }

  /**
   * id is a full resource id, joined to the host by curl; any failure yields None.
   */
  def virtualNetwork(resourceGroupName: String, id: String): Future[Option[VirtualNetwork]] = {
    def curl(query: String) = s"https://management.azure.com${query}?api-version=${apiVersion}"
    val rgF: Future[Option[VirtualNetwork]] = for {
      token <- withToken(credentials)
      res <- send(token, get(curl(id)))
      cres = fromJsonStringResponse(res).asType(classOf[AzureVirtualNetwork])
    } yield Some(toVirtualNetworkMessage(cres))
    rgF recoverWith {
      case any =>
        Future.successful(None)
    }
  }

  /**
   * Sends content verbatim as the PUT body and returns a ticket for polling through checkOpStatus.
   */
  private def updateNic(resourceGroupName: String, nicName: String, content: String): Future[AzureLongDurationResponseTicket] = {
    val query = s"/networkInterfaces/${nicName}"
    for {
      token <- withToken(credentials)
      res <- send(token, put(url(resourceGroupName, query), content))
    } yield AzureLongDurationResponseTicket(res.header(ASYNC_OPERATION).get)
  }

  /**
   * Parses the raw body rather than a typed model, so setNicAllocation can edit fields the case
   * classes do not cover.
   */
  private def nic(resourceGroupName: String, nicName: String): Future[JsValue] = {
    val query = s"/networkInterfaces/${nicName}"
    for {
      token <- withToken(credentials)
      res <- send(token, get(url(resourceGroupName, query)))
    } yield JsonParser(res.body)
  }

  /**
   * id is a full subnet resource id; errors are turned into None, as in virtualNetwork.
   */
  def subnet(id: String): Future[Option[Subnet]] = {
    def curl(query: String) = s"https://management.azure.com${query}?api-version=${apiVersion}"
    val subnetFO: Future[Option[Subnet]] = for {
      token <- withToken(credentials)
      res <- send(token, get(curl(id)))
      cres = fromJsonStringResponse(res).asType(classOf[AzureSubnet])
    }
      yield Some(toSubnetMessage(cres))
    subnetFO recoverWith {
      case any => Future.successful(None)
    }
  }

  /**
   * Uses the same resource-group extraction as fetchSecurityGroup, so both must change together;
   * tags are always an empty Map.
   */
  private def toSecurityGroupMessage(azureSecurityGroup: AzureSecurityGroup) = {
    val rrg = azureSecurityGroup.properties.networkInterfaces.map(_.map(niId =>
      niId.id.substring(niId.id.indexOf("/resourceGroups/") + "/resourceGroups/".size, niId.id.indexOf("/providers/"))))
    SecurityGroup(azureSecurityGroup.name, azureSecurityGroup.location, id = azureSecurityGroup.id, Map(),
      toResourceGroupFromId(azureSecurityGroup.id), rrg.getOrElse(Seq()).distinct)
  }

  private def toVirtualNetworkMessage(vnt: AzureVirtualNetwork) = {
    // Option guards against a null tags field from deserialization and turns it into an empty Map.
    VirtualNetwork(vnt.name, vnt.id, vnt.location, Option(vnt.tags).getOrElse(Map()), vnt.properties.addressSpace.addressPrefixes,
      vnt.properties.subnets.map(toSubnetMessage), toResourceGroupFromId(vnt.id))
  }

  private def availableIps(subnet: AzureSubnet): Int = {
    val associatedNicsCount: Int = Option(subnet.properties.ipConfigurations).getOrElse(Seq()).count(_.id.contains("Microsoft.Network/networkInterfaces"))
    val mask: Int = subnet.properties.addressPrefix.split("/")(1).toInt
    val totalIps: Int = pow(2, 32 - mask).toInt
    totalIps - associatedNicsCount - AzureNetworkClient.AZURE_NUM_OF_RESERVED_IPS
  }

  /**
   * Reads only the head IP configuration, so an empty list throws; an absent public IP stays None.
   */
  private def toNICMessage(nic: AzureNetworkInterface) =
    NetworkInterface(nic.name, nic.id, nic.properties.ipConfigurations.head.properties.privateIPAddress, nic.properties.ipConfigurations.head.properties.privateIPAllocationMethod,
      nic.properties.ipConfigurations.head.properties.subnet.id, nic.properties.ipConfigurations.head.properties.publicIPAddress.map(_.id), nic.properties.networkSecurityGroup.id)

  private def toSubnetMessage(subnet: AzureSubnet) =
    // The available-IP count comes from availableIps, computed from this subnet's prefix and its
    // attached configurations.
    Subnet(subnet.name, subnet.id, subnet.properties.addressPrefix, availableIps(subnet))
}
