package com.soltevo.oncloud.rest

import com.soltevo.oncloud.server.{Caller, TestOccm}
import org.junit.Assert._
import org.junit.Test

/**
 * The filters of a REST call read the caller and the ids that InjectionFilter stores for that
 * request, not what an earlier request on the same connection left: after an anonymous call, the
 * admin's permission-checked call is let through; a refused Working Environment Admin is named in
 * the 403; an unknown on-prem id answers 404. And the steps of a call hand on what they hold.
 */
class RequestPipelineTest {

  @Test
  def eachCallIsJudgedByItsOwnCaller(): Unit = {
    val admin = TestOccm.admin
    val weAdmin = admin.call("POST", "users",
      """{"firstName": "Pipe", "lastName": "Line", "email": "pipeline@oncloud.test", "roleId": "Role-3", "password": "Pipe-pass1"}""")
    assertEquals(weAdmin.body, 200, weAdmin.status)
    val refused = Caller.login("pipeline@oncloud.test", "Pipe-pass1")

    for (_ <- 1 to 3) {
      assertEquals(200, new Caller().call("GET", "occm/system/about").status)
      assertEquals(200, admin.call("GET", "active-directory").status)
      val denied = refused.call("GET", "occm/config")
      assertEquals(denied.body, 403, denied.status)
      assertTrue(denied.body, denied.field("message").contains("Pipe Line"))
      assertEquals(404, admin.call("GET", "onprem/working-environments/OnPremWorkingEnvironment-ZZZZZZZZ").status)
    }
  }

  /**
   * A validation whose steps have nothing to return (FSuccess) hands on to the next step: the NSS
   * account is checked at the support site, so a wrong password is refused there and the right one
   * is taken.
   */
  @Test
  def nssKeysPassTheirValidationToTheSupportSite(): Unit = {
    val admin = TestOccm.admin
    val account = TestOccm.ipaAccounts.nss.head
    val wrong = admin.call("PUT", "managed/aws/vsa/volumes/nss-keys", s"""{"nssUserName": "${account.user}", "nssPassword": "not-it"}""")
    assertEquals(wrong.body, 400, wrong.status)
    assertTrue(wrong.body, wrong.field("message").contains("Invalid NSS credentials"))
    val right = admin.call("PUT", "managed/aws/vsa/volumes/nss-keys", s"""{"nssUserName": "${account.user}", "nssPassword": "${account.password}"}""")
    assertTrue(right.body, right.status < 300)
  }
}
