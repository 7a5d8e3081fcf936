/*
 * Defines a Kinesis AWS client that adds no members of its own, only constructing ServiceAwsClient
 * with KinesisActorServer's actor system.
 */
package com.soltevo.oncloud.kinesis.aws

import com.soltevo.oncloud.common.ServiceAwsClient
import com.soltevo.oncloud.kinesis.KinesisActorServer

class KinesisAwsClient extends ServiceAwsClient()(KinesisActorServer.actorSystem) {

}
