/*
 * Holds a log entry's level, time and message as unparsed strings.
 */
package com.soltevo.oncloud.rest2.occm.model

case class ClientLogRequest(level: String, time: String, message: String)
