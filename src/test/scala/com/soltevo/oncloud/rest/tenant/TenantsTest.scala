/*
 * Drives the tenant endpoints through an admin session from TestOccm and checks the results both
 * in the replies and, for the cost center, directly in the database through TenantDao. Each test
 * makes its own tenant with create, and each user it adds has its own email, so the tests can
 * share one database without depending on each other's rows. Access is checked by logging in a
 * Role-3 user that the admin made and expecting 403.
 */
package com.soltevo.oncloud.rest.tenant

import com.soltevo.oncloud.server.{Caller, TestOccm}
import com.soltevo.oncloud.tenant.dao.TenantDao
import org.junit.Assert._
import org.junit.Test

/**
 * Tenants through REST: created, updated and deleted by the admin (a Working Environment Admin may
 * not create one), and linked to a support-site (NSS) account that the support-registration
 * service checks.
 */
class TenantsTest {

  /**
   * TestOccm.admin starts the program on first use and returns a new login session each time it is
   * read; JUnit makes a new instance for each test, so each test gets its own session.
   */
  private val admin = TestOccm.admin

  /**
   * Posts a tenant whose description and cost center are built from the name (for "Tenant-a" the
   * cost center is "cc-Tenant-a") and returns its publicId. The reply body is the assertion
   * message, so a failure shows the server's error.
   */
  private def create(name: String): String = {
    val created = admin.call("POST", "tenants", s"""{"name": "$name", "description": "about $name", "costCenter": "cc-$name"}""")
    assertEquals(created.body, 200, created.status)
    created.field("publicId")
  }

  @Test
  def aTenantIsCreatedUpdatedAndDeleted(): Unit = {
    val id = create("Tenant-a")
    assertEquals("cc-Tenant-a", new TenantDao().tenantByPublicId(id).costCenter)
    val updated = admin.call("PUT", s"tenants/$id", """{"name": "Tenant-b", "description": "renamed", "costCenter": "cc-b"}""")
    assertEquals(("Tenant-b", "cc-b"), (updated.field("name"), updated.field("costCenter")))
    assertEquals(204, admin.call("DELETE", s"tenants/$id").status)
    // After the delete, a GET for the same id answers 404, not an empty body.
    assertEquals(404, admin.call("GET", s"tenants/$id").status)

    // The reply here is not checked; if the user was not made, Caller.login fails through its
    // require on the next line.
    admin.call("POST", "users", """{"firstName": "W", "lastName": "E", "email": "we-tenants@oncloud.test", "roleId": "Role-3", "password": "User-pass1"}""")
    assertEquals(403, Caller.login("we-tenants@oncloud.test", "User-pass1").call("POST", "tenants", """{"name": "Refused"}""").status)
  }

  @Test
  def nssKeysAreCheckedAtTheSupportSite(): Unit = {
    val id = create("Tenant-nss")
    // TestOccm writes this account's password as a random UUID, so the correct credentials are
    // known only through ipaAccounts.
    val account = TestOccm.ipaAccounts.nss.head
    // Before any keys are set, validate still answers with a body carrying a reason, and only that
    // reason is asserted.
    assertEquals("NSS keys are mandatory", admin.call("POST", s"tenants/$id/validate").field("reason"))
    val wrong = admin.call("PUT", s"tenants/$id/nss-keys", s"""{"nssUserName": "${account.user}", "nssPassword": "not-it"}""")
    // A wrong password for a real support-site user is refused with 400 and a message naming the
    // credentials.
    assertEquals((400, "Invalid NSS Credentials"), (wrong.status, wrong.field("message")))
    assertEquals(account.user, admin.call("PUT", s"tenants/$id/nss-keys", s"""{"nssUserName": "${account.user}", "nssPassword": "${account.password}"}""").field("nssUserName"))
    assertEquals("true", admin.call("POST", s"tenants/$id/validate").field("isValid"))
    // a user outside the tenant may not validate it
    admin.call("POST", "users", """{"firstName": "W", "lastName": "E", "email": "we-nss@oncloud.test", "roleId": "Role-3", "password": "User-pass1"}""")
    assertEquals(403, Caller.login("we-nss@oncloud.test", "User-pass1").call("POST", s"tenants/$id/validate").status)
  }
}
