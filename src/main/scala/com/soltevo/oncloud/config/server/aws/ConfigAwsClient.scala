/*
 * Reuses ServiceAwsClient unchanged, built on ConfigActorServer's actor system, and adds no
 * members.
 */
package com.soltevo.oncloud.config.server.aws

import com.soltevo.oncloud.common.ServiceAwsClient
import com.soltevo.oncloud.config.server.ConfigActorServer

class ConfigAwsClient extends ServiceAwsClient()(ConfigActorServer.actorSystem) {

}
