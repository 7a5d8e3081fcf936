/*
 * The settings first-time setup writes under the legacy table's keys land in app.conf at the
 * paths migration 3.1.6 gave them, and come back under the same keys.
 */
package com.soltevo.oncloud.config.dao

import com.soltevo.oncloud.common.configuration.{ConfigActor, ConfigPaths}
import com.soltevo.oncloud.common.dao.Persistence
import com.soltevo.oncloud.server.TestOccm
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

class ConfigDaoTest extends Persistence.DaoFactory {

  @Test
  def legacyKeysAreKeptInAppConfAtTheirMigratedPaths(): Unit = {
    val dao = makeConfigDao()
    try {
      dao.saveSiteAndCompany("site-a", "company-a")
      dao.setValue(ConfigDao.ASUP_ENABLED, "true")

      val appConf = ConfigFactory.parseFile(ConfigActor.appConfigFile)
      assertEquals("site-a", appConf.getString(s"occm.${ConfigPaths.SITE}"))
      assertTrue(appConf.getBoolean(s"occm.${ConfigPaths.ASUP_ENABLED}"))
      assertEquals(Some("company-a"), dao.valueByKey(ConfigDao.COMPANY).map(_.configValue))
      assertTrue(dao.isAsupEnabled())

      dao.remove(ConfigDao.SITE)
      assertFalse(ConfigFactory.parseFile(ConfigActor.appConfigFile).hasPath(s"occm.${ConfigPaths.SITE}"))
    } finally {
      // app.conf is shared with the other tests, which read the bundled defaults
      Seq(ConfigDao.SITE, ConfigDao.COMPANY, ConfigDao.ASUP_ENABLED).foreach(dao.remove)
    }
  }
}

object ConfigDaoTest {
  @BeforeClass
  def startConfigActor(): Unit = {
    TestOccm.start()
  }
}
