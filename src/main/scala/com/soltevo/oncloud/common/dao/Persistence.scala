/*
 * Provides shared DAO instances and a per-thread JPA transaction helper. DaoFactory returns lazily
 * created DAOs held by this object and forwards inTransaction here. inTransaction takes the
 * thread's ManagedEntityManager, raises its depth, runs the work, and marks the transaction for
 * rollback on any throwable. The outermost close commits or rolls back and clears the thread slot.
 */
package com.soltevo.oncloud.common.dao

import javax.persistence.EntityManager

import com.soltevo.oncloud.audit.AuditGroupDao
import com.soltevo.oncloud.config.dao.ConfigDao
import com.soltevo.oncloud.cost.{CostDao, MonthlyCostRetrievalDao}
import com.soltevo.oncloud.extension.dao.ExtensionDao
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.encryption.dao.{CertificationInfoDao, KeyManagerCaCertificateDao, KeyManagerDao}
import com.soltevo.oncloud.nps.dao.ClusterCredentialsDao
import com.soltevo.oncloud.onpremise.dao.OnPremWorkingEnvironmentDao
import com.soltevo.oncloud.security.dao.{RoleDao, UserDao}
import com.soltevo.oncloud.server.PersistenceProvider
import com.soltevo.oncloud.tenant.dao.TenantDao
import com.soltevo.oncloud.userworkingenvironment.dao.UserWorkingEnvironmentDao
import com.soltevo.oncloud.workingenvironment.dao.VsaWorkingEnvironmentDao

object Persistence extends Loggable {
      
  /**
   * Every implementer gets the same DAO instances, because each make method returns a lazy val of
   * the object rather than a new DAO.
   */
  trait DaoFactory {
    def makeVsaWorkingEnvironmentDao() = vsaWorkingEnvironmentDao
    def makeUserDao() = userDao
    def makeConfigDao() = configDao
    def makeKeyManagerDao() = keyManagerDao
    def makeCertificationInfoDao() = certificationInfoDao
    def makeKeyManagerCaCertificateDao() = keyManagerCaCertificateDao
    def makeTenantDao() = tenantDao
    def makeRoleDao() = roleDao
    def makeUserWorkingEnvironmentDao() = userWorkingEnvironmentDao
    def makeOnPremWorkingEnvironmentDao() = onPremWorkingEnvironmentDao
    def makeAuditGroupDao() = auditGroupDao
    def makeCostDao() = costDao
    def makeMonthlyCostRetrievalDao() = monthlyCostRetrievalDao
    def makeExtensionDao() = extensionDao
    def makeClusterCredentialsDao() = clusterCredentialsDao
    def inTransaction[T](work: (EntityManager => T)) = Persistence.inTransaction[T](work)
  }

  /**
   * Created on first use and then reused by all threads.
   */
  private lazy val vsaWorkingEnvironmentDao = new VsaWorkingEnvironmentDao
  private lazy val userDao = new UserDao
  private lazy val configDao = new ConfigDao
  private lazy val keyManagerDao = new KeyManagerDao
  private lazy val certificationInfoDao = new CertificationInfoDao
  private lazy val keyManagerCaCertificateDao = new KeyManagerCaCertificateDao
  private lazy val tenantDao = new TenantDao
  private lazy val roleDao = new RoleDao
  private lazy val userWorkingEnvironmentDao = new UserWorkingEnvironmentDao
  private lazy val onPremWorkingEnvironmentDao = new OnPremWorkingEnvironmentDao
  private lazy val auditGroupDao = new AuditGroupDao
  private lazy val costDao = new CostDao
  private lazy val monthlyCostRetrievalDao = new MonthlyCostRetrievalDao
  private lazy val extensionDao = new ExtensionDao
  private lazy val clusterCredentialsDao = new ClusterCredentialsDao

  /**
   * initialValue runs on a thread's first get and again after close removes the entry, so each
   * outermost call gets a fresh transaction.
   */
  private val entityManagerTL: ThreadLocal[ManagedEntityManager] = new ThreadLocal[ManagedEntityManager] {
    override def initialValue = new ManagedEntityManager
  }
  
  // One entity manager and transaction per thread; nested calls share it and only the outermost close ends it
  class ManagedEntityManager {
    
    val em = PersistenceProvider.entityManagerFactory.createEntityManager
    
    /**
     * Number of active inTransaction calls on this thread.
     */
    var nestingDepth = 0
    
    /**
     * If starting the transaction throws, the entity manager is closed before rethrowing, and the
     * error leaves through entityManagerTL.get.
     */
    val trx = try {
      val t = em.getTransaction
      t.begin()
      t
    } catch {
      case t: Throwable =>
        em.close()
        logger.error("Failed opening a JPA transaction", t)
        throw t
    }
    
    def begin() {
      nestingDepth += 1
    }
    
    def doThe[T](work: (EntityManager => T)): T = {
      work(em)
    }
    
    def setRollbackOnly() {
      trx.setRollbackOnly()
    }
    
    /**
     * Example: an outer call sets depth to 1 and a nested call sets it to 2. The nested close
     * drops it to 1 and does nothing, and the outer close reaches 0 and ends the transaction.
     */
    def close() {
      nestingDepth -= 1
      if (nestingDepth == 0) {
      try {
        // A rollback mark from any nested failure makes this roll back, even if outer work caught
        // the exception.
        if (trx.getRollbackOnly()) 
          trx.rollback()
        else
          trx.commit()
        } finally {
          // This runs in finally, so the slot is cleared even if commit throws.
          entityManagerTL.remove()
          em.close()
        }
      }
    }
    
  }
  
  def inTransaction[T](work: (EntityManager => T)): T = {
    val managedEm = entityManagerTL.get()
    managedEm.begin()
    try {
      managedEm.doThe(work)
    } catch {
      case t: Throwable =>
        logger.warn("Failed applying persistence function", t)
        managedEm.setRollbackOnly()
        throw t
    } finally {
      managedEm.close()
    }
  }
}
