/*
 * Turns the argument array of a client method call into a description of an outgoing HTTP request.
 * The companion's apply matches the arguments by credential type and position. From them it builds
 * a header list (from the implicit OccmContext, the proxy settings and the credentials), an
 * optional destination key/value pair, a path resolved by PathParser against the arguments, and an
 * optional JSON body taken from an AuditableMessage. A Request then derives its spray Path and
 * Query from that resolution and picks its audit parameters. The helpers keep no state: each call
 * builds its result only from the implicit context, the proxy settings and the arguments.
 */
package com.soltevo.oncloud.simplicator.auto

import java.net.URI

import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.simplicator.audit.AuditableMessage
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.soltevo.oncloud.simplicator.client.aws.Filter
import com.soltevo.oncloud.simplicator.client.azure.AzureMessages.AzureCredentials
import com.soltevo.oncloud.simplicator.client.ipa.Messages.{IpaCredentials, NssCredentialsWithUrl}
import com.soltevo.oncloud.simplicator.client.mediator.Messages.MediatorConnectionInfo
import com.soltevo.oncloud.simplicator.client.zapi.Messages.ZapiCredentials
import com.soltevo.oncloud.simplicator.common.ProxySettings
import spray.http.HttpHeader
import spray.http.HttpHeaders.RawHeader
import spray.http.Uri.{Path, Query}
import spray.json._

/**
 * destinationIdentifier is a key/value pair naming the target, such as "_region" -> region, or
 * None when the call has no such target.
 */
case class Request(headers: List[HttpHeader],
                   destinationIdentifier: Option[(String, Any)],
                   pathResolution: PathResolution,
                   entity: Option[String]) {
  val path = Path(pathResolution.path)
  val query = Query(pathResolution.query)
  /**
   * With no body, the resolved path parameters become a JSON object of strings, e.g. Map("region"
   * -> "us-east-1") gives {"region":"us-east-1"}. With a body, that JSON text is parsed back and
   * must be an object, or asJsObject throws.
   */
  val auditParameters = entity.fold(JsObject(pathResolution.parameters.mapValues(JsString(_))))(JsonParser(_).asJsObject)
}

object Request {

  /**
   * Maps one dotted expression taken from the path format to the text it resolves to.
   */
  type ArgsResolver = String => String

  import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol._

  def apply(args: Array[AnyRef], pathFormat: String, proxy: ProxySettings)
           (implicit oc: OccmContext): Request = args match {
    // Cases are tried top to bottom, so each AuditableMessage case must stay above the catch-all
    // arg0 case for the same credentials. A null second argument fails the arg0 != null guards
    // and, having no other matching case, reaches the final error. IPA messages only become the
    // body; the path is not resolved against them.
    case Array(cd: IpaCredentials, am: AuditableMessage) => Request(ipaHeaders(cd, proxy), Some(ipaDestination(cd)), PathResolution(pathFormat), entity(am))
    case Array(cd: IpaCredentials, arg0) if arg0 != null => Request(ipaHeaders(cd, proxy), Some(ipaDestination(cd)), pathResolutionWithArgs(arg0)(pathFormat), None)
    case Array(cd: NssCredentialsWithUrl, am: AuditableMessage) => Request(ipaV5Headers(cd, proxy), Some(ipaV5Destination(cd)), PathResolution(pathFormat), entity(am))
    case Array(cd: NssCredentialsWithUrl, arg0) if arg0 != null => Request(ipaV5Headers(cd, proxy), Some(ipaV5Destination(cd)), pathResolutionWithArgs(arg0)(pathFormat), None)
    case Array(cd: NssCredentialsWithUrl) => Request(ipaV5Headers(cd, proxy), Some(ipaV5Destination(cd)), PathResolution(pathFormat), None)
    // TODO What if method does not accept AuditableMessage?
    case Array(cd: ZapiCredentials, am: AuditableMessage) => Request(zapiHeaders(cd), Some(zapiDestination(cd)), pathResolutionWithArgs(am, Some(am))(pathFormat), entity(am))
    // A third argument that is an Option becomes the filter, while the second is the path
    // argument; Some(f) resolves filter expressions against f and None against the empty string.
    case Array(cd: ZapiCredentials, arg0, arg1: Option[_]) if arg0 != null => Request(zapiHeaders(cd), Some(zapiDestination(cd)), pathResolutionWithArgs(arg0, arg1)(pathFormat), None)
    // A lone Option serves only as the filter, so the path-argument resolver is built over null.
    case Array(cd: ZapiCredentials, arg0: Option[_]) => Request(zapiHeaders(cd), Some(zapiDestination(cd)), pathResolutionWithArgs(null, arg0)(pathFormat), None)
    case Array(cd: ZapiCredentials, arg0) if arg0 != null => Request(zapiHeaders(cd), Some(zapiDestination(cd)), pathResolutionWithArgs(arg0)(pathFormat), None)
    case Array(cd: ZapiCredentials) => Request(zapiHeaders(cd), Some(zapiDestination(cd)), PathResolution(pathFormat), None)
    // A message here is at once the path argument, the filter value and the body.
    case Array(cred: AwsCredentials, region: String, am: AuditableMessage) => Request(awsHeaders(cred, region, proxy), Some(awsDestination(region)), pathResolutionWithArgs(am, Some(am))(pathFormat), entity(am))
    // A Filter comes with an empty-string path argument, so a path expression of a single segment
    // resolves to the empty string.
    case Array(cred: AwsCredentials, region: String, f: Filter) => Request(awsHeaders(cred, region, proxy), Some(awsDestination(region)), pathResolutionWithArgs("", Some(f))(pathFormat), None)
    case Array(cred: AwsCredentials, region: String, arg1) if arg1 != null => Request(awsHeaders(cred, region, proxy), Some(awsDestination(region)), pathResolutionWithArgs(arg1)(pathFormat), None)
    case Array(cred: AwsCredentials, region: String) => Request(awsHeaders(cred, region, proxy), Some(awsDestination(region)), PathResolution(pathFormat), None)
    // Without a region no destination is set, and the aws_region header is still sent, empty.
    case Array(cred: AwsCredentials) => Request(awsHeadersNoRegion(cred, proxy), None, PathResolution(pathFormat), None)
    case Array(cred: AwsCredentials, am: AuditableMessage) => Request(awsHeadersNoRegion(cred, proxy), None, pathResolutionWithArgs(am)(pathFormat), entity(am))
    case Array(cred: AzureCredentials, group: String, am: AuditableMessage) => Request(azureHeaders(cred, group, proxy), Some(azureDestination(group)), pathResolutionWithArgs(am, Some(am))(pathFormat), entity(am))
    // The Azure Filter case sends no group: the resource-group header is empty and no destination
    // is set.
    case Array(cred: AzureCredentials, f: Filter) => Request(azureHeadersNoGroup(cred, proxy), None, pathResolutionWithArgs("", Some(f))(pathFormat), None)
    case Array(cred: AzureCredentials, group: String, arg1) if arg1 != null => Request(azureHeaders(cred, group, proxy), Some(azureDestination(group)), pathResolutionWithArgs(arg1)(pathFormat), None)
    case Array(cred: AzureCredentials, group: String) => Request(azureHeaders(cred, group, proxy), Some(azureDestination(group)), PathResolution(pathFormat), None)
    case Array(cred: AzureCredentials) => Request(azureHeadersNoGroup(cred, proxy), None, PathResolution(pathFormat), None)
    case Array(cred: AzureCredentials, am: AuditableMessage) => Request(azureHeadersNoGroup(cred, proxy), None, pathResolutionWithArgs(am)(pathFormat), entity(am))
    // Mediator calls carry context headers and the mediator address but no proxy headers; with a
    // message (next case) it only becomes the body.
    case Array(info: MediatorConnectionInfo) => Request(mediatorInfoHeaders(info), None , PathResolution(pathFormat), None)
    case Array(info: MediatorConnectionInfo, am: AuditableMessage) => Request(mediatorInfoHeaders(info), None , PathResolution(pathFormat), entity(am))
    // A message alone gets only the proxy headers, without the OccmContext headers.
    case Array(am: AuditableMessage) => Request(providerProxyHeader(proxy), None, pathResolutionWithArgs(am)(pathFormat), entity(am))
    // A null argument array, as for a method with no parameters, yields a request with no headers
    // and an unresolved path format.
    case null => Request(List.empty, None, PathResolution(pathFormat), None)
    case unexpected => throw new IllegalArgumentException(
      s"Simplicator client failed dispatching method with path $pathFormat for arguments: ${unexpected.mkString(",")}")
  }

  private def validPort(uri: URI): String = if (uri.getPort > 0) s":${uri.getPort}" else ""

  private def asUrl(uri: URI): String = s"${uri.getScheme}://${uri.getHost}${validPort(uri)}"

  /**
   * Tracing and mode flags copied from the implicit context; every variant except the message-only
   * one starts with these.
   */
  private def occmContextHeaders(implicit oc: OccmContext): List[HttpHeader] = List(
    RawHeader("X-Action-Name", oc.actionName),
    RawHeader("X-Caller-Name", oc.caller),
    RawHeader("X-Request-Id", oc.requestId),
    RawHeader("X-Audit-Enabled", oc.auditEnabled.toString),
    RawHeader("X-Simulation", oc.isSimulation.toString))

  /**
   * Absent settings become empty values, so all four header names are always sent.
   */
  private def providerProxyHeader(proxy: ProxySettings) = List(
    RawHeader("provider_proxy", proxy.url.map(asUrl).getOrElse("")),
    RawHeader("provider_proxy_username", proxy.userName.getOrElse("")),
    RawHeader("provider_proxy_password", proxy.password.getOrElse("")),
    RawHeader("provider_proxy_domain", proxy.domain.getOrElse("")))

  private def ipaHeaders(cd: IpaCredentials, proxy: ProxySettings)(implicit oc: OccmContext) =
    occmContextHeaders ++ providerProxyHeader(proxy) ++ List(
      RawHeader(IPA_URL, cd.url),
      RawHeader(IPA_USERNAME, cd.serviceUserName),
      RawHeader(IPA_PASSWORD, cd.servicePassword))

  /**
   * Uses the same URL header and destination key as the IPA variant, but NSS credential header
   * names.
   */
  private def ipaV5Headers(cd: NssCredentialsWithUrl, proxy: ProxySettings)(implicit oc: OccmContext) =
    occmContextHeaders ++ providerProxyHeader(proxy) ++ List(
      RawHeader(IPA_URL, cd.url),
      RawHeader(NSS_USERNAME, cd.nssUserName),
      RawHeader(NSS_PASSWORD, cd.nssPassword))

  private def ipaDestination(cd: IpaCredentials) = "_ipa_url" -> cd.url

  private def ipaV5Destination(cd: NssCredentialsWithUrl) = "_ipa_url" -> cd.url

  /**
   * Unlike the IPA, AWS and Azure variants, ZAPI requests carry no proxy headers.
   */
  private def zapiHeaders(cd: ZapiCredentials)(implicit oc: OccmContext) =
    occmContextHeaders ++ List(
      RawHeader("zapi_ip", cd.ip),
      RawHeader("zapi_username", cd.userName),
      RawHeader("zapi_password", cd.password))

  private def zapiDestination(cd: ZapiCredentials) = "_cluster" -> cd.ip

  private def awsHeadersNoRegion(cred: AwsCredentials, proxy: ProxySettings)(implicit oc: OccmContext) =
    awsHeaders(cred,"", proxy)

  private def awsHeaders(cred: AwsCredentials, region: String, proxy: ProxySettings)(implicit oc: OccmContext) = {
    val headers = occmContextHeaders ++ providerProxyHeader(proxy) ++ List(
      RawHeader("aws_region", region),
      RawHeader("aws_access_key", cred.accessKey),
      RawHeader("aws_secret_key", cred.secretKey))
    // The session id header is appended last, and only when a session id is present.
    cred.sessionId.fold(headers)(sid => headers :+ RawHeader("aws_session_id", sid))
  }

  private def awsDestination(region: String) = "_region" -> region

  private def azureHeadersNoGroup(cred: AzureCredentials, proxy: ProxySettings)(implicit oc: OccmContext) =
    azureHeaders(cred,"", proxy)

  private def azureHeaders(cred: AzureCredentials, group: String, proxy: ProxySettings)(implicit oc: OccmContext) = {
    occmContextHeaders ++ providerProxyHeader(proxy) ++ List(
      RawHeader("azure_tenent_id", cred.tenantId),
      RawHeader("azure_client_key", cred.applicationKey),
      RawHeader("azure_client_id", cred.applicationId),
      RawHeader("azure_subscription_id",cred.subscriptionId),
      RawHeader("azure_resource_group", group))
  }

  private def azureDestination(resourceGroup: String) = "_resourceGroup" -> resourceGroup

  private def mediatorInfoHeaders(info:MediatorConnectionInfo)(implicit oc: OccmContext) = {
    occmContextHeaders ++ List(RawHeader("mediator_ip", info.ip))
  }

  // Resolves a dotted expression against the given value; the first segment names the argument itself
  private def argsResolver(value: Any): ArgsResolver = expressionStr => {
    // Splits e.g. "am.volume.name" into List("am", "volume", "name"); the first segment only names
    // the argument and is dropped before lookup.
    val expression = expressionStr.split('.').toList
    @annotation.tailrec
    def resolve(value: Any, expressionTail: List[String]): String = expressionTail match {
      // Once all segments are consumed, the value reached is turned into the resolved text, so
      // "am" alone yields the argument's own toString.
      case Nil => value.toString
      case field :: tail =>
        // Each segment is looked up by name through Getter on the current value; a missing field
        // throws with the full expression and the value's class.
        val newVal = Getter(value.asInstanceOf[AnyRef], field).getOrElse(throw new IllegalArgumentException(s"Expression '$expression' cannot be resolved - no such field '$field' in object of type ${value.getClass}"))
        resolve(newVal, tail)
    }
    expression match {
      // For "am.volume.name" this resolves Getter(value, "volume") and then "name" on the result.
      case _ :: tail => resolve(value,tail)
      case Nil => throw new IllegalArgumentException(s"Expression '$expression' cannot be resolved - no request argument was provided to method")
    }
  }

  /**
   * Builds two resolvers, one over the path argument and one over the filter or "" when there is
   * none, and hands both to PathParser.eval with the format.
   */
  private def pathResolutionWithArgs(arg: Any, filter: Option[Any] = None)(pathFormat: String) =
    PathParser.eval(pathFormat,argsResolver(arg),argsResolver(filter.getOrElse("")))

  /**
   * The serialized message becomes the request body, and Request parses this same text back for
   * its audit parameters.
   */
  private def entity(auditable: AuditableMessage) = Some(JsonSupport.toJson(auditable))

}
