package com.soltevo.oncloud.common.configuration

import akka.actor.ActorSystem
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.server.TestOccm
import com.soltevo.oncloud.simplicator.auto.MethodInvocationCache
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/**
 * What the start path and the scheduler read through ConfigDao must be in the bundled defaults,
 * with the type each reader asks for: the settings cache's eight keys, the response cache spec,
 * the proxy and the intervals of the scheduled tasks. They are read the way a side service reads
 * them: from its own actor system, through the "oncloud" system's ConfigurationActor at
 * 127.0.0.1:25010 (the "oncloud" system is built on the bundled dispatcher and remoting settings).
 */
class StartSettingsTest {

  @Test
  def aSideServiceReadsTheStartAndSchedulerSettingsFromTheServer(): Unit = {
    TestOccm.start()
    val side = ActorSystem("config", ConfigFactory.parseString(AkkaHttpConfiguration.basicConfiguration))
    implicit val oc: OccmContext = OccmContext("test", "test", "start-settings", auditEnabled = false)
    def await[T](f: Future[T]): T = Await.result(f, 20.seconds)
    try {
      val configDao = new ConfigDao()(side)
      import ConfigPaths._

      await(configDao.updateSettingsCache)
      assertTrue(SettingsCache.simplicatorUri.startsWith("http://127.0.0.1:"))
      assertTrue(SettingsCache.monitorSettings.maxRetries > 0)

      assertTrue(MethodInvocationCache.validateCacheConfig(Some(await(configDao.getString(CACHE_CONFIG)))))
      Seq(PROXY_URI, PROXY_USERNAME, PROXY_PASSWORD, PROXY_DOMAIN_DATA).foreach(key => assertEquals("", await(configDao.getString(key))))

      Seq(COST_UPDATE_INTERVAL, TEMP_FILES_INTERVAL, AUTO_VSA_CAPACITY_MGMT_INTERVAL, SUBSCRIPTION_SYNC_INTERVAL,
        ONTAP_UPGRADE_INTERVAL).foreach(key => assertTrue(key, await(configDao.getDuration(key)) > Duration.Zero))
      assertTrue(await(configDao.getInt(TEMP_FILE_NUM_TO_KEEP)) > 0)
      assertEquals(5, await(configDao.getString(AWS_ENVIRONMENT_REPORT_SCHEDULE)).split('_').length)
      assertFalse(await(configDao.getBoolean(ASUP_ENABLED)))
    } finally {
      Await.ready(side.terminate(), 10.seconds)
    }
  }
}
