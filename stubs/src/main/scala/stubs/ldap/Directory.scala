/*
 * Stand-in for the LDAP / Active Directory server that the active-directory service (022) binds to
 * (JNDI simple bind at ldap://host:port): UnboundID's in-memory directory server, served by Maven,
 * with the entries of an LDIF file of the run. Its base DNs are the LDIF's top entries. Beside a
 * bind by DN it takes the two Active Directory logon names: user@domain (the entry whose
 * userPrincipalName it is) and DOMAIN\account (the entry whose sAMAccountName is account); a name that
 * matches no entry fails the bind as invalid credentials, as a wrong password does.
 */
package stubs.ldap

import java.io.File
import java.net.InetAddress

import com.unboundid.ldap.listener.interceptor.{InMemoryInterceptedSimpleBindRequest, InMemoryOperationInterceptor}
import com.unboundid.ldap.listener.{InMemoryDirectoryServer, InMemoryDirectoryServerConfig, InMemoryListenerConfig}
import com.unboundid.ldap.sdk.{DN, Entry, Filter, RDN, SearchScope, SimpleBindRequest}
import com.unboundid.ldif.LDIFReader

import scala.collection.JavaConverters._

class Directory(ldif: File, port: Int = 0) {

  private val entries: Seq[Entry] = {
    val reader = new LDIFReader(ldif)
    try Iterator.continually(reader.readEntry()).takeWhile(_ != null).toList finally reader.close()
  }

  val baseDns: Seq[String] = {
    val dns = entries.map(_.getParsedDN).toSet
    entries.map(_.getParsedDN).filter(dn => !dns.contains(dn.getParent)).map(_.toString)
  }
  require(baseDns.nonEmpty, s"$ldif holds no entry")

  private var server: InMemoryDirectoryServer = _

  private object AccountNameBinds extends InMemoryOperationInterceptor {
    override def processSimpleBindRequest(request: InMemoryInterceptedSimpleBindRequest): Unit = {
      val bind = request.getRequest
      val name = bind.getBindDN
      if (name.nonEmpty && !DN.isValidDN(name)) {
        val filter = name.split('\\') match {
          case Array(_, account) => Filter.createEqualityFilter("sAMAccountName", account)
          case _ => Filter.createEqualityFilter("userPrincipalName", name)
        }
        val dn = baseDns.view.flatMap(base => server.search(base, SearchScope.SUB, filter).getSearchEntries.asScala.map(_.getDN))
          .headOption.getOrElse(new DN(new RDN("cn", name), new DN(baseDns.head)).toString)
        request.setRequest(new SimpleBindRequest(dn, bind.getPassword.getValue, bind.getControls: _*))
      }
    }
  }

  server = {
    val config = new InMemoryDirectoryServerConfig(baseDns: _*)
    config.setSchema(null)
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), port, null))
    config.addInMemoryOperationInterceptor(AccountNameBinds)
    val s = new InMemoryDirectoryServer(config)
    entries.foreach(s.add)
    s.startListening()
    s
  }

  def listenPort: Int = server.getListenPort

  def stop(): Unit = server.shutDown(true)
}
