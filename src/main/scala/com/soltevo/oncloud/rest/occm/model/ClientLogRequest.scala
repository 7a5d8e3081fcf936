/*
 * Two immutable request records: a text log entry, and a state entry with Int dwell and Long time.
 */
package com.soltevo.oncloud.rest.occm.model

case class ClientLogRequest(level: String, time: String, message: String)

case class ClientHTMLLogRequest(state: String, mode: String, dwell: Int, time: Long)
