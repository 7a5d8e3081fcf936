package com.soltevo.oncloud.rs.common.exception

/**
  * Exception to be thrown when trying to start another asynchronous operation on an entity where
  * another asynchronous operation is in progress
  */
class OnGoingAsyncOperationException(message: String, cause:Throwable = null) extends RuntimeException(message, cause)
