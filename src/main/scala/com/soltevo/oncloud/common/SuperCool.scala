/*
 * Implicit helpers for typed equality, for turning empty strings into null or None, and for
 * chaining asynchronous steps that may produce no value. FutureOpt wraps a Future[Option[A]] so
 * that its map and flatMap run the next step only on Some, and pass None straight through without
 * calling it. The overloaded apply methods build that wrapper from a plain future, a future option
 * or a plain option.
 */
package com.soltevo.oncloud.common

import org.apache.commons.lang.StringUtils

import scala.concurrent.{ExecutionContext, Future}

/**
  * 魔法般强大的 Scala 语法糖
  */
object SuperCool {

  /**
    * 因为 == 很弱 ... scala.Any 鬼知道会转成什么类型
    *
    * @param left 左参数
    * @tparam T 参数类型
    */
  implicit class MagicalCompare[T](left: T) {

    /**
      * 更强大的左相等右
      *
      * @param right 右参数
      * @return 是否相等
      */
    def ===(right: T) = left == right

    /**
      * 更强大的左不等右
      *
      * @param right 右参数
      * @return 是否不等
      */
    def !==(right: T) = left != right
  }

  /**
    * 针对 Option of Future[A]
    */
  implicit class OF[A](opt: Option[Future[A]]) {
    /**
      * Turn an optional future into a future optional
      */
    def flipFlop()(implicit ec: ExecutionContext): Future[Option[A]] =
      // None becomes an already completed None; a present future is mapped with Option.apply, so a
      // null result becomes None and a failure stays a failure.
      opt.fold(Future.successful(Option.empty[A]))(_.map(Option.apply))
  }

  object FutureOpt {
    def apply[A](fut: Future[A])(implicit ec: ExecutionContext): FutureOpt[A] =
      // Option.apply turns a null result into None. A Future[Option[X]] argument resolves to the
      // more specific overload below instead.
      new FutureOpt(fut.map(Option.apply))

    def apply[A](fut: Future[Option[A]]): FutureOpt[A] = new FutureOpt(fut)

    def apply[A](opt: Option[A]): FutureOpt[A] =
      new FutureOpt(Future.successful(opt))
  }

  /**
    * Monad combining Future and Option to enable composing functions that produce
    * Future[Option[_]] values
    */
  class FutureOpt[+A](val future: Future[Option[A]]) {
    def map[B](_f: A => B)(implicit ec: ExecutionContext) = FutureOpt(future.map(_.map(_f)))

    def flatMap[B](f: A => FutureOpt[B])(implicit ec: ExecutionContext): FutureOpt[B] =
      // A None skips f entirely, so later steps in a for-comprehension are never started.
      FutureOpt(future flatMap {
        case Some(a) =>
          f(a).future
        case None =>
          Future.successful(None)
      })

    def flatMap2[B](f: A => Future[Option[B]])(implicit ec: ExecutionContext): FutureOpt[B] =
      FutureOpt(future flatMap {
        case Some(a) =>
          f(a)
        case None =>
          Future.successful(None)
      })

    /**
     * ifEmpty is by-name, so it is only evaluated when the option is None.
     */
    def flatFold[B >: A](ifEmpty: => Future[B])(f: A => Future[B])(implicit ec: ExecutionContext): Future[B] =
      future.flatMap(_.fold(ifEmpty)(f))

    def mapFold[B](ifEmpty: => B)(f: A => B)(implicit ec: ExecutionContext): Future[B] =
      future.map(_.fold(ifEmpty)(f))

    def getOrElse[B >: A](ifEmpty: => B)(implicit ec: ExecutionContext): Future[B] =
      future.map(_.getOrElse(ifEmpty))

    def orElse[B >: A](alternative: => FutureOpt[B])(implicit ec: ExecutionContext): FutureOpt[B] =
      // alternative is evaluated after this future completes, even when this value is present; a
      // present value still wins.
      FutureOpt(future.flatMap { thisOpt =>
        alternative.future.map { otherOpt =>
          thisOpt orElse otherOpt
        }
      })

    /**
     * Hands the raw Option to action, so action decides how to handle None.
     */
    def apply[B](action: Option[A] => Future[B])(implicit ec: ExecutionContext): Future[B] = future.flatMap(action)
  }

  /**
    * 常用的 String 库没有 null 的概念?
    *
    * @param str 字符串
    */
  implicit class StringOps(str: String) {
    /**
      * 空串转成 null
      */
    def toNonEmpty = if (StringUtils.isEmpty(str)) null else str

    /**
      * 如果你需要将空串转成 None
      *
      * @return Optional
      */
    def nonEmptyOptional() = Option(toNonEmpty)
  }

}
