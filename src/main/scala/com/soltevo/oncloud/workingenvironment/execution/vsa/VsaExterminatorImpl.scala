/*
 * Supplies concrete collaborators to VsaExterminator, each built lazily on first use; the audit
 * facade is also implicit within this class.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

import com.soltevo.oncloud.facade.{AuditGroupFacade, AuditGroupFacadeImpl}
import com.soltevo.oncloud.modules.encryption.EncryptionModule
import com.soltevo.oncloud.modules.operations.aws.AwsModule

class VsaExterminatorImpl extends VsaExterminator {
  implicit lazy val auditGroupFacade: AuditGroupFacade = new AuditGroupFacadeImpl

  override lazy val encryptionModule = EncryptionModule()

  override lazy val awsModule = AwsModule()
}
