/*
 * Calls two Azure interfaces for storage accounts: the management REST API, authorized with a
 * token from withToken, and the Blob service endpoint of each account, signed with an account key.
 * Management calls create, read, check name availability and fetch keys. Blob operations always
 * begin by fetching the primary key through storageAccountKeys and then go through
 * sendBlobRequest. Long-running creation returns the Location header as a ticket, which
 * checkOpStatus later polls. Blob list responses are XML and are parsed with a parser that rejects
 * DOCTYPE declarations.
 */
package com.soltevo.oncloud.simplicator.server.azure.client

import java.util.Date

import akka.actor.ActorSystem
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages._
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException
import com.soltevo.oncloud.simplicator.common.ProxySettings
import com.soltevo.oncloud.simplicator.server.azure.client.AzureRestBaseClient.{LOCATION_HEADER, _}
import com.soltevo.oncloud.simplicator.server.azure.client.StorageAccountHelper.AuthData
import com.soltevo.oncloud.simplicator.server.azure.models._
import play.api.libs.ws._
import spray.json._

import scala.concurrent.{ExecutionContext, Future}
import scala.xml.XML

object AzureStorageClient {
  def apply(credentials: AzureCredentials, resourceGroupName: String)(implicit actorSystem: ActorSystem,
                                                                      ec: ExecutionContext,
                                                                      proxy: ProxySettings): AzureStorageClient = new AzureStorageClient(credentials, resourceGroupName)

  /**
   * Passes an empty resource group name, which is inserted unchanged into every resourceGroups
   * management URL.
   */
  def apply(credentials: AzureCredentials)(implicit actorSystem: ActorSystem,
                                           ec: ExecutionContext,
                                           proxy: ProxySettings): AzureStorageClient = new AzureStorageClient(credentials, "")
}

class AzureStorageClient(credentials: AzureCredentials,
                         resourceGroupName: String)(implicit actorSystem: ActorSystem,
                                                    ec: ExecutionContext,
                                                    proxy: ProxySettings) extends
  AzureRestBaseClient(credentials) {

  /**
   * Used by the single-argument url and by checkAvailability; the key listing call passes its own
   * version through the three-argument url.
   */
  override val apiVersion = "2016-01-01"

  def url(accountName: String) = s"https://management.azure.com/subscriptions/$subscriptionId/resourceGroups/$resourceGroupName/providers/" +
    s"Microsoft.Storage/storageAccounts/$accountName?api-version=$apiVersion"

  /**
   * Adds a sub-resource path such as listKeys and an explicit API version, so one call can use a
   * version other than apiVersion.
   */
  def url(accountName: String, query: String, napiVersion: String): String = s"https://management.azure.com/subscriptions/$subscriptionId/resourceGroups/$resourceGroupName/providers/" +
    s"Microsoft.Storage/storageAccounts/$accountName/$query?api-version=$napiVersion"

  def blobEndPoint(accountName: String) = s"https://$accountName.blob.core.windows.net/"

  /**
   * Builds the request body from the account: the encrypted flag enables blob encryption, and the
   * account type maps to an SKU name through toAccountType.
   */
  def createStorageAccount(account: StorageAccount): Future[AzureLongDurationResponseTicket] = {
    val encryption = AzureStorageAccount_CreateRequest_Encryption_Properties(
      AzureStorageAccount_Encryption_Services(Azure_Enabled_Property(account.encrypted))
    )
    val azureAccount = AzureStorageAccount_CreateRequest(account.location, account.tags,
      AzureStorageAccount_CreateRequest_Properties(encryption), AzureStorageAccount_Sku(toAccountType(account.acountType)))

    for {
      token <- withToken(credentials)
      res <- send(token, put(url(account.name), toJson(azureAccount)))
    } yield {
      // The Location header is the URL that checkOpStatus polls. If the header is missing, get
      // throws and the returned future fails.
      AzureLongDurationResponseTicket(res.header(LOCATION_HEADER).get)
    }
  }

  /**
   * Any failure of the token, request or JSON parsing fails the returned future.
   */
  def storageAccount(storageAccountName: String): Future[Some[StorageAccount]] = {
    val stF = for {
      token <- withToken(credentials)
      res <- send(token, get(url(storageAccountName)))
      account = fromJsonStringResponse(res).asType(classOf[AzureStorageAccount])
    } yield {
      val enc = account.properties.encryption.services.blob.enabled
      Some(StorageAccount(account.name, account.location, account.tags, StorageAcountType.fromString(account.sku.name), enc))
    }
    stF.recover {
      case _ => None
    }
    stF
  }

  /**
   * opId is the full URL taken from a ticket's Location header, so it is passed to get without
   * building a URL.
   */
  def checkOpStatus(opId: String): Future[OperationStatus] = {
    for {
      token <- withToken(credentials)
      res <- send(token, get(opId))
    } yield {
      // Only the HTTP status is read. 200 means done, while 202 and 500 both count as still
      // running, so a 500 keeps the caller polling. Every other status is reported as failed.
      res.status match {
        case 200 => OperationStatus(LongOperationStatus.succeeded)
        case 202 => OperationStatus(LongOperationStatus.inprogress)
        case 500 => OperationStatus(LongOperationStatus.inprogress)
        case _ => OperationStatus(LongOperationStatus.failed)
      }
    }
  }

  /**
   * The container is always vhds. The x-ms-snapshot header is matched without regard to case, and
   * its first value is the snapshot timestamp; "no date" is returned when the header is absent.
   */
  def takeSnapshot(storageAccountName: String, blobName: String): Future[String] = {
    for {
      key <- storageAccountKeys(storageAccountName)
      res <- takeBlobSnapshot(BlobData(storageAccountName, "vhds", blobName), key)
    } yield {
      res.allHeaders.find(_._1.toLowerCase == "x-ms-snapshot").map(_._2.head).getOrElse("no date")
    }
  }

  def takeSnapshot(vhdId: String): Future[String] = {
    def toAccountAndVhdName(vhdId: String) = {
      val splits = vhdId.substring(vhdId.indexOf("http://") + "http://".length).split("/").filter(_.length > 0)
      val vhd = splits.last
      val endPoint = splits.head
      (vhd, endPoint.substring(0, endPoint.indexOf(".")))
    }

    val (blobName, account) = toAccountAndVhdName(vhdId)
    takeSnapshot(account, blobName)
  }

  /**
   * Every step runs in order and depends on the previous one: key, then containers, then blobs,
   * then content.
   */
  def describeBootDiagnosticLog(storageAccountName: String): Future[String] = {
    for {
      key <- storageAccountKeys(storageAccountName)
      containers <- listContainers(storageAccountName, key)
      // A throw inside a for binding runs within the future's map, so it fails the returned future
      // with this SimplicatorException rather than escaping to the caller.
      bootDiagnosticContainer = containers.find(_.contains("bootdiagnostics")).getOrElse(throw new SimplicatorException("No diagnostics blob container was found"))
      diagFiles <- listBlobs(storageAccountName, bootDiagnosticContainer, key)
      // Picks the first blob whose name contains .log, in the order the listing returns them.
      diagFile = diagFiles.find(_.contains(".log")).getOrElse(throw new SimplicatorException("No diagnostics file log was found"))
      content <- blobContent(BlobData(storageAccountName, bootDiagnosticContainer, diagFile), key)
    } yield {
      content
    }
  }

  /**
   * The account, container and blob come from tokenizeVhdId, so the vhdId must have at least an
   * account host and a container before the blob name.
   */
  def deleteBlob(vhdId: String): Future[String] = {
    val blobData = tokenizeVhdId(vhdId)
    val curl =
      s"https://${blobData.storageAccountName}.blob.core.windows.net/${blobData.containerName}/${blobData.blobName}"

    for {
      key <- storageAccountKeys(blobData.storageAccountName)
      // The include value makes the service delete the blob together with all its snapshots.
      request = client.url(curl).withMethod("DELETE")
        .withHeaders("x-ms-date" -> StorageAccountHelper.getGMTTime(new Date()),
          "x-ms-version" -> "2015-04-05",
          "x-ms-delete-snapshots" -> "include")
      res <- sendBlobRequest(AuthData(key, blobData.storageAccountName), request)
    } yield {
      Success()
    }
  }

  def checkAvailability(accountName: String): Future[Option[String]] = {
    val uri = s"https://management.azure.com/subscriptions/$subscriptionId/providers/Microsoft.Storage/" +
      s"checkNameAvailability?api-version=$apiVersion"
    // The body is built by string interpolation and then parsed, so an accountName containing
    // quotes makes parseJson throw before any request is sent.
    val content =
      s"""
             {"name":"$accountName",
                "type": "Microsoft.Storage/storageAccounts"
                }""".parseJson
    for {
      token <- withToken(credentials)
      res <- send(token, post(uri, content.toString))
    } yield {
      // Returns the name back when Azure reports it free, and None when it is taken.
      if (fromJsonStringResponse(res).asType(classOf[AzureStorageAccountAvailabilityResponse]).nameAvailable) Some(accountName) else None
    }
  }

  /**
   * Lists snapshots only from the vhds container, authorized with the primary key.
   */
  def snapShots(storageAccountName: String): Future[scala.collection.immutable.Seq[VhdSnapShot]] = {
    for {
      key <- storageAccountKeys(storageAccountName)
      data <- listSnapshots(storageAccountName, "vhds", key)
    } yield {
      data
    }
  }

  private def listSnapshots(storageAccountName: String, containerName: String, key: String): Future[scala.collection.immutable.Seq[VhdSnapShot]] = {
    val curl = s"https://$storageAccountName.blob.core.windows.net/$containerName?restype=container&comp=list&include=snapshots"
    val request = client.url(curl).withMethod("GET").withHeaders("x-ms-date" -> StorageAccountHelper.getGMTTime(new Date()),
      "x-ms-version" -> "2015-04-05")

    def toSnapshotsData(content: String): scala.collection.immutable.Seq[(String, String)] = {
      // Drops any characters before the first less-than sign so parsing starts at the XML. A body
      // with no less-than sign makes substring throw, and the returned future fails.
      val xmlData = content.substring(content.indexOf("<"))
      // parser without DOCTYPE support, so no external entities are resolved
      val factory = javax.xml.parsers.SAXParserFactory.newInstance()
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
      val xmlRes = XML.withSAXParser(factory.newSAXParser()).loadString(xmlData)

      val blobs = xmlRes \ "Blobs" \ "Blob"
      blobs.map(blob => {
        val name = (blob \ "Name").text
        val snapshot = (blob \ "Snapshot").text
        (name, snapshot)
      }).filter(d => d._2.nonEmpty)
    }

    for {
      res <- sendBlobRequest(AuthData(key, storageAccountName), request)
    } yield {
      toSnapshotsData(res.body).map(d => VhdSnapShot(d._1, d._2))
    }
  }

  private def listBlobs(storageAccountName: String, containerName: String, key: String): Future[scala.collection.immutable.Seq[String]] = {
    // Lists only the first page the service returns; no continuation marker is sent.
    val curl = s"https://$storageAccountName.blob.core.windows.net/$containerName?restype=container&comp=list"
    val request = client.url(curl).withMethod("GET").withHeaders("x-ms-date" -> StorageAccountHelper.getGMTTime(new Date()),
      "x-ms-version" -> "2015-04-05")

    def toBlobNames(content: String): scala.collection.immutable.Seq[String] = {
      val xmlData = content.substring(content.indexOf("<"))
      // parser without DOCTYPE support, so no external entities are resolved
      val factory = javax.xml.parsers.SAXParserFactory.newInstance()
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
      val xmlRes = XML.withSAXParser(factory.newSAXParser()).loadString(xmlData)
      // Collects Blob Name elements under Blobs, keeping the document's order.
      val names = xmlRes \ "Blobs" \ "Blob" \ "Name"
      names.map(_.text)
    }

    for {
      res <- sendBlobRequest(AuthData(key, storageAccountName), request)
    } yield toBlobNames(res.body)
  }

  private def listContainers(storageAccountName: String, key: String): Future[scala.collection.immutable.Seq[String]] = {
    // The account-level list uses comp=list with no container in the path.
    val curl = s"https://$storageAccountName.blob.core.windows.net/?comp=list"
    val request = client.url(curl).withMethod("GET").withHeaders("x-ms-date" -> StorageAccountHelper.getGMTTime(new Date()),
      "x-ms-version" -> "2015-04-05")

    def toContainerNames(content: String): scala.collection.immutable.Seq[String] = {
      val xmlData = content.substring(content.indexOf("<"))
      // parser without DOCTYPE support, so no external entities are resolved
      val factory = javax.xml.parsers.SAXParserFactory.newInstance()
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
      val xmlRes = XML.withSAXParser(factory.newSAXParser()).loadString(xmlData)

      println(xmlRes)

      // Container names are read from Containers/Container/Name in document order;
      // describeBootDiagnosticLog picks the first match from this list.
      val names = xmlRes \ "Containers" \ "Container" \ "Name"
      names.map(_.text)
    }

    for {
      res <- sendBlobRequest(AuthData(key, storageAccountName), request)
    } yield toContainerNames(res.body)
  }

  private def takeBlobSnapshot(data: BlobData, key: String): Future[WSResponse] = {
    val curl = s"https://${data.storageAccountName}.blob.core.windows.net/${data.containerName}/${data.blobName}?comp=snapshot"
    // The snapshot PUT has no body, hence the explicit zero Content-Length.
    val request = client.url(curl).withMethod("PUT").withHeaders("x-ms-date" -> StorageAccountHelper.getGMTTime(new Date()),
      "x-ms-version" -> "2015-04-05", "Content-Length" -> "0")

    sendBlobRequest(AuthData(key, data.storageAccountName), request)
  }

  /**
    * Reads the content of the given blob.
    */
  private def blobContent(dest: BlobData, key: String): Future[String] = {
    def curl(data: BlobData): String = s"https://${data.storageAccountName}.blob.core.windows.net/${data.containerName}/${data.blobName}"

    val request = client.url(curl(dest)).withMethod("GET").withHeaders("x-ms-date" -> StorageAccountHelper.getGMTTime(new Date()),
      "x-ms-version" -> "2015-04-05")

    for {
      res <- sendBlobRequest(AuthData(key, dest.storageAccountName), request)
    } yield res.body
  }

  /**
   * The default returns key1; passing primary as false returns key2. Keys are fetched again on
   * each call and never cached.
   */
  private def storageAccountKeys(accountName: String, primary: Boolean = true): Future[String] = {
    for {
      token <- withToken(credentials)
      res <- send(token, post(url(accountName, "listKeys", "2015-06-15")))
      keys = fromJsonStringResponse(res).asType(classOf[AzureStorageKeys])
    } yield {
      if (primary) keys.key1 else keys.key2
    }
  }

  def tokenizeVhdId(vhdId: String): BlobData = {
    val splits = vhdId.substring(vhdId.indexOf("http://") + "http://".length).split("/").filter(_.length > 0)
    val vhd = splits.last
    val endPoint = splits.head
    BlobData(endPoint.substring(0, endPoint.indexOf(".")), splits(1), vhd)
  }

  private def sendBlobRequest(auth: AuthData, request: WSRequest): Future[WSResponse] = {
    // The authentication header is added here, after each caller has set its x-ms-date and
    // x-ms-version headers on the request.
    val authRequest = StorageAccountHelper.addAuthenticationHeader(request, auth)
    logRequest(authRequest)
    val reF = pipeline(authRequest).recoverWith {
      // Turns the base client's bad-response exception into AzureResponseError, with the body
      // converted by asError, so callers see the same error type as on management calls.
      case AzureBadResponseException(code, status, content) => throw AzureResponseError(code, status, asError(content))
    }
    // Tracing happens as a side effect; the original future is returned unchanged, so callers
    // still see the failure.
    reF.onFailure {
      case ex => AzureRestClientTracer.traceResponseError(ex.toString)
    }
    reF
  }

  /**
   * Only the two LRS types have cases; any other value raises a MatchError.
   */
  private def toAccountType(storageAccount: StorageAcountType.Type) = storageAccount match {
    case StorageAcountType.standardLRS => "Standard_LRS"
    case StorageAcountType.premiumLRS => "Premium_LRS"
  }
}
