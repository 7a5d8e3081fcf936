/*
 * Option helpers: cond.option(value) is Some(value) when cond holds and None otherwise (value is
 * evaluated only when it is used), and Option.sequence turns a list of options into Some of all
 * their values, in order, or None as soon as one of them is None.
 */
package com.soltevo.oncloud.common.utils

object option {

  implicit class BooleanOption(val condition: Boolean) extends AnyVal {
    def option[A](value: => A): Option[A] = if (condition) Some(value) else None
  }

  implicit class OptionCompanionOps(val companion: Option.type) extends AnyVal {
    def sequence[A](options: List[Option[A]]): Option[List[A]] =
      options.foldRight(Option(List.empty[A])) { (element, rest) =>
        for (value <- element; values <- rest) yield value :: values
      }
  }
}
