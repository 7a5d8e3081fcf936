package com.soltevo.oncloud.rest.activeDirectory

import com.soltevo.oncloud.server.{Caller, TestOccm}
import org.junit.Assert._
import org.junit.Test

/**
 * An Active Directory server configured through REST (kept by the active-directory service): its
 * connection is checked with a directory account (a wrong password is refused), and a user mapped
 * to a directory account logs in with the directory's password, not a local one.
 */
class ActiveDirectoryTest {

  @Test
  def aDirectoryUserLogsInThroughTheConfiguredServer(): Unit = {
    val admin = TestOccm.admin
    val port = TestOccm.directory.listenPort
    assertEquals(202, admin.call("POST", "active-directory", s"""{"name": "corp", "host": "localhost", "port": $port}""").status)
    val deadline = System.currentTimeMillis + 30000
    while (!admin.call("GET", "active-directory").body.contains(s""""port":$port""") && System.currentTimeMillis < deadline) Thread.sleep(200)
    assertTrue(admin.call("GET", "active-directory").body.contains(""""name":"corp""""))

    def check(password: String) = admin.call("POST", "active-directory/check-connection",
      s"""{"host": "localhost", "port": $port, "userName": "${TestOccm.DirectoryUser}", "password": "$password"}""")
    assertEquals(204, check(TestOccm.DirectoryPassword).status)
    assertTrue(check("wrong").field("message").contains("Failed to authenticate"))

    val id = admin.call("POST", "users", """{"firstName": "Dir", "lastName": "User", "email": "dir@oncloud.test", "roleId": "Role-3", "password": "Local-pass1"}""").field("publicId")
    assertEquals(200, admin.call("PUT", s"users/$id",
      s"""{"firstName": "Dir", "lastName": "User", "email": "dir@oncloud.test", "ldapUserName": "${TestOccm.DirectoryUser}"}""").status)
    def login(password: String) = new Caller().call("POST", "auth/login", s"""{"email": "dir@oncloud.test", "password": "$password"}""").status
    assertEquals(401, login("Local-pass1"))
    assertEquals(204, login(TestOccm.DirectoryPassword))
  }
}
