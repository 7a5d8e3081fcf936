/*
 * Fixed port numbers for the services and the server actor system.
 */
package com.soltevo.oncloud.common.utils

object PortConstants {
  val configServicePort = 25001
  val cognitoServicePort = 25002
  val kinesisServicePort = 25003
  val cloudSyncServicePort = 25015
  val auditServicePort = 5000
  val serverActorSystemPort = 25010
}
