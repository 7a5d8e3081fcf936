/*
 * Compile-time macros that check method names against a type and expand to a pair of strings: the
 * source method and its target methods, each prefixed with its class's simple name. The public
 * object only forwards to the implementations; the one-type form passes T for both types.
 * Arguments must be a string literal and a literal Seq(...) of string literals, because their
 * values are read from the syntax trees during expansion. An unknown method name, or an argument
 * of any other shape, becomes a compile error.
 */
package com.soltevo.oncloud.common.macros

import scala.language.experimental.macros
import scala.reflect.macros.blackbox.Context

/**
  * Cache eviction Macro.
  * <p/>
  * The class uses Scala Macros to enable compile-time checking of method existence.
  */
object CacheEviction {

  /**
    * @param sourceMethod  dao method which on whose execution triggers the cache eviction, cannot be overloaded
    * @param targetMethods methods which provide the cache of which to be evicted, can be overloaded
    * @tparam T class of sourceMethod
    * @tparam U class of targetMethods
    */
  def evictionEntry[T, U](sourceMethod: String, targetMethods: Seq[String]): (String, Seq[String]) = macro CacheEvictionImpl.evictionEntry[T, U]
  /**
   * Source and target methods are looked up on the same class T.
   */
  def evictionEntry[T](sourceMethod: String, targetMethods: Seq[String]): (String, Seq[String]) = macro CacheEvictionImpl.evictionEntry[T, T]
  /**
   * The targets are every method declared directly in T.
   */
  def evictionEntryAll[T](sourceMethod: String): (String, Seq[String]) = macro CacheEvictionImpl.evictionEntryAll[T]
}

object CacheEvictionImpl {

  /**
   * For example, evictionEntry[Dao, Cache]("save", Seq("get")) expands to ("Dao.save",
   * List("Cache.get")).
   */
  def evictionEntry[T : c.WeakTypeTag, U : c.WeakTypeTag]
  (c: Context)
  (sourceMethod:c.Expr[String], targetMethods: c.Expr[Seq[String]]): c.universe.Tree = {
    import c.universe._

    /**
      * Use reflection to check for the method existence.
      */
    def methodExists(typ: Type, methodName: String): Boolean = {
      val methodTermName = TermName(methodName)
      // member also finds inherited members, and an overloaded name yields an overloaded symbol
      // rather than NoSymbol, so overloaded targets pass.
      typ.member(methodTermName) != NoSymbol
    }

    try {
      sourceMethod.tree match {
        case q"${sourceMethodString: String}" =>
          targetMethods.tree match {
            // Only a literal Seq(...) whose elements are all string literals matches; any other
            // tree throws MatchError.
            case q"collection.this.Seq.apply[..$_](..${targetMethodStrings: List[String]})" =>
              val typT = weakTypeOf[T]
              val typTName = typT.typeSymbol.name
              val typU = weakTypeOf[U]
              val typUName = typU.typeSymbol.name

              //check for existence of the source method in class T
              if(!methodExists(typT, sourceMethodString))
                // c.error does not stop expansion, so every missing name is reported in the same
                // compile.
                c.error(c.enclosingPosition, s"Cache eviction source method $sourceMethodString not found in class $typT")

              val sourceMethodQualifiedName = s"$typTName.$sourceMethodString"

              // check for existence of target method
              targetMethodStrings.foreach { targetMethodName =>
                if(!methodExists(typU, targetMethodName))
                  c.error(c.enclosingPosition, s"Cache eviction target method $targetMethodName not found in class $typU")
              }

              // Only the simple name is used, so two classes with the same simple name in
              // different packages give identical strings.
              val targetMethodQualifiedStrings = targetMethodStrings.map(m => s"$typUName.$m")
              q"""($sourceMethodQualifiedName, $targetMethodQualifiedStrings)"""
          }
      }
    } catch {
      // The match failure is turned into a readable compile error, then rethrown to abort this
      // expansion.
      case e: MatchError =>
        c.error(c.enclosingPosition, "sourceMethod argument must be a plain String and targetMethods must be Seq.apply(strings...)")
        throw e
    }
  }

  def evictionEntryAll[T: c.WeakTypeTag]
  (c: Context)
  (sourceMethod:c.Expr[String]): c.universe.Tree = {
    import c.universe._

    /**
      * Use reflection to check for the method existence.
      */
    def methodExists(typ: Type, methodName: String): Boolean = {
      val methodTermName = TermName(methodName)
      typ.member(methodTermName) != NoSymbol
    }

    try {
      sourceMethod.tree match {
        case q"${sourceMethodString: String}" =>
          val typT = weakTypeOf[T]
          val typTName = typT.typeSymbol.name

          // decls excludes inherited members, and constructors count as methods; each overload
          // adds its own, duplicate, entry.
          val targetMethodStrings = typT.decls.collect {
            case m if m.isMethod =>
              s"$typTName.${m.asMethod.name.toString}"
          }

          val sourceMethodQualifiedName = s"$typTName.$sourceMethodString"

          //check for existence of the source method in class T
          if(!methodExists(typT, sourceMethodString))
            c.error(c.enclosingPosition, s"Cache eviction source method $sourceMethodString not found in class $typT")

          // Seq.apply is left unqualified here, so it resolves in the scope where the macro is
          // called.
          q"""($sourceMethodQualifiedName, Seq.apply(..${targetMethodStrings.toList}))"""
      }
    } catch {
      case e: MatchError =>
        c.error(c.enclosingPosition, "sourceMethod argument must be a plain String")
        throw e
    }
  }
}
