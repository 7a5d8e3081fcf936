/*
 * Turns raw JSON response text from the mediator into typed results, throwing SimplicatorException
 * whenever a response is malformed or reports failure. The create-target and version/status
 * parsers both parse the text, then run the shared status-code check, then extract their fields.
 * Status info is read by JsonSupport alone, without the code check.
 */
package com.soltevo.oncloud.simplicator.client.mediator

import com.soltevo.oncloud.simplicator.auto.JsonSupport
import com.soltevo.oncloud.simplicator.client.common.SimplicatorException
import com.soltevo.oncloud.simplicator.client.mediator.Messages.{CreateIscsiTargetResponse, MediatorStatusInfo, VersionInfo}
import spray.json.{JsNumber, _}

trait MediatorResponseParser {

  /**
   * Passes only when "code" is a JSON number equal to 200. A missing code, or one sent as a string
   * such as "200", counts as missing and throws.
   */
  private def verifyStatusCode(json: JsObject, apiDesc: String): Unit = {
    json.getFields("code").headOption match {
      case Some(JsNumber(resultCode)) =>
        if (resultCode.toInt != 200) {
          throw new SimplicatorException(
            s"'result code' in response for '$apiDesc' request is $resultCode, but should be 200")
        }
      case _ =>
        throw new SimplicatorException(
          s"'code' field is missing in response for '$apiDesc' request")
    }
  }

  /**
    * Verify the response from mediator for create iscsi target request
    * Throw if it carries an error message, otherwise return the iqn of the iscsi target just created
    */
  def verifyCreateIscsiTargetResponse(response: String): CreateIscsiTargetResponse = {
    val responseJson: JsObject = JsonParser(response).asJsObject
    // The error field is checked before the status code, so a response carrying an error message
    // reports that message even if its code is 200 or absent.
    responseJson.getFields("error").headOption match {
      case Some(JsString(errorMsg)) =>
        throw new SimplicatorException(
          s"Received response for 'create iscsi target' request with error message: '$errorMsg'")
      case _ =>
    }
    verifyStatusCode(responseJson, "create iscsi target")
    responseJson.getFields("iqn").headOption match {
      case Some(JsString(iqn)) =>
        CreateIscsiTargetResponse(iqn)
      case _ =>
        throw new SimplicatorException(
          "'iqn' field is missing in response for 'create iscsi target' request")
    }
  }

  def mediatorVersionStatus(statusResponse: String, methodName: String): VersionInfo = {
    val responseJson: JsObject = JsonParser(statusResponse).asJsObject
    verifyStatusCode(responseJson, methodName)
    // "system_state" must be an object holding string version, description and state fields.
    // Otherwise the thrown message includes the whole response text.
    responseJson.getFields("system_state").headOption match {
      case Some(JsObject(systemStateProps)) => {
        (systemStateProps.get("version"),
         systemStateProps.get("description"),
         systemStateProps.get("state")) match {
          case (Some(JsString(version)),
                Some(JsString(description)),
                Some(JsString(state))) =>
            // Scala's Enumeration.withName throws NoSuchElementException for an unknown state
            // name, not SimplicatorException.
            VersionInfo(version, description, verifyStateResponse(state))
          case _ =>
            throw new SimplicatorException(
              s"missing fields version, description or state in response for update/status request: $statusResponse")
        }
      }
      case _ =>
        throw new SimplicatorException(
          s"'system_state' field missing in response for update/status request: $statusResponse")
    }
  }

  def verifyStateResponse(state: String): MediatorVersionStateType.Value = {
    MediatorVersionStateType.withName(state)
  }

  def mediatorStatusInfo(response: String): MediatorStatusInfo = {
    JsonSupport.fromJson(response, classOf[MediatorStatusInfo])
  }
}
