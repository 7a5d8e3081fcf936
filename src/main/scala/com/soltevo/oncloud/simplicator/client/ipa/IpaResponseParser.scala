/*
 * Turns JSON replies from IPA into plain values or typed status results, and throws
 * SimplicatorException, or SimplicatorAuthenticationException for account and authentication
 * codes, when a reply's statusCode is not one the call accepts. Every required field is read
 * through extract. Contract end dates are read as optional fields, and "00000000" maps to None.
 * The companion object holds the accepted codes and two date patterns: compact ones for the older
 * status reply and dashed ones for V5.
 */
package com.soltevo.oncloud.simplicator.client.ipa

import com.soltevo.oncloud.simplicator.client.common.{SimplicatorException, SimplicatorAuthenticationException}
import org.joda.time.format.DateTimeFormat
import spray.json._
import spray.json.lenses.{Id, Lens}
import spray.json.lenses.JsonLenses._
import scala.util.control.NonFatal
import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol.{IpaStatusResponseV5, IpaStatusResponse}
import com.soltevo.oncloud.simplicator.client.ipa.Messages._

// Extract values from IPA response
trait IpaResponseParser extends DefaultJsonProtocol {

  /**
   * Only a reply whose text equals the serialized empty object counts as empty; any other text
   * goes to the lens. A non-fatal failure, such as a missing field or a non-string value, is
   * rethrown as SimplicatorException with the original as cause.
   */
  def extract(response: String, lens: Lens[Id]): String = {
    response match {
      case empty if empty == JsObject.empty.toString() =>
        throw SimplicatorException("Response from IPA is empty")

      case _ =>
        try{
          response.extract[String](lens)
        }
        catch {
          case NonFatal(e) => throw SimplicatorException("Failed parsing IPA response.", cause = e)
        }
    }
  }

  def parseRegistrationResponse(response: String) = {
    // Both fields must be present even on failure, because extract throws before the code is
    // checked.
    val code: String = extract(response, "regResp" / "statusCode")
    val message = extract(response,"regResp" / "message")

    code match {
      case IpaResponseParser.registrationSuccess =>
        message
      case resCode =>
        throw SimplicatorException(s"Cannot Register, $message (Status code: $code)")
    }
  }

  def parseDeRegistrationResponse(response: String) = {
    val code: String = extract(response, "deResp" / "statusCode")
    val message = extract(response,"deResp" / "message")
    code match {
      case IpaResponseParser.deregistrationSuccess =>
        message
      // S005 is accepted the same as completion, so the caller gets the message in both cases.
      case IpaResponseParser.deregistrationWIP =>
        message
      case resCode =>
        throw SimplicatorException(s"Cannot DeRegister, $message (Status code: $code)")
    }
  }

  def parseStatusResponse(response: String): IpaStatusResponse = {
    val code: String = extract(response,"statusResp" / "statusCode")
    val message = extract(response,"statusResp" / "message")
    // The .? lens yields None for a missing field instead of failing; this read skips extract, so
    // its errors are not wrapped.
    val contractEnd = response.extract[String]("statusResp" / "contractEnd".?)
    val status = code match {
      case "S001" =>
        registered
      case "S004" =>
        deregistered
      case "S002" =>
        `in-progress`
      case "E006" =>
        `not-registered`
      case other =>
        throw SimplicatorException(s"Status failed, $message (Status code: $code)")
    }
    // An eight-digit yyyyMMdd value becomes the epoch millis of that day's midnight in the default
    // time zone.
    new IpaStatusResponse(status, contractEnd.fold[Option[Long]](Option.empty[Long]) {
      case "00000000" => Option.empty[Long]
      case notEmpty => Some(IpaResponseParser.ipaDateFormat.parseDateTime(notEmpty).getMillis)
    })
  }

  def parseContractEndDate(response: String) = {
    val contractEnd = response.extract[String]  ("statusResp" / "contractEnd".?)
    contractEnd.fold[Option[Long]](Option.empty[Long]){
      case "00000000" => Option.empty[Long]
      // V5 expects the dashed pattern, so a compact value here fails with an unwrapped Joda parse
      // error.
      case notEmpty => Some(IpaResponseParser.ipaV5DateFormat.parseDateTime(notEmpty).getMillis)
    }
  }

  def parseSerialNumber(response: String) =  {
    extract(response,"statusResp" / "serialNumber")
  }

  def parseStatusV5Response(response: String): IpaStatusResponseV5 = {
    val code: String = extract(response,"statusResp" / "statusCode")
    val message = extract(response,"statusResp" / "message")
    val status = code match {
      case "S001" =>
        registered
      case "S004" =>
        deregistered
      case "S002" =>
        Messages.`in-progress`
      case "E006" | "E015" =>
        `not-registered`
      // These codes carry the server message separately, so callers can show it apart from the
      // code.
      case "E011" | "E017" =>
        throw SimplicatorAuthenticationException(s"Serial number is not associated with NSS account (Status code: $code)", Some(message))
      case "S007" =>
        registered
      case other =>
        throw SimplicatorException(s"Status failed, $message (Status code: $code)")
    }

    // The raw reply is kept alongside the parsed status.
    IpaStatusResponseV5(status, parseContractEndDate(response), response)
  }

  def parseAuthenticateV5Response(response: String): String = {
    val code: String = extract(response,"statusResp" / "statusCode")
    val message = extract(response,"statusResp" / "message")
    code match {
      case IpaResponseParser.authenticationV5Success =>
        "Success"
      case resCode =>
        throw SimplicatorAuthenticationException(s"NSS Authentication failed, $message (Status code: $code)")
    }
  }

}
object IpaResponseParser {
  val ipaDateFormat = DateTimeFormat.forPattern("yyyyMMdd")

  val ipaV5DateFormat = DateTimeFormat.forPattern("yyyy-MM-dd")
  /**
   * S002 is success for registration but means in-progress when parsing a status reply.
   */
  val registrationSuccess = "S002"
  val deregistrationSuccess = "S003"
  val deregistrationWIP = "S005"

  val authenticationV5Success = "S001"
}
