/*
 * Defines the hook that wraps a request's result future for auditing, plus a shared builder that
 * turns request parameters, destination and outcome into a scrubbed JSON description string.
 */
package com.soltevo.oncloud.simplicator.audit

import scala.concurrent.{ExecutionContext, Future}
import akka.actor.ActorSystem
import com.soltevo.oncloud.common.SecretKeeper
import com.soltevo.oncloud.simplicator.auto.JsonSupport
import spray.http.HttpResponse
import spray.json._
import spray.json.DefaultJsonProtocol._

trait OnCompletionHook {
  def onComplete[T](action: String, parameters: JsValue, destinationIdentifier: Option[(String, Any)],
                    executionContext: ExecutionContext,
                    actorSystem: ActorSystem): Future[T] => Future[T]
}

object OnCompletionHook {

  /**
   * Parameters must be a JSON object or asJsObject throws; keys added later overwrite earlier
   * ones, so a destination or result key equal to a parameter name replaces that parameter.
   */
  def requestDescriptor(parameters: JsValue, destinationIdentifier: Option[(String, Any)], result: (String, Any)): String = {

    /**
      * @return descriptor without the `template` attribute
      */
    def excludeTemplate(descriptor: Map[String, JsValue]) = descriptor.filter(_._1 != "template")

    /**
      * @return Json string version of result if valuable, None otherwise
      */
    def resultAsString: Option[String] = {
      // Http response are not really valuable in audit ...
      result._2 match {
        case x: HttpResponse => None
        case _ =>
          val resultString = JsonSupport.toJson(result._2)
          // A serialized empty string counts as no result, so the key is left out.
          if (resultString != "\"\"") Some(resultString) else None
      }
    }

    // Add destination identifier descriptor and result in result (if valuable)
    var descriptor = parameters.toJson.asJsObject.fields
    if (destinationIdentifier.isDefined) {
      // The identifier value is stored as its toString text, so a number such as 7 becomes the
      // JSON string "7".
      descriptor += (destinationIdentifier.get._1 -> JsString(destinationIdentifier.get._2.toString))
    }
    resultAsString.foreach { resultAsString =>
      descriptor += (result._1 -> JsonParser(resultAsString))
    }

    // The template key is dropped even if the destination or result used that name, and only then
    // are secrets scrubbed from the JSON text.
    SecretKeeper.jsonScrub(JsObject(excludeTemplate(descriptor)).toString)
  }

}
