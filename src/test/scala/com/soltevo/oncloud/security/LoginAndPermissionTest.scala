/*
 * The permission filter of the REST calls deciding from the logged-in user's role rows (users log
 * in through the realm shiro.ini names), and the permissions the resources name held by the roles.
 */
package com.soltevo.oncloud.security

import javax.ws.rs.container.ResourceInfo

import com.soltevo.oncloud.common.exception.OnCloudAuthorizationException
import com.soltevo.oncloud.common.{AsyncInfo, CallerInfo, RequestContext, WorkingEnvironment}
import com.soltevo.oncloud.facade.UserFacadeImpl
import com.soltevo.oncloud.rest.PermissionCheckFilter
import com.soltevo.oncloud.rest2.authentication.model.UserPassword
import com.soltevo.oncloud.rs.{RequiresPermission, RequiresPermissionType}
import com.soltevo.oncloud.security.dao.{RoleDao, UserDao}
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.server.{RestResources, TestOccm}
import com.soltevo.oncloud.tenant.dao.TenantDao
import com.soltevo.oncloud.tenant.model.Tenant
import com.soltevo.oncloud.userworkingenvironment.model.UserWorkingEnvironment
import org.apache.shiro.SecurityUtils
import org.apache.shiro.authz.annotation.RequiresPermissions
import org.apache.shiro.authz.permission.WildcardPermission
import org.apache.shiro.config.IniSecurityManagerFactory
import org.apache.shiro.util.ThreadContext
import org.junit.Assert._
import org.junit.{After, BeforeClass, Test}

import scala.collection.JavaConversions._
import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Calls the permission filter directly rather than over HTTP. Each check logs in through
 * UserFacadeImpl, puts a RequestContext on the thread, and calls a PermissionCheckFilter aimed at
 * Probe.deleteWe. That state lives in Shiro's thread-bound subject and in RequestContext, and
 * logout clears both after each test.
 */
class LoginAndPermissionTest {
  import LoginAndPermissionTest._

  @After
  def logout(): Unit = {
    // Logs the subject out, then unbinds it from the thread and clears the request context, so the
    // next test on this thread starts with no caller.
    SecurityUtils.getSubject.logout()
    ThreadContext.unbindSubject()
    RequestContext.clear()
  }

  @Test
  def permissionFilterRefusesARoleWithoutThePermission(): Unit = {
    val tenant = new TenantDao().save(Tenant("tenant-perm", "", "cc"))
    // No working-environment row is saved: this object only carries the ids put into the request
    // context, with the saved tenant's id.
    val we = new WorkingEnvironment {
      val publicId = "VsaWorkingEnvironment-perm1"
      val tenantId = tenant.publicId
      val name = "we-perm"
    }
    val weAdmin = createUser("we-admin-perm@example.com", "Role-3", tenant)
    // The grant is added to the user's list and saved, so the reload in loginAs sees it.
    weAdmin.workingEnvironments().add(new UserWorkingEnvironment(we.publicId, "VSA"))
    new UserDao().save(weAdmin)
    val tenantAdmin = createUser("tenant-admin-perm@example.com", "Role-2", tenant)

    // A Working Environment Admin may not delete the working environment granted to it
    loginAs(weAdmin, we)
    try {
      // Passes null as the request; the test relies on the subject and the RequestContext that
      // loginAs put on the thread.
      filter.filter(null)
      fail("a Working Environment Admin deleted a working environment")
    } catch {
      case e: OnCloudAuthorizationException => assertEquals("Subject does not have permission: we:delete", e.getMessage)
    }
    // Called by hand between the two logins, because @After runs only at the end of the test.
    logout()

    // a Tenant Admin may, inside its tenant
    loginAs(tenantAdmin, we)
    // Not throwing is the assertion here: the Role-2 user of the same tenant passes.
    filter.filter(null)
  }

  @Test
  def everyPermissionTheResourcesNameIsHeldByTheAdminRole(): Unit = {
    // Collects every permission that the REST resource methods name. A RequiresPermission becomes
    // resource:action:Tenant-1, and a Shiro RequiresPermissions adds its values as written.
    val named = new RestResources().getClasses.flatMap(_.getMethods).flatMap { m =>
      Option(m.getAnnotation(classOf[RequiresPermission])).map(p => s"${p.resource}:${p.action}:Tenant-1").toSeq ++
        Option(m.getAnnotation(classOf[RequiresPermissions])).toSeq.flatMap(_.value)
    }
    // Each Role-1 permission's action is parsed as a Shiro wildcard permission, which implies a
    // named string when its parts match, with * matching any part.
    val held = new RoleDao().getByPublicId("Role-1").get.permissions.map(p => new WildcardPermission(p.action))
    // Guards against a scan that found nothing: one known permission must be among those named.
    assertTrue(named.contains("cloudsync:login:Tenant-1"))
    // Comparing with an empty Set makes a failure list each named permission that Role-1 does not
    // imply.
    assertEquals(Set.empty, named.filterNot(n => held.exists(_.implies(new WildcardPermission(n)))))
  }

  /**
   * Logging in through the facade binds the Shiro subject to the thread. The user is reloaded so
   * that CallerInfo carries the saved working-environment grants, and the RequestContext is set
   * with we as its working environment.
   */
  def loginAs(user: User, we: WorkingEnvironment): Unit = {
    new UserFacadeImpl().login(UserPassword(user.email, Password))
    val reloaded = new UserDao().getByPublicId(user.publicId).get
    RequestContext.set(RequestContext("Delete We", Some(we), CallerInfo(reloaded), false, false, None, AsyncInfo(), None))
  }

  /**
   * Builds a new filter on each call, with resourceInfo pointing at Probe.deleteWe, so the
   * permission it checks is we:delete of the WorkingEnvironment type.
   */
  def filter: PermissionCheckFilter = {
    val f = new PermissionCheckFilter
    f.resourceInfo = new ResourceInfo {
      def getResourceMethod = classOf[Probe].getMethod("deleteWe")
      def getResourceClass = classOf[Probe]
    }
    f
  }
}

/**
 * Its only method exists to carry the annotation that the filter reads.
 */
class Probe {
  @RequiresPermission(resource = "we", action = "delete", `type` = RequiresPermissionType.WorkingEnvironment)
  def deleteWe(): Unit = ()
}

object LoginAndPermissionTest {
  /**
   * Every user that createUser makes gets this password, stored as its SHA-256 hash in Base64.
   */
  val Password = "Right-pass1"

  @BeforeClass
  def setUp(): Unit = {
    // the facades run their futures on the server's actor system
    TestOccm.start()
    // The security manager is built from shiro.ini on the classpath after the program has started,
    // and it replaces whatever SecurityUtils held before.
    SecurityUtils.setSecurityManager(new IniSecurityManagerFactory("classpath:shiro.ini").getInstance())
  }

  /**
   * Waits up to 30 seconds for the facade's future. The role is looked up by its publicId, and the
   * user starts with an empty list of working environments.
   */
  def createUser(email: String, rolePublicId: String, tenant: Tenant): User =
    Await.result(new UserFacadeImpl().createUser(new User(email, OnCloudSecurityManager.toSha256AsBase64(Password), "First", "Last", tenant,
      new RoleDao().getByPublicId(rolePublicId).get, new java.util.ArrayList[UserWorkingEnvironment](), null, null)), 30.seconds)
}
