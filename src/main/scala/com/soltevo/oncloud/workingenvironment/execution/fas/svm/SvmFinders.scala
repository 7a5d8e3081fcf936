/*
 * Exception for when no aggregate fits an SVM's needs.
 */
package com.soltevo.oncloud.workingenvironment.execution.fas.svm

case class NoSuitableAggregateException(message: String) extends RuntimeException(message)
