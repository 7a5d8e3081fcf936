/*
 * The Shiro realm of the REST API (named in shiro.ini). A login token carries the user's public id
 * and password (UserFacade.doLogin); the principal of the logged-in subject is that public id.
 * A user kept with a password logs in when the SHA-256/Base64 hash of the given password equals
 * the stored one. A user mapped to a directory account (ldapUserName) is checked by the
 * active-directory service instead, with that account name. The roles and permissions of the
 * subject are those of the user's role row.
 */
package com.soltevo.oncloud.security

import java.util.concurrent.TimeUnit

import com.soltevo.oncloud.activeDirectory.ActiveDirectoryServiceClient
import com.soltevo.oncloud.common.exception.OnCloudAuthenticationException
import com.soltevo.oncloud.common.realm.CustomLDAPAuthenticationInfo
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.security.model.User
import org.apache.shiro.authc._
import org.apache.shiro.authc.credential.{CredentialsMatcher, HashedCredentialsMatcher}
import org.apache.shiro.authz.{AuthorizationInfo, SimpleAuthorizationInfo}
import org.apache.shiro.realm.AuthorizingRealm
import org.apache.shiro.subject.PrincipalCollection

import scala.collection.JavaConversions._
import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.util.control.NonFatal

class OnCloudRealm extends AuthorizingRealm with Loggable {

  setName(OnCloudRealm.RealmName)
  setCredentialsMatcher(new OnCloudRealm.LocalOrDirectoryCredentialsMatcher)
  // A role's permissions and a user's role change through the REST API; they are read on each check.
  setAuthorizationCachingEnabled(false)

  def userDao: UserDao = new UserDao

  def activeDirectoryClient: ActiveDirectoryServiceClient = new ActiveDirectoryServiceClient

  override def supports(token: AuthenticationToken): Boolean = token.isInstanceOf[UsernamePasswordToken]

  override def doGetAuthenticationInfo(token: AuthenticationToken): AuthenticationInfo = {
    val upToken = token.asInstanceOf[UsernamePasswordToken]
    val publicId = upToken.getUsername
    val user = userDao.getByPublicId(publicId).getOrElse(throw new UnknownAccountException(s"No user $publicId"))
    Option(user.ldapUserName).filter(_.nonEmpty) match {
      case Some(ldapUser) =>
        authenticateWithDirectory(ldapUser, new String(Option(upToken.getPassword).getOrElse(Array.emptyCharArray)))
        CustomLDAPAuthenticationInfo(publicId, upToken.getPassword, getName)
      case None =>
        // A user without a password (the scheduler user) cannot log in.
        val stored = Option(user.password).getOrElse(throw new DisabledAccountException(s"User $publicId has no password"))
        new SimpleAuthenticationInfo(publicId, stored, getName)
    }
  }

  private def authenticateWithDirectory(ldapUser: String, password: String): Unit =
    try {
      Await.result(activeDirectoryClient.authenticate(ldapUser, password), OnCloudRealm.DirectoryTimeout)
    } catch {
      case e: AuthenticationException => throw e
      case NonFatal(e) =>
        logger.error(s"Active directory authentication of $ldapUser failed", e)
        throw new AuthenticationException(s"Active directory authentication of $ldapUser failed: ${e.getMessage}", e)
    }

  override def doGetAuthorizationInfo(principals: PrincipalCollection): AuthorizationInfo = {
    val info = new SimpleAuthorizationInfo()
    for {
      publicId <- Option(getAvailablePrincipal(principals))
      user <- userDao.getByPublicId(publicId.toString)
      role <- Option(user.role)
    } {
      info.addRole(role.name)
      info.addStringPermissions(role.permissions.map(_.action))
    }
    info
  }
}

object OnCloudRealm {
  final val RealmName = "OnCloudRealm"

  val DirectoryTimeout = Duration(30, TimeUnit.SECONDS)

  def hashedPasswordMatcher: HashedCredentialsMatcher = {
    val matcher = new HashedCredentialsMatcher(OnCloudSecurityManager.HashAlgorithm)
    matcher.setStoredCredentialsHexEncoded(false)
    matcher
  }

  /**
   * A directory login was verified by the active-directory service while the info was built; a
   * local one is compared with the stored hash.
   */
  class LocalOrDirectoryCredentialsMatcher extends CredentialsMatcher {
    private val hashed = hashedPasswordMatcher

    override def doCredentialsMatch(token: AuthenticationToken, info: AuthenticationInfo): Boolean = info match {
      case _: CustomLDAPAuthenticationInfo => true
      case _ => hashed.doCredentialsMatch(token, info)
    }
  }
}
