/*
 * Carries an LDAP login result for Shiro, pairing a principal and its credentials with the name of
 * the realm that produced them.
 */
package com.soltevo.oncloud.common.realm

import org.apache.shiro.authc.AuthenticationInfo
import org.apache.shiro.subject.PrincipalCollection
import org.apache.shiro.subject.SimplePrincipalCollection

case class CustomLDAPAuthenticationInfo(principal: Object, credentials: Object,
                                          realmName: String) extends AuthenticationInfo {
    override def getPrincipals(): PrincipalCollection = {
        // Builds a fresh collection on each call, holding the single principal under realmName.
        return new SimplePrincipalCollection(principal, realmName)
    }

    override def getCredentials(): Object = {
        return credentials
    }
}
