/*
 * Immutable value holding one string, kmsKeyId, describing encryption settings.
 */
package com.soltevo.oncloud.rest.vsa

case class AwsEncryption(kmsKeyId: String)
