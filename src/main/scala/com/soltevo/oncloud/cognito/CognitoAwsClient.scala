/*
 * Creates an AWS service client that runs on CognitoActorServer's actor system.
 */
package com.soltevo.oncloud.cognito

import com.soltevo.oncloud.common.ServiceAwsClient

class CognitoAwsClient extends ServiceAwsClient()(CognitoActorServer.actorSystem)
