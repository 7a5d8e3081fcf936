/*
 * What an audit group is opened with: the names of the action parameters the code sets (the
 * working environment's name, the file a download or restore names) and the action names of the
 * requests that create a working environment, whose group is later read to tell why a creation
 * failed. An action's name is its resource method's name split into words (InjectionFilter).
 */
package com.soltevo.oncloud.audit

object AuditGroupCreation {
  final val WORKING_ENVIRONMENT_NAME = "workingEnvironmentName"
  final val FILE_NAME_PARAM = "fileName"

  val WorkingEnvironmentCreationActions: Set[String] = Set("Create Vsa Working Environment", "Create Aws Ha Working Environment")
}
