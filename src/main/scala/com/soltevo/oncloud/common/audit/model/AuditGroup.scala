/*
 * Models the audit entry for one request. AuditGroup holds its start time, optional end time,
 * status, user, tenant and working environment, and an optional parentId that can name another
 * group's id. patch returns an updated copy that takes only the outcome fields supplied and keeps
 * earlier values for the rest. KinesisAuditGroupRecord repeats these fields and adds related
 * detail.
 */
package com.soltevo.oncloud.common.audit.model

import com.soltevo.oncloud.common.db.model.BaseEntity

case class AuditGroup(
                       id: Int,
                       publicId: String,
                       requestId: String,
                       startDate: Long,
                       endDate: Option[Long],
                       actionName: String,
                       status: Option[String],
                       userName: Option[String],
                       userId: Option[String],
                       tenantName: Option[String],
                       tenantId: Option[String],
                       workingEnvironmentName: Option[String],
                       workingEnvironmentId: Option[String],
                       actionParameters: Option[String],
                       errorMessage: Option[String],
                       requestUri: Option[String],
                       version: String,
                       parentId: Option[Int],
                       methodPath: Option[String]
                     ) extends BaseEntity {

  /**
   * patch cannot clear a value. Passing None keeps the current one, so a set endDate or status can
   * be replaced but never reset to None. Fields outside these five, such as startDate and
   * actionName, always carry over unchanged.
   */
  def patch(
             endDate: Option[Long],
             status: Option[String],
             errorMessage: Option[String],
             workingEnvironmentId: Option[String],
             workingEnvironmentName: Option[String]
           ): AuditGroup = {

    // Each orElse prefers the argument: if this.status is Some("A"), passing None keeps Some("A")
    // and passing Some("B") gives Some("B"). copy builds a new instance, so the receiver itself
    // stays as it was.
    this.copy(
      endDate = endDate.orElse(this.endDate),
      status = status.orElse(this.status),
      errorMessage = errorMessage.orElse(this.errorMessage),
      workingEnvironmentId = workingEnvironmentId.orElse(this.workingEnvironmentId),
      workingEnvironmentName = workingEnvironmentName.orElse(this.workingEnvironmentName)
    )
  }

}

/**
 * Holds every AuditGroup field with the same name and type, then adds parentActionName,
 * errorProperties and a list of AuditGroupRecord entries.
 */
case class KinesisAuditGroupRecord (
                                     id: Int,
                                     publicId: String,
                                     requestId: String,
                                     startDate: Long,
                                     endDate: Option[Long],
                                     actionName: String,
                                     status: Option[String],
                                     userName: Option[String],
                                     userId: Option[String],
                                     tenantName: Option[String],
                                     tenantId: Option[String],
                                     workingEnvironmentName: Option[String],
                                     workingEnvironmentId: Option[String],
                                     actionParameters: Option[String],
                                     errorMessage: Option[String],
                                     requestUri: Option[String],
                                     version: String,
                                     parentId: Option[Int],
                                     methodPath: Option[String],
                                     parentActionName:Option[String],
                                     errorProperties: Option[ErrorProperties],
                                     records: List[AuditGroupRecord]
                                   )
