/*
 * Stand-in for AWS CloudFormation behind the simplicator's AWS service (part of AwsStandIn): a
 * stack is built from the JSON template body the program sends. Parameters are checked against the
 * template (unknown, missing, AllowedValues, the AWS-specific types naming a key pair, subnet, VPC
 * or security group that must exist), the intrinsic functions are evaluated (Ref, Fn::GetAtt,
 * Fn::Join, Fn::Select, Fn::Split, Fn::Sub, Fn::If and the conditions, Fn::FindInMap, Fn::GetAZs,
 * Fn::Base64), and the resources are created in dependency order in the region's EC2/IAM state
 * (instances with their interfaces and block devices, interfaces, volumes, attachments, security
 * groups and rules, routes, IAM roles and instance profiles; any other type gets a physical id
 * only). The outputs are evaluated from what was created. A failing resource fails the stack
 * (CREATE_FAILED, or rolled back when rollback is not disabled); deletion works backwards and
 * fails (DELETE_FAILED) where EC2 refuses, e.g. an instance protected from termination. Creation
 * and deletion complete within the call; the events record each step.
 */
package stubs.aws

import java.util.{Base64, UUID}
import java.util.regex.Pattern

import com.soltevo.oncloud.simplicator.client.aws.Messages
import com.soltevo.oncloud.simplicator.client.aws.Messages.{CreateStackRequest, ResourceStatus, StackEvent, StackStatus, VolumeType}
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException
import spray.json._

import scala.collection.mutable
import scala.util.Try

/**
 * CloudFormation.create parses the template, resolves parameters, orders resources by their
 * references, then runs each through an Evaluator and a per-resource Resources handler, appending
 * results to stack.resources. deleteResources later walks that list from the end, so deletion and
 * rollback undo creation in reverse.
 */
class CloudFormation(fetchTemplate: String => String) {

  import CloudFormation._

  def describe(state: RegionState, idOrName: String): Option[Stack] =
    state.stacks.get(idOrName).orElse(state.stacks.values.find(s => s.name == idOrName && !s.deleted))

  def events(state: RegionState, idOrName: String): Seq[StackEvent] =
    describe(state, idOrName).map(_.events.reverse.toList)
      .getOrElse(throw AwsErrors.cloudFormation(s"Stack [$idOrName] does not exist"))

  def toMessage(stack: Stack): Messages.Stack = Messages.Stack(stack.id, stack.name, stack.creationTime, stack.status,
    stack.parameters.map { case (k, v) => k -> (if (stack.noEcho(k)) "****" else v) }, stack.outputs,
    stack.outputs.get("InstanceId"),
    stack.outputs.collectFirst { case (k, v) if k.toLowerCase.startsWith("clustermgmt") || k.toLowerCase.startsWith("clustermanagement") => v })

  /**
   * Validates the request, creates the stack and its resources, and returns the stack id.
   */
  def create(state: RegionState, account: Account, request: CreateStackRequest): String = {
    if (!request.name.matches("[a-zA-Z][-a-zA-Z0-9]*") || request.name.length > 128)
      throw AwsErrors.cloudFormation(s"1 validation error detected: Value '${request.name}' at 'stackName' failed to satisfy constraint: " +
        "Member must satisfy regular expression pattern: [a-zA-Z][-a-zA-Z0-9]*")
    if (describe(state, request.name).isDefined)
      throw AwsErrors("AmazonCloudFormation", 400, "AlreadyExistsException", s"Stack [${request.name}] already exists")
    val body = if (request.templateIsUrl) fetchTemplate(request.template) else request.template
    // Only JSON bodies parse here, so a YAML template fails as malformed, unlike CloudFormation,
    // which accepts YAML templates.
    val template = Template(Try(body.parseJson.asJsObject).getOrElse(throw AwsErrors.cloudFormation("Template format error: JSON not well-formed.")))
    val parameters = template.resolveParameters(request.parameters, state)
    val order = template.creationOrder
    val stack = new Stack(s"arn:aws:cloudformation:${state.region}:${state.accountId}:stack/${request.name}/${UUID.randomUUID}",
      request.name, System.currentTimeMillis, parameters.mapValues(text).toMap, template.noEcho, request.disableRollback)
    state.stacks(stack.id) = stack
    event(stack, stack.name, StackType, ResourceStatus.CREATE_IN_PROGRESS, "User Initiated")
    val evaluator = new Evaluator(template, parameters, stack, state)
    val failed = order.find { logicalId =>
      val definition = template.resources(logicalId)
      val wanted = definition.fields.get("Condition").forall(c => evaluator.condition(text(c)))
      wanted && !createResource(state, account, stack, evaluator, logicalId, definition)
    }
    val outputs = if (failed.isEmpty) Try(template.outputs.collect {
      case (key, output) if output.fields.get("Condition").forall(c => evaluator.condition(text(c))) =>
        key -> text(evaluator.eval(output.fields.getOrElse("Value", JsString(""))))
    }) else scala.util.Success(Map.empty[String, String])
    (failed, outputs) match {
      case (None, scala.util.Success(values)) =>
        stack.outputs = values
        stack.status = StackStatus.CREATE_COMPLETE
        event(stack, stack.name, StackType, ResourceStatus.CREATE_COMPLETE, "")
      case _ =>
        val reason = failed.map(r => s"The following resource(s) failed to create: [$r]. ")
          .getOrElse(s"Template error: ${outputs.failed.get.getMessage}. ") + (if (request.disableRollback) "" else "Rollback requested by user.")
        event(stack, stack.name, StackType, ResourceStatus.CREATE_FAILED, reason)
        if (request.disableRollback) stack.status = StackStatus.CREATE_FAILED
        else {
          stack.status = StackStatus.ROLLBACK_IN_PROGRESS
          stack.status = if (deleteResources(state, account, stack)) StackStatus.ROLLBACK_COMPLETE else StackStatus.ROLLBACK_FAILED
        }
    }
    stack.id
  }

  /**
   * Deletes the stack's resources, newest first. An unknown stack is no error, as in AWS.
   */
  def delete(state: RegionState, account: Account, idOrName: String): String = {
    describe(state, idOrName).filterNot(_.deleted).foreach { stack =>
      stack.status = StackStatus.DELETE_IN_PROGRESS
      event(stack, stack.name, StackType, ResourceStatus.DELETE_IN_PROGRESS, "User Initiated")
      if (deleteResources(state, account, stack)) {
        stack.status = StackStatus.DELETE_COMPLETE
        event(stack, stack.name, StackType, ResourceStatus.DELETE_COMPLETE, "")
      } else {
        stack.status = StackStatus.DELETE_FAILED
        event(stack, stack.name, StackType, ResourceStatus.DELETE_FAILED,
          s"The following resource(s) failed to delete: [${stack.resources.last.logicalId}]. ")
      }
    }
    idOrName
  }

  private def event(stack: Stack, logicalId: String, resourceType: String, status: ResourceStatus.Value, reason: String): Unit =
    stack.events += StackEvent(logicalId, resourceType, status, reason, System.currentTimeMillis)

  private def createResource(state: RegionState, account: Account, stack: Stack, evaluator: Evaluator,
                             logicalId: String, definition: JsObject): Boolean = {
    val resourceType = definition.fields.get("Type").map(text).getOrElse("")
    event(stack, logicalId, resourceType, ResourceStatus.CREATE_IN_PROGRESS, "")
    Try {
      val properties = evaluator.eval(definition.fields.getOrElse("Properties", JsObject())).asJsObject
      val created = new Resources(state, account, stack, logicalId).create(resourceType, Props(properties))
      stack.resources += created.resource
      evaluator.created(logicalId) = created
    } match {
      case scala.util.Success(_) =>
        event(stack, logicalId, resourceType, ResourceStatus.CREATE_COMPLETE, "")
        true
      case scala.util.Failure(e) =>
        event(stack, logicalId, resourceType, ResourceStatus.CREATE_FAILED, Option(e.getMessage).getOrElse(e.toString))
        false
    }
  }

  /** True when every resource is gone; stops at the first one EC2 refuses to delete. */
  private def deleteResources(state: RegionState, account: Account, stack: Stack): Boolean = {
    while (stack.resources.nonEmpty) {
      val resource = stack.resources.last
      event(stack, resource.logicalId, resource.resourceType, ResourceStatus.DELETE_IN_PROGRESS, "")
      val outcome = Try(new Resources(state, account, stack, resource.logicalId).delete(resource))
      outcome.failed.foreach { e =>
        event(stack, resource.logicalId, resource.resourceType, ResourceStatus.DELETE_FAILED, Option(e.getMessage).getOrElse(e.toString))
        return false
      }
      stack.resources.remove(stack.resources.size - 1)
      event(stack, resource.logicalId, resource.resourceType, ResourceStatus.DELETE_COMPLETE, "")
    }
    true
  }
}

object CloudFormation {

  val StackType = "AWS::CloudFormation::Stack"

  /** AWS::NoValue: drops the property or list item that holds it. */
  private val NoValue = JsString("AWS::NoValue")

  def text(value: JsValue): String = value match {
    case JsString(s) => s
    case JsNumber(n) => n.toString
    case JsBoolean(b) => b.toString
    case JsArray(items) => items.map(text).mkString(",")
    case JsNull => ""
    case other => other.compactPrint
  }

  def items(value: JsValue): Seq[JsValue] = value match {
    case JsArray(values) => values
    case JsString(s) => s.split(",").map(v => JsString(v.trim)).toList
    case other => Seq(other)
  }

  def templateError(message: String) = AwsErrors.cloudFormation(s"Template format error: $message")

  case class Template(json: JsObject) {
    private def section(name: String): Map[String, JsObject] = json.fields.get(name) match {
      case Some(JsObject(fields)) => fields.collect { case (k, v: JsObject) => k -> v }
      case Some(other) => throw templateError(s"Every $name member must be an object.")
      case None => Map.empty
    }

    val parameters = section("Parameters")
    val mappings = section("Mappings")
    val conditions: Map[String, JsValue] = json.fields.get("Conditions").collect { case JsObject(f) => f }.getOrElse(Map.empty)
    val resources = section("Resources")
    val outputs = section("Outputs")
    if (resources.isEmpty) throw templateError("At least one Resources member must be defined.")

    def noEcho: Set[String] = parameters.collect { case (k, p) if p.fields.get("NoEcho").exists(v => text(v) == "true") => k }.toSet

    /**
     * The parameter values the stack is created with (given or default), as Ref yields them: a
     * list for the list types, else a string.
     */
    def resolveParameters(given: Map[String, String], state: RegionState): Map[String, JsValue] = {
      val unknown = given.keySet -- parameters.keySet
      if (unknown.nonEmpty) throw AwsErrors.cloudFormation(s"Parameters: [${unknown.mkString(",")}] do not exist in the template")
      val values = parameters.map { case (name, p) => name -> given.get(name).orElse(p.fields.get("Default").map(text)) }
      val missing = values.collect { case (name, None) => name }
      if (missing.nonEmpty) throw AwsErrors.cloudFormation(s"Parameters: [${missing.mkString(",")}] must have values")
      values.map { case (name, Some(given)) =>
        val p = parameters(name)
        val declared = p.fields.get("Type").map(text).getOrElse("String")
        // An SSM parameter type takes the value of the public parameter the path names; the image
        // parameters (e.g. the latest Amazon Linux image) name an image id of their own per region.
        val ssmType = "AWS::SSM::Parameter::Value<(.+)>".r
        val (kind, value) = declared match {
          case ssmType(valueType) if valueType.endsWith("Image::Id") =>
            (valueType, f"ami-${(state.region + given).hashCode & 0xffffffffL}%08x")
          // Any SSM parameter type other than an image id is rejected here, unlike CloudFormation,
          // which also resolves types such as AWS::SSM::Parameter::Value<String> from Parameter
          // Store.
          case ssmType(valueType) => throw AwsErrors.cloudFormation(s"Parameters [$name] referenced by template have types not supported by CloudFormation.")
          case other => (other, given)
        }
        // AllowedValues is the only constraint checked here; unlike CloudFormation,
        // AllowedPattern, MinLength, MaxLength, MinValue and MaxValue are not enforced, and a
        // Number parameter is not checked to be numeric.
        p.fields.get("AllowedValues").foreach { allowed =>
          if (!items(allowed).map(text).contains(value)) throw AwsErrors.cloudFormation(s"Parameter '$name' must be one of AllowedValues")
        }
        val isList = kind.startsWith("List<") || kind == "CommaDelimitedList"
        val listed = if (isList) value.split(",").map(_.trim).filter(_.nonEmpty).toList else Seq(value)
        val exists: String => Boolean = kind.stripPrefix("List<").stripSuffix(">") match {
          case "AWS::EC2::KeyPair::KeyName" => state.keyPairs.contains
          case "AWS::EC2::Subnet::Id" => state.subnets.contains
          case "AWS::EC2::VPC::Id" => state.vpcs.contains
          case "AWS::EC2::SecurityGroup::Id" => state.securityGroups.contains
          case "AWS::EC2::AvailabilityZone::Name" => state.availabilityZones.contains
          case _ => _ => true
        }
        listed.find(v => !exists(v)).foreach { v =>
          throw AwsErrors.cloudFormation(s"Parameter validation failed: parameter value $v for parameter name $name does not exist.")
        }
        name -> (if (isList) JsArray(listed.map(JsString(_)).toVector) else JsString(value))
      }
    }

    /** The resources' logical ids, each after the ones it refers to or depends on. */
    def creationOrder: Seq[String] = {
      val dependencies = resources.map { case (id, definition) =>
        val dependsOn = definition.fields.get("DependsOn").map(items(_).map(text)).getOrElse(Nil)
        val refs = references(definition.fields.getOrElse("Properties", JsObject())) ++ dependsOn
        val unresolved = refs.filterNot(r => resources.contains(r) || parameters.contains(r) || r.startsWith("AWS::"))
        if (unresolved.nonEmpty) throw templateError(s"Unresolved resource dependencies [${unresolved.mkString(", ")}] in the Resources block of the template")
        id -> refs.filter(resources.contains).toSet
      }
      val order = mutable.ListBuffer[String]()
      var remaining = dependencies.keys.toList.sorted
      while (remaining.nonEmpty) {
        val ready = remaining.filter(id => dependencies(id).forall(order.contains))
        if (ready.isEmpty) throw templateError(s"Circular dependency between resources: [${remaining.mkString(", ")}]")
        order ++= ready
        remaining = remaining.filterNot(ready.contains)
      }
      order.toList
    }

    /** The names a value refers to through Ref, Fn::GetAtt and Fn::Sub. */
    private def references(value: JsValue): Seq[String] = value match {
      case JsObject(f) if f.size == 1 && f.contains("Ref") => Seq(text(f("Ref")))
      case JsObject(f) if f.size == 1 && f.contains("Fn::GetAtt") => f("Fn::GetAtt") match {
        case JsArray(values) if values.nonEmpty => Seq(text(values.head))
        case JsString(s) => Seq(s.takeWhile(_ != '.'))
        case _ => Nil
      }
      case JsObject(f) if f.size == 1 && f.contains("Fn::Sub") =>
        val (pattern, variables) = f("Fn::Sub") match {
          case JsArray(Vector(JsString(s), JsObject(vars))) => (s, vars)
          case JsString(s) => (s, Map.empty[String, JsValue])
          case _ => ("", Map.empty[String, JsValue])
        }
        SubVariable.findAllMatchIn(pattern).map(_.group(1).takeWhile(_ != '.')).filterNot(variables.contains).toList ++
          variables.values.flatMap(references)
      case JsObject(f) => f.values.flatMap(references).toList
      case JsArray(values) => values.flatMap(references)
      case _ => Nil
    }
  }

  private val SubVariable = """\$\{([^!}][^}]*)\}""".r

  /** What a resource handler made: the stack resource and the values Fn::GetAtt reads. */
  case class Created(resource: StackResource, attributes: Map[String, JsValue])

  /**
   * Evaluates the intrinsic functions of a template value for one stack.
   */
  class Evaluator(template: Template, parameters: Map[String, JsValue], stack: Stack, state: RegionState) {
    val created = mutable.Map[String, Created]()
    private val conditionValues = mutable.Map[String, Boolean]()

    private val pseudo: Map[String, JsValue] = Map(
      "AWS::Region" -> JsString(state.region), "AWS::AccountId" -> JsString(state.accountId),
      "AWS::StackName" -> JsString(stack.name), "AWS::StackId" -> JsString(stack.id),
      "AWS::Partition" -> JsString("aws"), "AWS::URLSuffix" -> JsString("amazonaws.com"), "AWS::NoValue" -> NoValue)

    def condition(name: String): Boolean = conditionValues.getOrElseUpdate(name,
      truthy(eval(template.conditions.getOrElse(name, throw templateError(s"Unresolved condition dependency $name")))))

    private def truthy(value: JsValue): Boolean = text(value) == "true"

    def eval(value: JsValue): JsValue = value match {
      case JsObject(f) if f.size == 1 && (f.head._1 == "Ref" || f.head._1 == "Condition" || f.head._1.startsWith("Fn::")) =>
        intrinsic(f.head._1, f.head._2)
      case JsObject(f) => JsObject(f.map { case (k, v) => k -> eval(v) }.filter(_._2 != NoValue))
      case JsArray(values) => JsArray(values.map(eval).filter(_ != NoValue))
      case other => other
    }

    private def ref(name: String): JsValue = parameters.get(name).orElse(pseudo.get(name))
      .orElse(created.get(name).map(c => JsString(c.resource.physicalId)))
      .getOrElse(throw templateError(s"Unresolved resource dependency $name"))

    private def attribute(resource: String, name: String): JsValue = created.get(resource)
      .getOrElse(throw templateError(s"Unresolved resource dependency $resource"))
      .attributes.getOrElse(name, throw templateError(s"Template error: resource $resource does not support attribute type $name in Fn::GetAtt"))

    private def args(value: JsValue, n: Int, function: String): Vector[JsValue] = value match {
      case JsArray(values) if values.size == n => values
      case _ => throw templateError(s"Template error: $function requires $n arguments")
    }

    private def intrinsic(function: String, argument: JsValue): JsValue = function match {
      case "Ref" => ref(text(eval(argument)))
      case "Condition" => JsBoolean(condition(text(argument)))
      case "Fn::GetAtt" => argument match {
        case JsString(s) => attribute(s.takeWhile(_ != '.'), s.dropWhile(_ != '.').drop(1))
        case _ => val Vector(r, a) = args(argument, 2, function); attribute(text(r), text(eval(a)))
      }
      case "Fn::Join" =>
        val Vector(delimiter, list) = args(argument, 2, function)
        JsString(items(eval(list)).map(text).mkString(text(delimiter)))
      case "Fn::Select" =>
        val Vector(index, list) = args(argument, 2, function)
        val values = items(eval(list))
        Try(values(text(eval(index)).toInt)).getOrElse(throw templateError("Template error: Fn::Select cannot select nonexistent value at index"))
      case "Fn::Split" =>
        val Vector(delimiter, source) = args(argument, 2, function)
        JsArray(text(eval(source)).split(Pattern.quote(text(delimiter)), -1).map(s => JsString(s): JsValue).toVector)
      case "Fn::Sub" =>
        val (pattern, variables) = argument match {
          case JsString(s) => (s, Map.empty[String, JsValue])
          case _ =>
            val Vector(s, vars) = args(argument, 2, function)
            (text(s), vars.asJsObject.fields.map { case (k, v) => k -> eval(v) })
        }
        val substituted = SubVariable.replaceAllIn(pattern, m => {
          val name = m.group(1)
          val value = variables.getOrElse(name,
            if (name.contains('.') && !name.startsWith("AWS::")) attribute(name.takeWhile(_ != '.'), name.dropWhile(_ != '.').drop(1))
            else ref(name))
          java.util.regex.Matcher.quoteReplacement(text(value))
        })
        JsString(substituted.replace("${!", "${"))
      case "Fn::If" =>
        val Vector(name, whenTrue, whenFalse) = args(argument, 3, function)
        if (condition(text(name))) eval(whenTrue) else eval(whenFalse)
      case "Fn::Equals" =>
        val Vector(a, b) = args(argument, 2, function)
        JsBoolean(text(eval(a)) == text(eval(b)))
      case "Fn::Not" => JsBoolean(!truthy(eval(items(argument).head)))
      case "Fn::And" => JsBoolean(items(argument).forall(v => truthy(eval(v))))
      case "Fn::Or" => JsBoolean(items(argument).exists(v => truthy(eval(v))))
      case "Fn::FindInMap" =>
        val Vector(map, first, second) = args(argument, 3, function)
        val found = for {
          m <- template.mappings.get(text(eval(map)))
          level <- m.fields.get(text(eval(first)))
          value <- level.asJsObject.fields.get(text(eval(second)))
        } yield value
        found.getOrElse(throw templateError(s"Template error: Unable to get mapping for ${text(map)}::${text(eval(first))}::${text(eval(second))}"))
      // The argument is ignored and the region state's zones are always returned, unlike
      // CloudFormation, which takes the region named by the argument (an empty string meaning the
      // stack's region).
      case "Fn::GetAZs" => JsArray(state.availabilityZones.map(z => JsString(z): JsValue).toVector)
      case "Fn::Base64" => JsString(Base64.getEncoder.encodeToString(text(eval(argument)).getBytes("UTF-8")))
      // Functions such as Fn::ImportValue, Fn::Cidr and Fn::Length, which CloudFormation supports,
      // fail here as template errors.
      case other => throw templateError(s"Template error: function $other is not supported")
    }
  }

  /** Typed reads of evaluated resource properties. */
  case class Props(json: JsObject) {
    def str(key: String): Option[String] = json.fields.get(key).map(text).filter(_.nonEmpty)

    def required(key: String): String = str(key).getOrElse(throw new SimplicatorException(s"Property $key cannot be empty."))

    def strs(key: String): Seq[String] = json.fields.get(key).map(items(_).map(text)).getOrElse(Nil)

    def int(key: String): Option[Int] = str(key).map(v => Try(v.toInt).getOrElse(throw new SimplicatorException(s"Value of property $key must be a number")))

    def bool(key: String): Option[Boolean] = str(key).map(_.toBoolean)

    def objects(key: String): Seq[Props] = json.fields.get(key).map(items(_).collect { case o: JsObject => Props(o) }).getOrElse(Nil)

    def tags: Map[String, String] = objects("Tags").map(t => t.required("Key") -> t.str("Value").getOrElse("")).toMap
  }

  def volumeType(name: String): VolumeType.Value = VolumeType.values.find(_.toString == name)
    .getOrElse(throw AwsErrors.ec2("InvalidParameterValue", s"Value ($name) for parameter volumeType is invalid."))

  def rules(group: SecurityGroup, props: Seq[Props], peerKeys: Seq[String]): Seq[SgRule] = props.flatMap { p =>
    val peers = (Seq("CidrIp", "CidrIpv6") ++ peerKeys).flatMap(p.str)
    if (peers.isEmpty) throw new SimplicatorException(s"A rule of ${group.id} names no peer")
    peers.map(peer => SgRule.normalized(p.required("IpProtocol"), p.int("FromPort").getOrElse(-1), p.int("ToPort").getOrElse(-1), peer))
  }
}

/**
 * Creates and deletes the resources of one stack in the region's state.
 */
private class Resources(state: RegionState, account: Account, stack: Stack, logicalId: String) {

  import CloudFormation._

  private def stackTags = Map("aws:cloudformation:stack-name" -> stack.name, "aws:cloudformation:stack-id" -> stack.id,
    "aws:cloudformation:logical-id" -> logicalId)

  private def generatedName = s"${stack.name}-$logicalId-${Ids.upper(12)}"

  private def done(resourceType: String, physicalId: String, attributes: Map[String, JsValue] = Map.empty,
                   detail: Map[String, String] = Map.empty) =
    Created(StackResource(logicalId, resourceType, physicalId, detail), attributes)

  private def privateDns(ip: String) =
    s"ip-${ip.replace('.', '-')}.${if (state.region == "us-east-1") "ec2.internal" else s"${state.region}.compute.internal"}"

  private def groupIds(p: Props, vpcId: String): Seq[String] = p.strs("SecurityGroupIds") ++ p.strs("GroupSet") ++
    p.strs("SecurityGroups").map(name => state.securityGroups.values.find(g => g.name == name && g.vpcId == vpcId).map(_.id)
      .getOrElse(throw AwsErrors.ec2("InvalidGroup.NotFound", s"The security group '$name' does not exist in VPC '$vpcId'")))

  private def interfaceOf(p: Props, fallbackSubnet: => Subnet, fallbackGroups: Seq[String]): (NetworkInterface, Boolean) =
    p.str("NetworkInterfaceId") match {
      case Some(id) => (state.networkInterface(id), p.bool("DeleteOnTermination").getOrElse(false))
      case None =>
        val subnet = p.str("SubnetId").map(state.subnet).getOrElse(fallbackSubnet)
        val groups = groupIds(p, subnet.vpcId)
        (newInterface(p, subnet, if (groups.isEmpty) fallbackGroups else groups), p.bool("DeleteOnTermination").getOrElse(true))
    }

  private def newInterface(p: Props, subnet: Subnet, groups: Seq[String]): NetworkInterface = {
    val addresses = p.objects("PrivateIpAddresses")
    val primary = p.str("PrivateIpAddress").orElse(addresses.find(_.bool("Primary").contains(true)).flatMap(_.str("PrivateIpAddress")))
    val secondary = addresses.filterNot(_.bool("Primary").contains(true)).flatMap(_.str("PrivateIpAddress"))
    state.createNetworkInterface(subnet, groups, primary, secondary, p.int("SecondaryPrivateIpAddressCount").getOrElse(0),
      p.str("Description").getOrElse(""))
  }

  def create(resourceType: String, p: Props): Created = resourceType match {
    case "AWS::EC2::Instance" =>
      val nics = p.objects("NetworkInterfaces").sortBy(_.int("DeviceIndex").getOrElse(0))
      val first = nics.find(_.int("DeviceIndex").getOrElse(0) == 0)
      val subnet = p.str("SubnetId").map(state.subnet)
        .orElse(first.flatMap(n => n.str("NetworkInterfaceId").map(state.networkInterface(_).subnet).orElse(n.str("SubnetId").map(state.subnet))))
        .getOrElse {
          val zone = p.str("AvailabilityZone").getOrElse(state.availabilityZones.head)
          state.subnets.values.find(s => s.defaultForAz && s.availabilityZone == zone)
            .getOrElse(throw AwsErrors.ec2("InvalidParameterValue", s"Invalid availability zone: [$zone]"))
        }
      val vpc = state.vpc(subnet.vpcId)
      val groups = groupIds(p, vpc.id)
      val blockDevices = p.objects("BlockDeviceMappings").flatMap { m =>
        m.objects("Ebs").headOption.map { ebs =>
          val size = ebs.int("VolumeSize").orElse(ebs.str("SnapshotId").map(state.snapshot(_).sizeGiB)).getOrElse(8)
          (m.required("DeviceName"), size, volumeType(ebs.str("VolumeType").getOrElse("gp2")), ebs.bool("Encrypted").getOrElse(false),
            ebs.str("KmsKeyId"), ebs.bool("DeleteOnTermination").getOrElse(true))
        }
      }
      val tenancy = if (vpc.tenancy == "dedicated") "dedicated" else p.str("Tenancy").getOrElse("default")
      val instance = state.launchInstance(p.required("ImageId"), p.str("InstanceType").getOrElse("m1.small"), subnet, p.str("KeyName"), tenancy,
        first.map(interfaceOf(_, subnet, groups)).getOrElse((newInterface(p, subnet, groups), true)), blockDevices)
      try {
        nics.filterNot(first.contains).foreach { n =>
          val (eni, deletes) = interfaceOf(n, subnet, groups)
          try state.attachNetworkInterface(eni, instance, n.int("DeviceIndex").getOrElse(1), deletes) catch {
            case e: Exception => if (n.str("NetworkInterfaceId").isEmpty) state.networkInterfaces -= eni.id; throw e
          }
        }
        instance.disableApiTermination = p.bool("DisableApiTermination").getOrElse(false)
        instance.instanceProfileArn = p.str("IamInstanceProfile").map(n => if (n.startsWith("arn:")) n else s"arn:aws:iam::${state.accountId}:instance-profile/$n")
        instance.tags = p.tags ++ stackTags
      } catch {
        case e: Exception => state.terminate(instance); throw e
      }
      // PublicDnsName is always an empty string here, whereas CloudFormation returns the
      // instance's public DNS name when it has one.
      done(resourceType, instance.id, Map("PrivateIp" -> JsString(instance.privateIp), "PrivateDnsName" -> JsString(privateDns(instance.privateIp)),
        "AvailabilityZone" -> JsString(subnet.availabilityZone), "PublicDnsName" -> JsString("")))

    case "AWS::EC2::NetworkInterface" =>
      val subnet = state.subnet(p.required("SubnetId"))
      val eni = newInterface(p, subnet, groupIds(p, subnet.vpcId))
      eni.tags = p.tags ++ stackTags
      done(resourceType, eni.id, Map("PrimaryPrivateIpAddress" -> JsString(eni.primaryIp),
        "SecondaryPrivateIpAddresses" -> JsArray(eni.secondaryIps.map(ip => JsString(ip): JsValue).toVector)))

    case "AWS::EC2::NetworkInterfaceAttachment" =>
      val eni = state.networkInterface(p.required("NetworkInterfaceId"))
      val instance = state.instance(p.required("InstanceId"))
      state.attachNetworkInterface(eni, instance, p.required("DeviceIndex").toInt, p.bool("DeleteOnTermination").getOrElse(true))
      done(resourceType, Ids.ec2("eni-attach"), detail = Map("eni" -> eni.id, "instance" -> instance.id))

    case "AWS::EC2::Volume" =>
      val size = p.int("Size").orElse(p.str("SnapshotId").map(state.snapshot(_).sizeGiB))
        .getOrElse(throw new SimplicatorException("Property Size cannot be empty."))
      val volume = state.createVolume(size, p.required("AvailabilityZone"), volumeType(p.str("VolumeType").getOrElse("gp2")),
        p.bool("Encrypted").getOrElse(false), p.str("KmsKeyId"), p.str("SnapshotId"))
      volume.autoEnableIO = p.bool("AutoEnableIO").getOrElse(false)
      volume.tags = p.tags ++ stackTags
      done(resourceType, volume.id)

    case "AWS::EC2::VolumeAttachment" =>
      val volume = state.volume(p.required("VolumeId"))
      val instance = state.instance(p.required("InstanceId"))
      state.attachVolume(volume, instance, p.required("Device"))
      done(resourceType, Ids.ec2("vol-attach"), detail = Map("volume" -> volume.id, "instance" -> instance.id))

    case "AWS::EC2::SecurityGroup" =>
      val vpcId = p.str("VpcId").getOrElse(state.defaultVpc.id)
      state.vpc(vpcId)
      val name = p.str("GroupName").getOrElse(generatedName)
      if (state.securityGroups.values.exists(g => g.vpcId == vpcId && g.name == name))
        throw AwsErrors.ec2("InvalidGroup.Duplicate", s"The security group '$name' already exists for VPC '$vpcId'")
      val group = new SecurityGroup(Ids.ec2("sg"), name, p.required("GroupDescription"), vpcId)
      group.ingress ++= rules(group, p.objects("SecurityGroupIngress"), Seq("SourceSecurityGroupId"))
      val egress = rules(group, p.objects("SecurityGroupEgress"), Seq("DestinationSecurityGroupId"))
      if (egress.nonEmpty) { group.egress.clear(); group.egress ++= egress }
      group.tags = p.tags ++ stackTags
      state.securityGroups(group.id) = group
      done(resourceType, group.id, Map("GroupId" -> JsString(group.id), "VpcId" -> JsString(vpcId)))

    case "AWS::EC2::SecurityGroupIngress" | "AWS::EC2::SecurityGroupEgress" =>
      val group = state.securityGroup(p.required("GroupId"))
      val ingress = resourceType.endsWith("Ingress")
      val rule = rules(group, Seq(p), Seq(if (ingress) "SourceSecurityGroupId" else "DestinationSecurityGroupId")).head
      val set = if (ingress) group.ingress else group.egress
      if (set(rule)) throw rule.duplicate(ingress)
      set += rule
      done(resourceType, generatedName, detail = Map("group" -> group.id, "rule" -> rule.productIterator.mkString("|")))

    case "AWS::EC2::Route" =>
      val table = state.routeTable(p.required("RouteTableId"))
      val destination = p.required("DestinationCidrBlock")
      if (table.routes.exists(_.destination == destination))
        throw AwsErrors.ec2("RouteAlreadyExists", s"The route identified by $destination already exists.")
      val instanceId = p.str("InstanceId").map(state.instance(_).id)
        .orElse(p.str("NetworkInterfaceId").flatMap(state.networkInterface(_).attachment.map(_._1)))
      val target = instanceId.orElse(p.str("NetworkInterfaceId")).orElse(p.str("GatewayId"))
        .getOrElse(throw new SimplicatorException("A route needs a target"))
      table.routes += new RouteEntry(destination, target, instanceId)
      done(resourceType, generatedName, detail = Map("table" -> table.id, "destination" -> destination))

    case "AWS::IAM::Role" =>
      val name = p.str("RoleName").getOrElse(generatedName)
      if (account.roles.contains(name)) throw AwsErrors("AmazonIdentityManagement", 409, "EntityAlreadyExists", s"Role with name $name already exists.")
      val arn = s"arn:aws:iam::${state.accountId}:role${p.str("Path").getOrElse("/")}$name"
      account.roles(name) = arn
      done(resourceType, name, Map("Arn" -> JsString(arn), "RoleId" -> JsString("AROA" + Ids.upper(17))))

    case "AWS::IAM::InstanceProfile" =>
      val name = p.str("InstanceProfileName").getOrElse(generatedName)
      // Only a name and ARN are produced: the Roles property is ignored, nothing is recorded in
      // the account, and delete does nothing for this type, unlike IAM, which creates the profile
      // and adds the roles to it.
      done(resourceType, name, Map("Arn" -> JsString(s"arn:aws:iam::${state.accountId}:instance-profile${p.str("Path").getOrElse("/")}$name")))

    case _ => done(resourceType, generatedName)
  }

  /** Deletes what the resource created; what is already gone is skipped. */
  def delete(resource: StackResource): Unit = {
    val id = resource.physicalId
    val detail = resource.detail
    resource.resourceType match {
      case "AWS::EC2::Instance" => state.instances.get(id).foreach(state.terminate)
      case "AWS::EC2::NetworkInterface" => state.networkInterfaces.get(id).foreach { eni =>
        eni.attachment.filter(_._2 == 0).flatMap(a => state.instances.get(a._1)).filter(_.state != Messages.InstanceState.terminated).foreach { i =>
          throw AwsErrors.ec2("OperationNotPermitted", s"The network interface at device index 0 of ${i.id} cannot be detached.")
        }
        state.networkInterfaces -= id
      }
      case "AWS::EC2::NetworkInterfaceAttachment" =>
        state.networkInterfaces.get(detail("eni")).filter(_.attachment.exists(_._1 == detail("instance"))).foreach(_.attachment = None)
      case "AWS::EC2::Volume" => state.volumes.get(id).foreach { v =>
        if (v.attachment.isDefined) throw AwsErrors.ec2("VolumeInUse", s"Volume $id is currently attached to ${v.attachment.get.instanceId}")
        state.volumes -= id
      }
      case "AWS::EC2::VolumeAttachment" =>
        state.volumes.get(detail("volume")).filter(_.attachment.exists(_.instanceId == detail("instance"))).foreach(_.attachment = None)
      case "AWS::EC2::SecurityGroup" => state.securityGroups.get(id).foreach(state.deleteSecurityGroup)
      case "AWS::EC2::SecurityGroupIngress" | "AWS::EC2::SecurityGroupEgress" => state.securityGroups.get(detail("group")).foreach { g =>
        val Array(protocol, from, to, peer) = detail("rule").split('|')
        (if (resource.resourceType.endsWith("Ingress")) g.ingress else g.egress) -= SgRule(protocol, from.toInt, to.toInt, peer)
      }
      case "AWS::EC2::Route" => state.routeTables.get(detail("table")).foreach(t => t.routes --= t.routes.filter(_.destination == detail("destination")))
      case "AWS::IAM::Role" => account.roles -= id
      case _ =>
    }
  }
}
