/*
 * Part of the Azure stand-in (replaces Azure Resource Manager's template deployments): a deployment
 * is made from the JSON template and parameters the program sends. The parameters are checked
 * against the template (unknown, missing, allowedValues), the template language's expressions are
 * evaluated ("[...]" strings: parameters, variables, concat, copyIndex, int, string, resourceId,
 * resourceGroup, subscription, equals, add, toLower, with property access), resource and property
 * copy loops are expanded and the resources are created in the order their dependsOn gives:
 * network security groups, network interfaces, virtual machines and storage accounts, in the
 * resource group's state (AzureCloud). A template or parameter error refuses the deployment (400
 * InvalidTemplate); a resource that cannot be created fails it, its operation carrying the reason,
 * and no later resource is created. The outputs are evaluated once all resources exist.
 */
package stubs.azure

import spray.json._
import stubs.azure.AzureCloud._

import scala.util.Try

class Templates(cloud: AzureCloud) {

  private def invalidTemplate(message: String): Nothing = fail(400, "InvalidTemplate", s"Deployment template validation failed: '$message'.")

  private def text(v: JsValue): String = v match {
    case JsString(s) => s
    case JsNull => ""
    case other => other.toString
  }

  private case class Scope(group: Group, parameters: Map[String, JsValue], variables: Map[String, JsValue], loops: Map[String, Int], index: Option[Int])

  private case class Instance(definition: JsObject, scope: Scope, resourceType: String, name: String, loop: Option[String], dependsOn: Seq[String])

  /**
   * Makes the deployment and its resources; parameters are the values the program passes.
   */
  def deploy(group: Group, name: String, template: JsObject, parameters: Map[String, JsValue]): Deployment = {
    val declared = template.fields.get("parameters").map(_.asJsObject.fields).getOrElse(Map.empty)
    val unknown = parameters.keySet.filterNot(declared.contains)
    if (unknown.nonEmpty) invalidTemplate(s"The template parameters '${unknown.mkString(", ")}' in the parameters file are not valid; they are not " +
      s"present in the original template and can therefore not be provided at deployment time. The only supported parameters for this template are '${declared.keys.mkString(", ")}'")
    val empty = Scope(group, Map.empty, Map.empty, Map.empty, None)
    val values = declared.map { case (p, definition) =>
      val fields = definition.asJsObject.fields
      val value = parameters.get(p).orElse(fields.get("defaultValue").map(eval(_, empty)))
        .getOrElse(invalidTemplate(s"The value for the template parameter '$p' is not provided"))
      fields.get("allowedValues").collect { case JsArray(allowed) => allowed } foreach { allowed =>
        if (!allowed.contains(value)) invalidTemplate(s"The provided value '${text(value)}' for the template parameter '$p' is not valid. " +
          s"The parameter value is not part of the allowed value(s): '${allowed.map(text).mkString(",")}'")
      }
      p -> value
    }
    val variables = template.fields.get("variables").map(_.asJsObject.fields).getOrElse(Map.empty)
    val top = Scope(group, values, variables, Map.empty, None)
    val instances = template.fields.get("resources").collect { case JsArray(rs) => rs }.getOrElse(Vector.empty).flatMap(r => expand(r.asJsObject, top))
    val ordered = order(instances)

    val deployment = new Deployment(cloud.resourceId(group, "Microsoft.Resources/deployments", name), name,
      declared.toSeq.map { case (p, d) =>
        val kind = d.asJsObject.fields.get("type").map(text).getOrElse("string")
        (p, kind.head.toUpper + kind.tail, if (kind.equalsIgnoreCase("securestring")) None else Some(text(values(p))))
      })
    group.deployments(name.toLowerCase) = deployment
    // Resources are created one at a time in dependency order, and the first failure ends the
    // loop; Azure Resource Manager instead deploys resources that have no dependency between them
    // in parallel.
    val failed = ordered.find { instance =>
      val created = Try(create(instance))
      deployment.operations += Operation(instance.name, instance.resourceType, if (created.isSuccess) "Succeeded" else "Failed",
        created.getOrElse(created.failed.toOption.collect { case e: AzureError => e.code }.getOrElse("InternalServerError")),
        created.failed.toOption.map {
          case e: AzureError => e
          case e => AzureError(500, "InternalServerError", String.valueOf(e.getMessage))
        })
      created.isFailure
    }
    deployment.state = if (failed.isEmpty) "Succeeded" else "Failed"
    if (failed.isEmpty) deployment.outputs = template.fields.get("outputs").map(_.asJsObject.fields).getOrElse(Map.empty).map { case (k, o) =>
      k -> JsObject("type" -> o.asJsObject.fields.getOrElse("type", JsString("string")), "value" -> eval(o.asJsObject.fields.getOrElse("value", JsNull), top))
    }
    deployment.timestamp = timestamp()
    deployment
  }

  private def expand(definition: JsObject, top: Scope): Seq[Instance] = {
    def instance(scope: Scope, loop: Option[String]) = Instance(definition, scope, text(eval(definition.fields.getOrElse("type", JsNull), scope)),
      text(eval(definition.fields.getOrElse("name", JsNull), scope)), loop,
      definition.fields.get("dependsOn").collect { case JsArray(ds) => ds.map(d => text(eval(d, scope))) }.getOrElse(Nil))
    definition.fields.get("copy") match {
      case Some(copy: JsObject) =>
        val loop = copy.fields.get("name").map(text).getOrElse(invalidTemplate("A copy loop has no name"))
        val count = Try(text(eval(copy.fields.getOrElse("count", JsNull), top)).toInt).getOrElse(invalidTemplate(s"The count of copy loop '$loop' is not a number"))
        (0 until count).map(i => instance(top.copy(loops = top.loops + (loop -> i), index = Some(i)), Some(loop)))
      case _ => Seq(instance(top, None))
    }
  }

  private def order(instances: Seq[Instance]): Seq[Instance] = {
    def satisfies(dependency: String, i: Instance) = i.loop.exists(_.equalsIgnoreCase(dependency)) || dependency.equalsIgnoreCase(i.name) ||
      dependency.toLowerCase.endsWith(s"/${i.resourceType}/${i.name}".toLowerCase)
    instances.foreach(i => i.dependsOn.find(d => !instances.exists(satisfies(d, _)))
      .foreach(d => invalidTemplate(s"The resource '$d' is not defined in the template")))
    var done = Seq[Instance]()
    while (done.size < instances.size) {
      val ready = instances.filter(i => !done.contains(i) && i.dependsOn.forall(d => instances.filter(satisfies(d, _)).forall(done.contains)))
      if (ready.isEmpty) invalidTemplate("Circular dependency detected on resources")
      done ++= ready
    }
    done
  }

  // <editor-fold desc="Resources">

  private def field(o: JsValue, path: String*): Option[JsValue] =
    path.foldLeft(Option(o)) { case (v, key) => v.collect { case JsObject(fields) => fields.get(key) }.flatten }.filterNot(_ == JsNull)

  private def tags(o: JsValue): Map[String, String] = field(o, "tags").collect { case JsObject(t) => t.mapValues(text).toMap }.getOrElse(Map.empty)

  /** Creates the instance's resource and answers the operation's status code. */
  private def create(instance: Instance): String = {
    val r = eval(JsObject(instance.definition.fields - "copy" - "dependsOn"), instance.scope)
    val group = instance.scope.group
    val location = field(r, "location").map(text).getOrElse(fail(400, "LocationRequired", s"The location property is required for resource ${instance.name}."))
    instance.resourceType.toLowerCase match {
      case "microsoft.network/networksecuritygroups" =>
        cloud.createSecurityGroup(group, instance.name, location, tags(r), field(r, "properties", "securityRules").collect { case a: JsArray => a }.getOrElse(JsArray()))
      case "microsoft.network/networkinterfaces" =>
        val configurations = field(r, "properties", "ipConfigurations").collect { case JsArray(cs) => cs }.getOrElse(Vector.empty).map { c =>
          (field(c, "name").map(text).getOrElse("ipconfig1"), field(c, "properties", "subnet", "id").map(text).getOrElse(invalid("An IP configuration names no subnet.")),
            field(c, "properties", "privateIPAllocationMethod").map(text).getOrElse("Dynamic"), field(c, "properties", "privateIPAddress").map(text))
        }
        cloud.createInterface(group, instance.name, location, configurations, field(r, "properties", "networkSecurityGroup", "id").map(text),
          field(r, "properties", "primary").contains(JsBoolean(true)))
      case "microsoft.compute/virtualmachines" =>
        val storage = field(r, "properties", "storageProfile").getOrElse(invalid("The virtual machine has no storage profile."))
        if (!field(storage, "osDisk", "createOption").map(text).exists(_.equalsIgnoreCase("FromImage")) || field(storage, "imageReference").isEmpty)
          invalid("The operating-system disk must be created from an image reference.")
        val disks = field(storage, "dataDisks").collect { case JsArray(ds) => ds }.getOrElse(Vector.empty).map(dataDisk)
        val nics = field(r, "properties", "networkProfile", "networkInterfaces").collect { case JsArray(ns) => ns }.getOrElse(Vector.empty)
          .map(n => (field(n, "id").map(text).getOrElse(invalid("A network interface reference has no id.")), field(n, "properties", "primary").contains(JsBoolean(true))))
        cloud.createMachine(group, instance.name, location, tags(r), field(r, "properties", "hardwareProfile", "vmSize").map(text).getOrElse(invalid("The VM size is required.")),
          field(r, "plan"), field(storage, "imageReference").get,
          (field(storage, "osDisk", "name").map(text).getOrElse("osdisk"), field(storage, "osDisk", "vhd", "uri").map(text).getOrElse(invalid("The operating-system disk has no VHD address."))),
          disks, nics,
          field(r, "properties", "diagnosticsProfile", "bootDiagnostics").filter(d => field(d, "enabled").contains(JsBoolean(true))).flatMap(field(_, "storageUri")).map(text),
          field(r, "properties", "osProfile", "computerName").map(text).getOrElse(instance.name),
          field(r, "properties", "osProfile", "adminUsername").map(text).getOrElse(invalid("The admin user name is required.")))
      case "microsoft.storage/storageaccounts" =>
        cloud.createAccount(group, instance.name, location, tags(r),
          field(r, "sku", "name").orElse(field(r, "properties", "accountType")).map(text).getOrElse(invalid("The storage account's SKU is required.")),
          field(r, "properties", "encryption", "services", "blob", "enabled").contains(JsBoolean(true)))
      // Only the four resource types matched above can be created in this stub. Azure Resource
      // Manager deploys any type whose provider is registered for the subscription, and answers
      // NoRegisteredProviderFound only when it is not.
      case other => fail(400, "NoRegisteredProviderFound", s"No registered resource provider found for resource type '$other'.")
    }
    "Created"
  }

  /** A data disk as a template or a machine document writes it. */
  def dataDisk(d: JsValue): DataDisk = new DataDisk(
    field(d, "name").map(text).getOrElse(invalid("A data disk has no name.")),
    field(d, "lun").map(v => Try(text(v).toInt).getOrElse(invalid(s"LUN ${text(v)} is not a number."))).getOrElse(invalid("A data disk has no LUN.")),
    field(d, "diskSizeGB").map(v => Try(text(v).toInt).getOrElse(invalid(s"Disk size ${text(v)} is not a number."))).getOrElse(1023),
    field(d, "vhd", "uri").map(text).getOrElse(invalid("A data disk has no VHD address.")),
    field(d, "createOption").map(text).getOrElse("Empty"),
    field(d, "caching").map(text).getOrElse("None"))

  // </editor-fold>

  // <editor-fold desc="Expressions">

  private def eval(value: JsValue, scope: Scope): JsValue = value match {
    case JsString(s) if s.startsWith("[[") => JsString(s.tail)
    case JsString(s) if s.startsWith("[") && s.endsWith("]") => new Expression(s.substring(1, s.length - 1), scope).parse()
    case JsObject(fields) =>
      val loops = fields.get("copy").collect { case JsArray(ls) => ls }.getOrElse(Vector.empty).map { l =>
        val loop = field(l, "name").map(text).getOrElse(invalidTemplate("A property copy loop has no name"))
        val count = Try(text(eval(field(l, "count").getOrElse(JsNull), scope)).toInt).getOrElse(invalidTemplate(s"The count of copy loop '$loop' is not a number"))
        loop -> JsArray((0 until count).map(i => eval(field(l, "input").getOrElse(JsNull), scope.copy(loops = scope.loops + (loop -> i)))).toVector)
      }
      JsObject((fields - "copy").map { case (k, v) => k -> eval(v, scope) } ++ loops)
    case JsArray(items) => JsArray(items.map(eval(_, scope)))
    case other => other
  }

  private class Expression(source: String, scope: Scope) {
    private var pos = 0

    private def error(message: String): Nothing = invalidTemplate(s"The template language expression '$source' is not valid: $message")

    private def spaces(): Unit = while (pos < source.length && source(pos).isWhitespace) pos += 1

    private def expect(c: Char): Unit = {
      spaces()
      if (pos >= source.length || source(pos) != c) error(s"'$c' expected at position $pos")
      pos += 1
    }

    def parse(): JsValue = {
      val v = expression()
      spaces()
      if (pos != source.length) error(s"unexpected text at position $pos")
      v
    }

    private def expression(): JsValue = {
      var v = primary()
      spaces()
      while (pos < source.length && (source(pos) == '.' || source(pos) == '[')) {
        if (source(pos) == '.') {
          pos += 1
          val name = identifier()
          v = v.asJsObject.fields.getOrElse(name, error(s"the property '$name' does not exist"))
        } else {
          pos += 1
          val index = expression()
          expect(']')
          v = (v, index) match {
            case (JsArray(items), JsNumber(i)) => items.lift(i.toInt).getOrElse(error(s"index $i is out of range"))
            case (JsObject(fields), JsString(k)) => fields.getOrElse(k, error(s"the property '$k' does not exist"))
            case _ => error("an index applies to an array or an object")
          }
        }
        spaces()
      }
      v
    }

    private def identifier(): String = {
      spaces()
      val start = pos
      while (pos < source.length && (source(pos).isLetterOrDigit || source(pos) == '_')) pos += 1
      if (start == pos) error(s"a name expected at position $pos")
      source.substring(start, pos)
    }

    private def primary(): JsValue = {
      spaces()
      if (pos >= source.length) error("an expression expected")
      source(pos) match {
        case '\'' =>
          val out = new StringBuilder
          pos += 1
          while (pos < source.length && !(source(pos) == '\'' && !source.startsWith("''", pos))) {
            if (source.startsWith("''", pos)) pos += 1
            out += source(pos)
            pos += 1
          }
          expect('\'')
          JsString(out.toString)
        case c if c.isDigit || c == '-' =>
          val start = pos
          pos += 1
          while (pos < source.length && source(pos).isDigit) pos += 1
          JsNumber(source.substring(start, pos).toInt)
        case _ =>
          val name = identifier()
          expect('(')
          spaces()
          val args = if (source.startsWith(")", pos)) Nil else {
            val first = expression()
            spaces()
            var rest = Vector[JsValue]()
            while (source.startsWith(",", pos)) { pos += 1; rest :+= expression(); spaces() }
            first +: rest
          }
          expect(')')
          call(name, args)
      }
    }

    private def call(name: String, args: Seq[JsValue]): JsValue = (name.toLowerCase, args) match {
      case ("parameters", Seq(JsString(p))) => scope.parameters.getOrElse(p, error(s"the template parameter '$p' is not found"))
      case ("variables", Seq(JsString(v))) => eval(scope.variables.getOrElse(v, error(s"the template variable '$v' is not found")), scope)
      case ("concat", items) if items.nonEmpty && items.forall(_.isInstanceOf[JsArray]) => JsArray(items.flatMap(_.asInstanceOf[JsArray].elements).toVector)
      case ("concat", items) => JsString(items.map(text).mkString)
      case ("copyindex", Nil) => JsNumber(scope.index.getOrElse(error("copyIndex is used outside a copy loop")))
      case ("copyindex", Seq(JsNumber(offset))) => JsNumber(scope.index.getOrElse(error("copyIndex is used outside a copy loop")) + offset.toInt)
      case ("copyindex", JsString(loop) +: offset) =>
        JsNumber(scope.loops.getOrElse(loop, error(s"the copy loop '$loop' is not found")) + offset.headOption.map(text(_).toInt).getOrElse(0))
      case ("int", Seq(v)) => JsNumber(Try(text(v).trim.toInt).getOrElse(error(s"'${text(v)}' is not an integer")))
      case ("string", Seq(v)) => JsString(text(v))
      case ("tolower", Seq(v)) => JsString(text(v).toLowerCase)
      case ("equals", Seq(a, b)) => JsBoolean(a == b)
      case ("add", Seq(JsNumber(a), JsNumber(b))) => JsNumber(a + b)
      // In this stub, resourceGroup() gives only id, name and location. In Azure Resource Manager
      // the object also carries type and properties (with provisioningState), and tags and
      // managedBy where they are set.
      case ("resourcegroup", Nil) =>
        JsObject("id" -> JsString(s"/subscriptions/${cloud.subscription}/resourceGroups/${scope.group.name}"), "name" -> JsString(scope.group.name),
          "location" -> JsString(scope.group.location))
      // In this stub, subscription() gives only id and subscriptionId. In Azure Resource Manager
      // it also carries tenantId and displayName.
      case ("subscription", Nil) => JsObject("id" -> JsString(s"/subscriptions/${cloud.subscription}"), "subscriptionId" -> JsString(cloud.subscription))
      case ("resourceid", all) =>
        val values = all.map(text)
        val typeAt = values.indexWhere(_.contains('/'))
        if (typeAt < 0 || typeAt > 2) error("resourceId needs a resource type")
        val groupName = if (typeAt >= 1) values(typeAt - 1) else scope.group.name
        val subscription = if (typeAt == 2) values.head else cloud.subscription
        val parts = values(typeAt).split('/')
        val names = values.drop(typeAt + 1)
        if (names.size != parts.length - 1) error(s"resourceId of type '${values(typeAt)}' needs ${parts.length - 1} name(s)")
        JsString(s"/subscriptions/$subscription/resourceGroups/$groupName/providers/${parts.head}/" +
          parts.tail.zip(names).map { case (t, n) => s"$t/$n" }.mkString("/"))
      // Any template function not matched above is refused here as not valid, for example
      // uniqueString, reference or if. Azure Resource Manager evaluates these functions.
      case _ => error(s"the template function '$name' is not valid with ${args.size} argument(s)")
    }
  }

  // </editor-fold>
}
