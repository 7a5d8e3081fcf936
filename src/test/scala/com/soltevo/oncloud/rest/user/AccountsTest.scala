/*
 * Exercises the user, login, role and first-time-setup endpoints through REST, mostly as the setup
 * admin, and reads back through UserDao where the reply alone does not show what was stored. Users
 * are made with createUser under distinct emails in the shared database. Logins use either
 * Caller.login, which keeps the session cookie, or loginStatus, which only reports the status of a
 * login made without a cookie. ok fails on any status of 300 or more and shows the whole reply.
 * Two tests also save tenants and working environments directly through the DAOs, so that there is
 * something to grant.
 */
package com.soltevo.oncloud.rest.user

import com.soltevo.oncloud.common.dao.PersistenceTest
import com.soltevo.oncloud.nps.model.{ClusterCredentials, Vsa}
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.server.{Caller, Reply, TestOccm}
import com.soltevo.oncloud.tenant.dao.TenantDao
import com.soltevo.oncloud.tenant.model.Tenant
import com.soltevo.oncloud.workingenvironment.dao.VsaWorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, VsaWorkingEnvironmentType}
import org.junit.Assert._
import org.junit.Test
import spray.json._

/**
 * The jobs of the program's own accounts, through REST: first-time setup and its gate, login and
 * the current user, users, roles.
 */
class AccountsTest {

  private val admin = TestOccm.admin

  /**
   * Passes any reply with a status below 300 through and fails with the reply's text otherwise, so
   * a call can be checked and used in one expression.
   */
  private def ok(reply: Reply): Reply = {
    assertTrue(reply.toString, reply.status < 300)
    reply
  }

  /**
   * Returns the publicId of the new user. The default password is the one the login checks in
   * these tests use.
   */
  private def createUser(email: String, role: String, password: String = "User-pass1"): String = ok(admin.call("POST", "users",
    s"""{"firstName": "First", "lastName": "Last", "email": "$email", "roleId": "$role", "password": "$password"}""")).field("publicId")

  /**
   * A fresh Caller sends no cookie and its session is dropped, so this only tests the credentials:
   * 204 when they are accepted, 401 when they are refused.
   */
  private def loginStatus(email: String, password: String): Int =
    new Caller().call("POST", "auth/login", s"""{"email": "$email", "password": "$password"}""").status

  @Test
  def setupGatesTheApiAndIsDoneOnce(): Unit = {
    // setup (run when the program started) made the admin and its tenant
    assertTrue(admin.call("GET", "users").body.contains(s""""email":"${TestOccm.AdminEmail}","roleId":"Role-1""""))
    assertTrue(admin.call("GET", "tenants").body.contains(""""name":"Setup tenant""""))
    // Resetting the setup flag closes the API to the logged-in admin (420), while the about
    // endpoint stays open. The finally restores setup with skip=true, so a failed assertion cannot
    // leave the shared program gated for the other tests.
    ok(admin.call("PUT", "occm/setup/reset"))
    try {
      assertEquals(420, admin.call("GET", "tenants").status)
      assertEquals(200, new Caller().call("GET", "occm/system/about").status)
    } finally ok(admin.call("PUT", "occm/setup/reset?skip=true"))
    assertEquals(200, admin.call("GET", "tenants").status)
    // A second init is refused with 400, even with the same request that setup was first run with.
    val again = new Caller().call("POST", "occm/setup/init", TestOccm.SetupRequest)
    assertEquals((400, "Initial setup already performed"), (again.status, again.field("message")))
  }

  @Test
  def theCurrentUserChangesItsPasswordAndKeysAndLogsOut(): Unit = {
    createUser("current@oncloud.test", "Role-2")
    assertEquals(401, loginStatus("current@oncloud.test", "Wrong-pass1"))
    val user = Caller.login("current@oncloud.test", "User-pass1")
    assertEquals("current@oncloud.test", user.call("GET", "auth/current-user").field("email"))
    // A wrong old password gives 401 without ending the session: the next call with the same
    // session succeeds.
    assertEquals(401, user.call("PUT", "auth/current-user/change-password", """{"oldPassword": "Wrong-pass1", "newPassword": "User-pass2"}""").status)
    ok(user.call("PUT", "auth/current-user/change-password", """{"oldPassword": "User-pass1", "newPassword": "User-pass2"}"""))
    assertEquals("AKIACURRENT", ok(user.call("PUT", "auth/current-user/aws-keys", """{"accessKey": "AKIACURRENT", "secretKey": "secret-1"}""")).field("accessKey"))
    ok(user.call("POST", "auth/logout"))
    // After logout the old session cookie gets 401, and only the new password logs in.
    assertEquals(401, user.call("GET", "auth/current-user").status)
    assertEquals(401, loginStatus("current@oncloud.test", "User-pass1"))
    assertEquals(204, loginStatus("current@oncloud.test", "User-pass2"))
  }

  @Test
  def aUserIsCreatedUpdatedAndDeleted(): Unit = {
    val id = createUser("created@oncloud.test", "Role-3")
    // The update body has no roleId, and the reply still shows Role-3, so leaving the role out
    // keeps the role.
    val updated = ok(admin.call("PUT", s"users/$id", """{"firstName": "Renamed", "lastName": "User", "email": "renamed@oncloud.test"}"""))
    assertEquals(("Renamed", "renamed@oncloud.test", "Role-3"), (updated.field("firstName"), updated.field("email"), updated.field("roleId")))
    assertEquals("renamed@oncloud.test", admin.call("GET", s"users/$id").field("email"))
    ok(admin.call("DELETE", s"users/$id"))
    assertEquals(404, admin.call("GET", s"users/$id").status)
    // the logged-in user may not delete itself
    val self = admin.call("GET", "auth/current-user").field("publicId")
    // The admin's own publicId comes from auth/current-user, and deleting that user is refused
    // with 403.
    assertEquals(403, admin.call("DELETE", s"users/$self").status)
  }

  @Test
  def aTenantAdminGetsOnlyTheUsersOfItsTenant(): Unit = {
    // Both helpers fail through ok unless creation succeeds, and both return the new publicId.
    def tenant(name: String) = ok(admin.call("POST", "tenants", s"""{"name": "$name", "description": "", "costCenter": "cc"}""")).field("publicId")
    def user(email: String, role: String, tenantId: String) = ok(admin.call("POST", "users",
      s"""{"firstName": "First", "lastName": "Last", "email": "$email", "roleId": "$role", "tenantId": "$tenantId", "password": "User-pass1"}""")).field("publicId")
    val (own, other) = (tenant("Tenant-own"), tenant("Tenant-other"))
    user("tenant-admin@oncloud.test", "Role-2", own)
    val colleague = user("colleague@oncloud.test", "Role-3", own)
    val stranger = user("stranger@oncloud.test", "Role-3", other)
    val tenantAdmin = Caller.login("tenant-admin@oncloud.test", "User-pass1")
    assertEquals("colleague@oncloud.test", ok(tenantAdmin.call("GET", s"users/$colleague")).field("email"))
    // A Role-2 caller asking for a user of another tenant gets 404, the same answer as for a
    // missing user, not 403.
    assertEquals(404, tenantAdmin.call("GET", s"users/$stranger").status)
  }

  @Test
  def anAddressWithATopLevelDomainOfMoreThanFourLettersIsAccepted(): Unit = {
    val id = createUser("user@oncloud.company", "Role-3")
    assertEquals("user@oncloud.company", admin.call("GET", s"users/$id").field("email"))
  }

  @Test
  def workingEnvironmentsAreGrantedAndRevoked(): Unit = {
    // The tenant, the working environment and its creator are saved straight through the DAOs. The
    // working environment's publicId is the id that the grant endpoint takes.
    val tenant = new TenantDao().save(Tenant("tenant-grant", "", "cc"))
    val we = new VsaWorkingEnvironmentDao().save(VsaWorkingEnvironment("we-grant", "vpc-4", null, tenant,
      Vsa("10.0.0.8", new ClusterCredentials("admin", "svm-secret4"), "stack-4"), PersistenceTest.saveUser("grant-creator@oncloud.test", tenant),
      "us-east-1", VsaWorkingEnvironmentType.AWS, null)).publicId
    val id = createUser("granted@oncloud.test", "Role-3")
    // add and remove are spliced into the JSON arrays as they are, so each must already be a
    // quoted id or empty.
    def grant(add: String, remove: String) =
      admin.call("POST", s"users/$id/working-environments-grant-revoke", s"""{"addWorkingEnvironments": [$add], "removeWorkingEnvironments": [$remove]}""")

    ok(grant(s""""$we"""", ""))
    // Reads the stored grants back through UserDao, not only from the reply.
    assertEquals(Seq(we), new UserDao().getByPublicId(id).get.getWorkingEnvironmentIds)
    assertEquals(JsArray(JsString(we)), admin.call("GET", s"users/$id").json.asJsObject.fields("assignedWorkingEnvironments"))
    ok(grant("", s""""$we""""))
    assertEquals(Nil, new UserDao().getByPublicId(id).get.getWorkingEnvironmentIds)
    // An unknown working-environment id makes the whole grant call answer 404.
    assertEquals(404, grant(""""VsaWorkingEnvironment-none"""", "").status)
  }

  @Test
  def aResetPasswordIsTheOneTheUserLogsInWith(): Unit = {
    val id = createUser("reset@oncloud.test", "Role-3")
    ok(admin.call("PUT", s"users/$id/reset-password", """{"password": "Reset-pass1"}"""))
    assertEquals(401, loginStatus("reset@oncloud.test", "User-pass1"))
    assertEquals(204, loginStatus("reset@oncloud.test", "Reset-pass1"))
  }

  @Test
  def awsKeysAndACostBucketTheKeysReadAreKeptWithTheUser(): Unit = {
    val id = createUser("keys@oncloud.test", "Role-3")
    assertEquals("AKIAKEYS", ok(admin.call("PUT", s"users/$id/aws-keys", """{"accessKey": "AKIAKEYS", "secretKey": "secret-keys"}""")).field("accessKey"))
    // Sending keys for a user who already has keys is refused with 400, and the stored secret
    // stays the first one.
    assertEquals(400, admin.call("PUT", s"users/$id/aws-keys", """{"accessKey": "AKIAKEYS", "secretKey": "another-secret"}""").status)
    assertEquals("secret-keys", new UserDao().getByPublicId(id).get.awsCredentials().secretKey)
    // The bucket is made first in the S3 server that TestOccm runs. A bucket that does not exist
    // there gives 400 and leaves the stored bucket as it was.
    TestOccm.s3.createBucket("keys-costs")
    assertEquals("keys-costs", ok(admin.call("PUT", s"users/$id/aws-bucket", """{"bucketName": "keys-costs"}""")).field("s3Bucket"))
    val missing = admin.call("PUT", s"users/$id/aws-bucket", """{"bucketName": "no-such-bucket"}""")
    assertEquals(missing.body, 400, missing.status)
    assertEquals("keys-costs", new UserDao().getByPublicId(id).get.s3Bucket)
  }

  @Test
  def rolesListTheirPermissions(): Unit = {
    // Only the publicId of each role is compared, in the order the endpoint lists them.
    val roles = ok(admin.call("GET", "roles")).json.asInstanceOf[JsArray].elements.map(_.asJsObject.fields("publicId"))
    assertEquals(Seq("Role-1", "Role-2", "Role-3").map(JsString(_)), roles)
    // field returns the permissions array as JSON text, so the check looks for the permission with
    // its quotes.
    assertTrue(admin.call("GET", "roles/Role-3").field("permissions").contains("\"we:create_volume\""))
    assertEquals(404, admin.call("GET", "roles/Role-9").status)
  }
}
