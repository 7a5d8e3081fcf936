/*
 * A patch zip's content (an ivy local layout with the launcher properties and the six module jars)
 * as the patch and update calls validate it: a newer version is taken into the ivy local repository
 * with the versions its launcher properties name; an older version or a missing jar is refused.
 */
package com.soltevo.oncloud.patch

import java.io.File
import java.nio.file.Files

import com.soltevo.oncloud.common.configuration.ConfigDao
import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.common.utils.OccmContext
import com.soltevo.oncloud.config.dao.ConfigDaoTest
import com.soltevo.oncloud.rs.common.exception.BadRequestException
import com.soltevo.oncloud.server.OccmActorServer
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

class PatchValidationTest {
  import PatchValidationTest._

  val patchService = new PatchService

  @Test
  def aNewerVersionWithAllItsJarsIsTakenIntoTheIvyRepository(): Unit = {
    try {
      // 3.2.1 is newer than the running 3.2.0 (the version named in the refusal message below).
      // The expected OccmVersion splits the revision "3.2.1.<buildTime>" into its version and
      // build time.
      val info = Await.result(patchService.validatePatch(patch("3.2.1")), 1.minute)
      assertEquals(OccmVersion("3.2.1", buildTime), info.version)
      // The build, Java and MySQL versions come from the "# oncloud-build", "# java-version" and
      // "# mysql-version" lines that patch writes into the launcher properties.
      assertEquals(("b42", JavaVersion("17.0.15"), MySqlVersion("10.11.19")), (info.build, info.javaVersion, info.mysqlVersion))
      assertTrue(new File(OCCMProperties.ivyHome, s"local/com.soltevo.oncloud/server/3.2.1.$buildTime/jars/server.jar").exists)
      // Validation leaves the launcher properties in the working directory. The finally deletes
      // them so that a later run starts without the file.
      assertTrue("the dry run's launcher properties", new File("occm-launcher-3.2.1.properties").exists)
    } finally new File("occm-launcher-3.2.1.properties").delete()
  }

  @Test
  def anOlderVersionOrAMissingJarIsRefused(): Unit = {
    // Try(...).failed.get throws when validation succeeds, so a patch that is accepted fails the
    // test.
    def refusal(patchDirectory: File) = Try(Await.result(patchService.validatePatch(patchDirectory), 1.minute)).failed.get
    val older = refusal(patch("3.1.9"))
    assertTrue(older.isInstanceOf[BadRequestException])
    assertTrue(older.getMessage, older.getMessage.contains("The version of the patch file is 3.1.9. You are currently running Cloud Manager 3.2.0"))

    val withoutAudit = refusal(patch("3.2.1", jars = Seq("server", "ui", "simplicator", "config", "cognito")))
    assertTrue(withoutAudit.isInstanceOf[BadRequestException])
    // The missing-jar message is on the cause of the BadRequestException, not on the exception
    // itself.
    assertEquals("Jar file audit missing from patch zip file", withoutAudit.getCause.getMessage)
  }
}

object PatchValidationTest {
  @BeforeClass
  def startSettings(): Unit = {
    // The order matters: this starts the program first, and only then is the settings cache
    // refreshed through the running actor system.
    ConfigDaoTest.startConfigActor()
    implicit val context: OccmContext = OccmContext("test", "test", "patch-validation", auditEnabled = false)
    Await.result(new ConfigDao()(OccmActorServer.actorSystem).updateSettingsCache, 1.minute)
  }

  /**
   * A fixed build time makes revision names and the expected OccmVersion predictable. For example,
   * patch("3.2.1") uses revision "3.2.1.1797000000000".
   */
  val buildTime = 1797000000000L

  /** An unzipped patch of the version, holding the named module jars. */
  def patch(version: String, jars: Seq[String] = Seq("server", "ui", "simplicator", "audit", "config", "cognito")): File = {
    // Each call makes a new temporary directory, so patches never share files.
    val dir = Files.createTempDirectory("occm-patch").toFile
    val revision = s"$version.$buildTime"
    val properties = new File(dir, s"com.soltevo.oncloud/server/$revision/propertiess/occm-launcher.properties")
    properties.getParentFile.mkdirs()
    Files.write(properties.toPath,
      s"""[app]
         |  org: com.soltevo.oncloud
         |  version: $revision
         |[app-properties]
         |  # oncloud-build: b42
         |  # java-version: 17.0.15
         |  # mysql-version: 10.11.19
         |""".stripMargin.getBytes)
    jars.foreach { name =>
      val jar = new File(dir, s"com.soltevo.oncloud/$name/$revision/jars/$name.jar")
      jar.getParentFile.mkdirs()
      // The jars are empty files; the tests rely only on whether each one is present or absent.
      Files.write(jar.toPath, Array[Byte]())
    }
    dir
  }
}
