/*
 * A key/value query filter that a client call sends as ?key=...&value=... (AWS describe calls,
 * Azure operation status queries).
 */
package com.soltevo.oncloud.simplicator.client.aws

case class Filter(key: String, value: String)
