/*
 * Holds a value that may be set only once: OptionOnce starts with an empty SingleUpdate whose get
 * throws, and update swaps in a HasValue.
 */
package com.soltevo.oncloud.common.utils

case class EmptyValueException(message: String = "empty value") extends RuntimeException(message)
case class ValueAlreadySetException(message: String = "value already set") extends RuntimeException(message)

trait SingleUpdate[T] {
  def get:T = throw EmptyValueException()
  def isSet: Boolean = false
}
case class HasValue[T](value: T) extends SingleUpdate[T] {
  override def get: T = value
  override def isSet: Boolean = true
}

object OptionOnce {
  def apply[T](): OptionOnce[T] = new OptionOnce[T]()
}

class OptionOnce[T] {
  var single: SingleUpdate[T] = new SingleUpdate[T] {}
  def get: T = single.get
  def update(value: T): Unit = {
    // A second update throws ValueAlreadySetException and leaves the first value in place.
    if (single.isSet)
      throw ValueAlreadySetException()
    single = HasValue[T](value)
  }
}
