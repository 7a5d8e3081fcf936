/*
 * A shared exception mapper that returns each response object unchanged.
 */
package com.soltevo.oncloud.common.exception

object AsyncGeneralExceptionMapper extends GeneralExceptionMapper {
  override def toResponseEntity[T](response: T): Any = response
}
