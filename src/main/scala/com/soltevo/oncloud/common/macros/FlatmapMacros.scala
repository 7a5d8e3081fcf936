package com.soltevo.oncloud.common.macros

import scala.concurrent.Future
import scala.language.experimental.macros
import scala.reflect.macros.blackbox.Context

object FlatmapMacros {
  def flatmapProxy[T](f: Future[T]): T = macro FlatMapMacrosImpl.flatmapProxy[T]
}

object FlatMapMacrosImpl {
  def flatmapProxy[T](c: Context) // Context carries compilation-related data that we need for the generation
                     (f: c.Expr[Future[T]]) // how the method was called, the method receives `f` tree representing the argument that was passed to the macro
                     (implicit tag: c.WeakTypeTag[T])
  : c.Expr[T] = { // we return an expression tree that will replace the macro call
    // yes this is a quasiquote - a templating engine that requires a Scala compiler to work
    // but all of this also works without the sugar coating
    import c.universe._

    val typT = weakTypeOf[T]
    val className = TypeName(typT.typeSymbol.name.toString)

    // Overrides use f flatMap, so they compile only if the forwarded method returns a Future and
    // an implicit ExecutionContext is in scope.
    val defs = weakTypeOf[T].decls.iterator.toList.collect{case m if m.isMethod => m.asMethod}.filter(m => !m.isConstructor && !m.isFinal).map { m =>
      val paramssDecl = m.paramLists.map(_.map {
        paramSymbol => ValDef(Modifiers(Flag.PARAM, typeNames.EMPTY, Nil), paramSymbol.name.toTermName, TypeTree(paramSymbol.typeSignature), EmptyTree)
      })
      val paramssInvocation = m.paramLists.flatMap(_.map {param => Ident(param.name)})
      // The tree of f is spliced into every body, so its expression is evaluated again on each
      // call.
      q"""override def ${m.name}(...$paramssDecl) = $f flatMap (t => t.${m.name}(..$paramssInvocation))"""
    }
    // Needs T to be instantiable with no constructor arguments.
    return c.Expr[T](q"new $className { ..$defs }")
  }
}
