/*
 * Exception types for failures reaching remote hosts and authenticating against services.
 */
package com.soltevo.oncloud.common.exception

import org.apache.shiro.authc.AuthenticationException

case class FailedToConnectToRemoteHostException(message: String) extends RuntimeException(message)


/**
 * Extends Shiro's AuthenticationException; message is also passed to the superclass.
 */
case class FailedToConnectToAuthenticationService(message: String) extends AuthenticationException(message)

case class RemoteServiceAuthenticationException(message: String) extends RuntimeException(message)

/**
 * Credentials that a service refused (for example an LDAP bind answered with 401).
 */
case class OnCloudAuthenticationException(message: String) extends AuthenticationException(message)
