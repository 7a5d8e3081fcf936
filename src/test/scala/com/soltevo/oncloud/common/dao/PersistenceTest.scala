/*
 * The database the program starts on, against the local MariaDB: the migrations build it from an
 * empty database, and the lookups the jobs rest on read back what was saved.
 */
package com.soltevo.oncloud.common.dao

import com.soltevo.oncloud.common.RequestContext
import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.nps.model.{ClusterCredentials, Vsa}
import com.soltevo.oncloud.security.dao.{RoleDao, UserDao}
import com.soltevo.oncloud.security.model.{AwsAccessKeys, User}
import com.soltevo.oncloud.server.{DatabaseMigration, PersistenceProvider, TestOccm}
import com.soltevo.oncloud.tenant.dao.TenantDao
import com.soltevo.oncloud.tenant.model.Tenant
import com.soltevo.oncloud.userworkingenvironment.model.UserWorkingEnvironment
import com.soltevo.oncloud.workingenvironment.dao.VsaWorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.model.{VsaWorkingEnvironment, VsaWorkingEnvironmentType}
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import scala.collection.JavaConversions._

class PersistenceTest {
  import PersistenceTest._

  @Test
  def migrationsBuildTheSchemaWithTheRowsTheCodeNames(): Unit = {
    // TestOccm counts the migrations it applied when it built the empty database: six of them,
    // which brings the schema to version 3.1.7.
    assertEquals(6, migrationsApplied)
    assertEquals("3.1.7", DatabaseMigration.currentVersion())
    // 3.1.6 has read the legacy settings table and dropped it
    assertEquals(None, query("SELECT table_name FROM information_schema.tables WHERE table_schema = 'oncloud' AND table_name = 'config'"))
    // Role-1 is seeded by the migrations, not saved by any test. The headless scheduled context on
    // the next line resolves its user to this same role.
    assertEquals("Cloud Manager Admin", new RoleDao().getByPublicId("Role-1").get.getName)
    val scheduler = RequestContext.headless("Scheduled", isSched = true).callerInfo.user.get
    assertEquals("Role-1", scheduler.role.publicId)
    assertTrue(scheduler.role.permissions.exists(_.action == "tenant:create:*"))
  }

  @Test
  def workingEnvironmentsAreFoundByTenantAndNameWithTheirCredentialsDecrypted(): Unit = {
    val tenant = new TenantDao().save(Tenant("tenant-a", "", "cc"))
    val user = saveUser("we-creator@example.com", tenant)
    val weDao = new VsaWorkingEnvironmentDao
    val we = weDao.save(VsaWorkingEnvironment("we-a", "vpc-1", null, tenant, Vsa("10.0.0.5", new ClusterCredentials("admin", "svm-secret1"), "stack-1"),
      user, "us-east-1", VsaWorkingEnvironmentType.AWS, null))

    // The tenant was just created, so its only working environment is this one, and the lookup
    // must return exactly one id.
    assertEquals(Seq(we.publicId), weDao.workingEnvironmentByTenantId(tenant.publicId).map(_.publicId))
    val byName = weDao.workingEnvironmentByName("we-a").get
    assertEquals("svm-secret1", byName.zapiCredentials.password)
    assertEquals(user.publicId, byName.creatorUser.publicId)
    assertEquals(Seq("we-a"), new TenantDao().tenantByPublicId(tenant.publicId).vsaWorkingEnvironments.map(_.name))

    // This reads the column with plain SQL, bypassing the DAO. The stored text must differ from
    // the plaintext yet decrypt back to it, which proves the DAO encrypts on save and decrypts on
    // load.
    val stored = query(s"SELECT c.password FROM cluster_credentials c JOIN vsa_working_environment w ON w.cluster_credentials_id = c.id WHERE w.public_id = '${we.publicId}'").get
    assertNotEquals("svm-secret1", stored)
    assertEquals("svm-secret1", EncryptedStringType.decrypt(stored))
  }

  @Test
  def userComesBackByPublicIdWithRoleGrantsAndDecryptedKeys(): Unit = {
    val user = saveUser("we-admin@example.com", null)
    user.workingEnvironments().add(new UserWorkingEnvironment("VsaWorkingEnvironment-x1", "VSA"))
    new UserDao().save(user)

    val read = new UserDao().getByPublicId(user.publicId).get
    // Role-3, given by saveUser, reads back as Working Environment Admin.
    assertEquals("Working Environment Admin", read.getRole.getName)
    assertEquals(Seq("VsaWorkingEnvironment-x1"), read.getWorkingEnvironmentIds)
    assertEquals("aws-secret", read.awsCredentials().secretKey)
    // The raw provider_keys column must not contain the AWS secret in plain text, even though the
    // DAO returns it decrypted.
    assertFalse(query(s"SELECT provider_keys FROM user WHERE public_id = '${user.publicId}'").get.contains("aws-secret"))
  }

  @Test
  def removingAWorkingEnvironmentRemovesItAndTheAccessGrantedToIt(): Unit = {
    val tenant = new TenantDao().save(Tenant("tenant-b", "", "cc"))
    val user = saveUser("we-owner@example.com", tenant)
    val weDao = new VsaWorkingEnvironmentDao
    val we = weDao.save(VsaWorkingEnvironment("we-b", "vpc-2", null, tenant, Vsa("10.0.0.6", new ClusterCredentials("admin", "svm-secret2"), "stack-2"),
      user, "us-east-1", VsaWorkingEnvironmentType.AWSHA, null))
    // This grants the user access to the new working environment and saves it, so that the removal
    // below has a grant to take away with it.
    user.workingEnvironments().add(new UserWorkingEnvironment(we.publicId, "VSA"))
    new UserDao().save(user)

    weDao.removeByPublicId(we.publicId)

    assertEquals(None, weDao.getByPublicId(we.publicId))
    // Removing the working environment must also drop the user's grant to it, leaving the user
    // with no working environment ids.
    assertEquals(Nil, new UserDao().getByPublicId(user.publicId).get.getWorkingEnvironmentIds)
  }
}

object PersistenceTest {
  /**
   * This delegates to TestOccm, which records the count when it migrates.
   */
  def migrationsApplied: Int = TestOccm.migrationsApplied

  /**
   * The database the tests share: migrated from empty once per JVM, with the program started on
   * it (TestOccm).
   */
  @BeforeClass
  def migrateEmptyDatabase(): Unit = TestOccm.start()

  /**
   * Every user is saved with Role-3, an empty grant list and the AWS keys
   * "aws-access"/"aws-secret". The .get throws if the migrations did not seed Role-3.
   * CostUpdateTest also builds its users here.
   */
  def saveUser(email: String, tenant: Tenant): User =
    new UserDao().save(new User(email, "hash", "First", "Last", tenant, new RoleDao().getByPublicId("Role-3").get,
      new java.util.ArrayList[UserWorkingEnvironment](), AwsAccessKeys("aws-access", "aws-secret"), null))

  /**
   * The first column of the first row, as stored.
   */
  def query(sql: String): Option[String] = {
    // Each call opens its own connection from the data source and closes it in the finally, even
    // when the query throws. No row gives None, and an SQL NULL in the first column also gives
    // None through Option(null).
    val connection = PersistenceProvider.jdbcDataSource.getConnection
    try {
      val rs = connection.createStatement().executeQuery(sql)
      if (rs.next()) Option(rs.getString(1)) else None
    } finally connection.close()
  }
}
