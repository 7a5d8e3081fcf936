package com.soltevo.oncloud.server

import java.io.File
import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.UUID

import org.apache.commons.io.IOUtils
import org.junit.Assert._
import org.junit.{After, Before, Test}
import stubs.ldap.Directory

/**
 * The active-directory service against a directory server: with the server stored as an entry, a
 * user who logs on with the right password (by user@domain) is authenticated ("connected"); a
 * connectivity check with a wrong password is refused as an authentication failure (401).
 */
class ActiveDirectoryServiceTest {

  private val password = UUID.randomUUID.toString
  private val entryId = s"ActiveDirectoryEntry-${UUID.randomUUID.toString.take(8)}"
  private var directory: Directory = _

  @Before
  def start(): Unit = {
    val ldif = File.createTempFile("directory", ".ldif")
    ldif.deleteOnExit()
    Files.write(ldif.toPath,
      s"""dn: dc=example,dc=test
         |objectClass: domain
         |dc: example
         |
         |dn: cn=Alice,dc=example,dc=test
         |objectClass: user
         |cn: Alice
         |userPrincipalName: alice@example.test
         |userPassword: $password
         |""".stripMargin.getBytes(UTF_8))
    directory = new Directory(ldif)
    // the program's service, which keeps its entries in the program's database
    TestOccm.start()
  }

  @After
  def stop(): Unit = {
    call("DELETE", s"/active-directory/$entryId", "")
    directory.stop()
  }

  private def call(method: String, path: String, body: String): (Int, String) = {
    val connection = new URL(s"http://127.0.0.1:25012$path").openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod(method)
    if (body.nonEmpty) {
      connection.setDoOutput(true)
      connection.setRequestProperty("Content-Type", "application/json")
      connection.getOutputStream.write(body.getBytes(UTF_8))
    }
    val status = connection.getResponseCode
    val stream = Option(if (status >= 400) connection.getErrorStream else connection.getInputStream)
    (status, stream.map(s => IOUtils.toString(s, UTF_8)).getOrElse(""))
  }

  @Test
  def aStoredDirectoryAuthenticatesItsUserAndRefusesAWrongPassword(): Unit = {
    val port = directory.listenPort
    assertEquals(200, call("POST", "/active-directory",
      s"""{"id": 0, "publicId": "$entryId", "name": "test directory", "host": "127.0.0.1", "port": $port}""")._1)

    val (status, answer) = call("POST", "/active-directory/authenticate", s"""{"user": "alice@example.test", "password": "$password"}""")
    assertEquals(answer, 200, status)
    assertTrue(answer, answer.contains("connected"))

    val (refused, message) = call("POST", "/active-directory/check",
      s"""{"host": "127.0.0.1", "port": $port, "user": "alice@example.test", "password": "wrong"}""")
    assertEquals(message, 401, refused)
  }
}
