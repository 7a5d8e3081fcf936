/*
 * Sends a Kinesis record by first getting credentials from Cognito, then passing them with a fixed
 * region to the AWS client. A failure in either step fails the returned future.
 */
package com.soltevo.oncloud.kinesis

import com.soltevo.oncloud.cognito.CognitoClient
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.kinesis.aws.KinesisAwsClient
import com.soltevo.oncloud.simplicator.client.aws.Messages.KinesisRecordRequest

import scala.concurrent.Future

class KinesisExecutor extends KinesisAwsClient {
  val kinesisRegion = "us-east-1"

  val cognitoClient = new CognitoClient()
  def send(record: KinesisRecordRequest)(implicit requestInfo: OccmContext): Future[String] = {
    cognitoClient.createCredentials().flatMap { creds =>
      awsClient.sendRecord(creds, kinesisRegion, record)
    }
  }

}
