/*
 * Sends one record to a Kinesis stream: sendRecord Base64-encodes the payload's Data, turns the
 * payload into JSON through argonaut's shapeless-derived codec, and posts it to the region's
 * Kinesis endpoint (or the one the system property aws.kinesis.endpoint names) through
 * KinesisHttpClient and the proxy.
 */
package com.soltevo.oncloud.simplicator.server.aws.kinesis

import akka.actor.ActorSystem
import argonaut.Argonaut._
import argonaut.ArgonautShapeless._
import com.amazonaws.auth.AWSCredentials
import com.amazonaws.util.Base64
import com.soltevo.oncloud.simplicator.common.ProxySettings
import com.soltevo.oncloud.simplicator.server.aws.kinesis.KinesisClient.RecordPayload

import scala.concurrent.Future

/**
  * Amazon Kinesis Client.
  *
  * @param creds  The Amazon credentials.
  * @param region The Amazon region.
  * @param proxy  The proxy settings.
  */
class KinesisClient(creds: AWSCredentials, region: String, proxy: ProxySettings)(implicit actocSystem: ActorSystem) {

  def sendRecord(payload: RecordPayload): Future[String] = {
    // Only Data is encoded, from its default-charset bytes, so "hi" becomes "aGk="; the other
    // fields are kept as they are.
    val encodedPayload = payload.copy(Data = Base64.encodeAsString(payload.Data.getBytes: _*))

    // A new client is built for each call, so sends share no client state.
    val client = new KinesisHttpClient(creds, region)
    client.sendRequest(sys.props.getOrElse("aws.kinesis.endpoint", s"https://kinesis.$region.amazonaws.com"), encodedPayload.asJson.toString(), proxy)
  }
}

object KinesisClient {
  /**
   * The capitalized field names are used as the JSON keys exactly as written.
   */
  case class RecordPayload(StreamName: String, Data: String, PartitionKey: String)
}
