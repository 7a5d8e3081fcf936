/*
 * Gives replication operations an implicit audit group facade, backed by a new
 * AuditGroupFacadeImpl.
 */
package com.soltevo.oncloud.replication

import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl}

class ReplicationOperationsImpl extends ReplicationOperations {

  implicit val auditGroupFacade: AuditGroupFacade= new AuditGroupFacadeImpl()

}
