/*
 * Exceptions for capacity requests: one signals an ongoing volume move, the others are bad-request
 * errors carrying a caller-supplied message.
 */
package com.soltevo.oncloud.capacity

import com.soltevo.oncloud.rs.common.exception.{BadRequestException, OnGoingAsyncOperationException}

/**
 * Callers supply only the volume name; the message wording is fixed.
 */
case class VolumeMoveInProgressException(volName: String) extends OnGoingAsyncOperationException(s"Cannot perform action because there is a volume move operation in progress for volume $volName")

case class VolumeTypeNotSupportedException(message: String) extends BadRequestException(message)

case class OperationNotAvailableException(message: String) extends BadRequestException(message)
