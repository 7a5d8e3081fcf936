/*
 * Checks a user's Active Directory credentials by trying an LDAP bind, and returns a Future that
 * completes with no value or fails. The factory returns the real LDAP client or a simulator,
 * chosen by a flag. The real client runs a blocking bind on the given ExecutionContext and races
 * it against a 30-second timer on the ActorSystem scheduler. Naming failures become
 * AuthenticationError, CommunicationError or ActiveDirectoryException. The simulator picks its
 * outcome only from the host names and the user name.
 */
package com.soltevo.oncloud.server.ldap

import javax.naming.AuthenticationException
import javax.naming.CommunicationException

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.activeDirectory.{
  ActiveDirectoryEntry, ActiveDirectoryException, AuthenticationError, CommunicationError
}
import javax.naming.ldap.InitialLdapContext

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

trait LDAPWrapperHandler {

  // Authenticates the user against AD.
  // Will check for possible Timeout Errors
  // Returns Future
  // Input: List of AD servers to refer to, Username and password
  def authenticateWithActiveDirectory(adEntries: Seq[ActiveDirectoryEntry],
                                      userName: String,
                                      password: String)(
      implicit ec: ExecutionContext,
      system: ActorSystem
  ): Future[Unit]
}

object LDAPWrapperHandler {
  /**
   * True gives the simulator, which opens no connection; false gives the real LDAP client.
   */
  def apply(isSimulating: Boolean): LDAPWrapperHandler = {
    if (isSimulating) new ADSimulationHandler
    else new LdapWrapper
  }
}

class LdapWrapper() extends LDAPWrapperHandler {
  override def authenticateWithActiveDirectory(adEntries: Seq[ActiveDirectoryEntry],
                                               userName: String,
                                               password: String)(
      implicit ec: ExecutionContext,
      system: ActorSystem
  ): Future[Unit] = {
    import akka.pattern.after

    // Fails with CommunicationError 30 seconds after it is first used; lazy, so the timer starts
    // only when the Seq on the last line is built.
    lazy val timeoutF = after(30.seconds, system.scheduler)(Future.failed(new CommunicationError(adEntries.mkString(" "))))
    val reqF = Future {
      Try {
        // A missing or empty password is rejected before any connection is tried, so it is
        // reported as AuthenticationError.
        if (password == null || password.isEmpty) throw new AuthenticationException("Empty password")
        val env = new java.util.Hashtable[String, String]
        env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory")
        // The JNDI LDAP provider accepts a space-separated list of URLs and tries them in turn;
        // each entry's string form goes into that list.
        env.put(javax.naming.Context.PROVIDER_URL, adEntries.mkString(" "))
        env.put(javax.naming.Context.SECURITY_PRINCIPAL, userName)
        env.put(javax.naming.Context.SECURITY_CREDENTIALS, password)
        new InitialLdapContext(env, null)
      } match {
        // The context only proves that the bind worked, so it is closed at once.
        case Success(ctx) => ctx.close()
        case Failure(e) =>
          e match {
            // Turns JNDI failures into the shared error types; any other throwable becomes a
            // general ActiveDirectoryException that carries its message.
            case authException: AuthenticationException => throw new AuthenticationError(userName, adEntries.mkString(" "))
            case communicationException: CommunicationException =>
              throw new CommunicationError(adEntries.mkString(" "))
            case e: Throwable =>
              throw new ActiveDirectoryException(
                s"General Error communicating with ${adEntries.mkString(" ")} - error ${e.getMessage}"
              )
          }
      }
    }
    // Takes whichever finishes first; the other future is not cancelled.
    Future.firstCompletedOf(Seq(reqF, timeoutF))
  }
}

class ADSimulationHandler() extends LDAPWrapperHandler {

  def noop(): Unit = {}

  val adAlwaysFailed = "ad.fail.example"
  val adNotAuthenticatedUser = "user.fail"

  override def authenticateWithActiveDirectory(adEntries: Seq[ActiveDirectoryEntry],
                                               userName: String,
                                               password: String)(
      implicit ec: ExecutionContext,
      system: ActorSystem
  ): Future[Unit] = {
    // The failing host is checked first, so it wins even when the user name also matches the
    // failing user.
    if (adEntries.exists(_.host == adAlwaysFailed))
      Future.failed(new CommunicationError(adEntries.mkString(" ")))
    else if (userName == adNotAuthenticatedUser)
      Future.failed(new AuthenticationError(userName, adEntries.mkString(" ")))
    else {
      noop()
      Future.successful(())
    }
  }

}
