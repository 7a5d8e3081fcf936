/*
 * What a first-time setup wrote is undone when the setup fails or starts again: its cleanup (whose
 * last step has nothing to return unless the proxy is reset too) ends in Success.
 */
package com.soltevo.oncloud.rest.setup

import com.soltevo.oncloud.common.dao.{Persistence, PersistenceTest}
import com.soltevo.oncloud.config.dao.{ConfigDao, ConfigDaoTest}
import com.soltevo.oncloud.futures.Success
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.tenant.dao.TenantDao
import com.soltevo.oncloud.tenant.model.Tenant
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._

class SetupCleanupTest extends Persistence.DaoFactory {

  @Test
  def cleanupRemovesTheUsersTenantsAndSiteOfTheSetup(): Unit = {
    PersistenceTest.migrateEmptyDatabase()
    ConfigDaoTest.startConfigActor()
    val tenant = new TenantDao().save(Tenant("tenant-setup", "", "cc"))
    PersistenceTest.saveUser("setup-admin@example.com", tenant)
    val configDao = makeConfigDao()
    configDao.saveSiteAndCompany("site-setup", "company-setup")

    assertEquals(Success(), Await.result(new SetupUtilities().cleanup(), 30.seconds))
    assertEquals(Seq(UserDao.SchedulerPublicId), new UserDao().getAll().map(_.publicId))
    assertEquals(0, new TenantDao().count())
    assertEquals(Some(""), configDao.valueByKey(ConfigDao.SITE).map(_.configValue))
  }
}
