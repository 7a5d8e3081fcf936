/*
 * Exceptions for Active Directory operations, each a RuntimeException whose message is built from
 * its fields.
 */
package com.soltevo.oncloud.common.activeDirectory

case class ActiveDirectoryException(errorMessage: String) extends RuntimeException(errorMessage)

case class CommunicationError(host: String)
  extends RuntimeException(s"Failed to communicate with ${host}")

case class AuthenticationError(user: String, host: String)
  extends RuntimeException(s"Failed to authenticate ${user} with ${host}")
