/*
 * Caches the Future results of reflective protocol calls in an optional Guava cache, keyed by the
 * declaring class and method name, an environment key taken from credentials in the first
 * argument, and the argument list. Eviction rules from the protocol objects are merged into one
 * lookup map. A call routed through evict invalidates the listed target methods and then stores
 * its own result. configureResponseCache must run first; until it builds a cache, get and evict
 * just hand back the loader.
 */
package com.soltevo.oncloud.simplicator.auto

import java.lang.reflect.Method
import java.util.concurrent.Callable

import com.google.common.cache.CacheBuilder
import com.soltevo.oncloud.logging.SimplicatorLoggable
import com.soltevo.oncloud.simplicator.client.aws.AwsProtocol
import com.soltevo.oncloud.simplicator.client.azure.AzureProtocol
import com.soltevo.oncloud.simplicator.client.ipa.IpaProtocol
import com.soltevo.oncloud.simplicator.client.mediator.MediatorProtocol
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol

import scala.collection.JavaConverters._
import scala.concurrent.Future
import scala.util.Try

object MethodInvocationCache extends SimplicatorLoggable {
  val evictionEntries: Seq[(String, Seq[String])] =
    ZapiProtocol.evictionEntries ++
      AwsProtocol.evictionEntries ++
      IpaProtocol.evictionEntries ++
      AzureProtocol.evictionEntries ++
      MediatorProtocol.evictionEntries

  /**
   * Repeated source methods are merged, with the newer targets placed first: ("A.x", Seq("B.y"))
   * then ("A.x", Seq("C.z")) yields A.x -> Seq(C.z, B.y).
   */
  val evictionMethodMap: Map[String, Seq[String]] = evictionEntries.foldLeft(Map.empty[String, Seq[String]])((existingMap, evictionEntry) => {
    val (sourceMethod, targetMethods) = evictionEntry
    existingMap + (sourceMethod -> (targetMethods ++ existingMap.getOrElse(sourceMethod, Seq())))
  })

  private var responseCache: Option[com.google.common.cache.Cache[CacheKey, Future[Any]]] = None

  def configureResponseCache(cacheConfig: Option[String]): Unit = {
    logger.debug(s"Setting response cache configuration to: $cacheConfig")
    // None disables caching. A malformed spec string makes CacheBuilder.from throw, which
    // validateCacheConfig lets callers check beforehand.
    responseCache = cacheConfig.map(s => CacheBuilder.from(s).recordStats().build[CacheKey, Future[Any]]())
  }

  def validateCacheConfig(cacheConfig: Option[String]): Boolean = {
    // A None config counts as valid, matching configureResponseCache treating it as "no cache".
    Try(cacheConfig.map(s => CacheBuilder.from(s))).isSuccess
  }

  def methodSimpleName(m: Method): String = s"${m.getDeclaringClass.getSimpleName}.${m.getName}"

  def get(method: Method, args: Array[AnyRef], loader: => Future[Any]): Future[Any] = {
    val keyVal: CacheKey = key(method, args)
    // With no cache, the by-name loader is evaluated on every call. Otherwise Guava runs the
    // Callable only on a miss, so concurrent callers share one stored Future.
    responseCache.fold(ifEmpty = loader)(cache => {
      // This lookup only drives the debug log. The actual hit or miss is decided by cache.get
      // below.
      if (Option(cache.getIfPresent(keyVal)).isDefined) logger.debug(s"From Cache: ${keyVal.methodName} ${generalKeyFromArgs(args)}")
      cache.get(keyVal, new Callable[Future[Any]] {
        override def call(): Future[Any] = loader
      })
    })
  }

  def evictAll(): Unit = {
    stats()
    responseCache.foreach(_.invalidateAll())
  }

  def evict(method: Method, args: Array[AnyRef], loader: Future[Any]): Future[Any] = {
    // Invalidates the cached calls of methodToEvict, limited to envKey when one is given
    def evict(envKey: Option[String], methodToEvict: String): Unit = responseCache.foreach(cache => {
      val matchingMethodCalls = cache.asMap().keySet().asScala.filter {
        case CacheKey(methodName, env, _) => methodName == methodToEvict && envKey.fold(true)(e => env.contains(e))
      }
      logger.debug(s"Evict for keys $envKey and $methodToEvict, Following cache entries will be invalidated: $matchingMethodCalls")
      cache.invalidateAll(matchingMethodCalls.asJava)
    })

    stats()
    responseCache.foreach(cache => {
      logger.debug(s"Going to evict for method ${method.getName}")
      val envKey: Option[String] = generalKeyFromArgs(args)
      val sourceMethodName = methodSimpleName(method)
      val methodsToEvict = evictionMethodMap.getOrElse(sourceMethodName, Seq())
      methodsToEvict.foreach(methodToEvict => {
        // The text before the first dot is the declaring class name, e.g.
        // "ZapiProtocol.createVolume" gives "ZapiProtocol".
        val sourceProtocolName = sourceMethodName.takeWhile(_ != '.')
        val targetProtocolName = methodToEvict.takeWhile(_ != '.')

        // The environment filter applies only within one protocol, because the environment keys
        // differ in kind (URL, IP, access key). Targets in another protocol are evicted for every
        // environment.
        val evictForEnvKey = {
          if (sourceProtocolName == targetProtocolName) envKey else None
        }
        evict(evictForEnvKey, methodToEvict)
      })
      // The write call's own Future is stored under its key, replacing any earlier entry.
      cache.put(key(method, args), loader)
    })
    loader
  }

  /**
   * Only the first argument is inspected, and its credential type decides which field becomes the
   * key.
   */
  def generalKeyFromArgs(args: Array[AnyRef]): Option[String] = args match {
    case Array(ipaCreds: com.soltevo.oncloud.simplicator.client.ipa.Messages.IpaCredentials, _*) => Some(ipaCreds.url)
    case Array(zapiCreds: com.soltevo.oncloud.simplicator.client.zapi.Messages.ZapiCredentials, _*) => Some(zapiCreds.ip)
    case Array(awsCreds: com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials, _*) => Some(awsCreds.accessKey)
    case Array(azureCreds: com.soltevo.oncloud.simplicator.client.azure.AzureMessages.AzureCredentials, _*) => Some(azureCreds.applicationId)
    case _ => None
  }

  def stats(): Unit = {
    responseCache.foreach(cache => logger.debug(s"Cache Stats: ${cache.stats()}"))
  }

  /**
   * Case-class equality makes lookups compare the arguments element by element. Any arrays among
   * them compare by reference.
   */
  case class CacheKey(methodName: String, envKey: Option[String], args: List[AnyRef])

  /**
   * Null args map to Nil, so a method called without arguments still gets a usable key.
   */
  private def key(method: Method, args: Array[AnyRef]): CacheKey = CacheKey(
    methodName = methodSimpleName(method),
    envKey = generalKeyFromArgs(args),
    args = if (args != null) args.toList else Nil
  )
}
