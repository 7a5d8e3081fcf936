/*
 * Turns reflected interface methods into HTTP calls: the `Path` annotation gives the path template
 * and a GET, POST, DELETE or PUT annotation gives the verb. `HttpInvoker.apply` looks up one
 * invoker per method in a cache and builds it on first use. A method whose future result type is
 * `File` gets a download invoker; every other method gets a spray pipeline that decodes the
 * response into the future's type argument. Both kinds build the URI from `Request` and pass the
 * resulting future through `audit`.
 */
package com.soltevo.oncloud.simplicator.auto

import java.io.File
import java.lang.reflect.{Method, ParameterizedType, Type}
import javax.ws.rs.{DELETE, GET, POST, PUT, Path}

import akka.actor.{ActorRefFactory, ActorSystem}
import akka.pattern.AskTimeoutException
import akka.util.Timeout
import com.google.common.cache.{CacheBuilder, CacheLoader, LoadingCache}
import com.soltevo.oncloud.common.{ConfigFactory, FileDownloader}
import com.soltevo.oncloud.futures._
import com.soltevo.oncloud.simplicator.audit.OnCompletionHook
import com.soltevo.oncloud.simplicator.client.common._
import com.soltevo.oncloud.simplicator.common.ProxySettings
import spray.client.pipelining._
import spray.http.{HttpEntity, _}

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.language.{existentials, postfixOps}

object HttpInvoker {

  /**
   * The Guava cache has no size or expiry limit, so each `Method` is built once and kept. A
   * failure in `newInvoker` is not cached and is thrown again on the next `get`.
   */
  val httpInvokerByMethodCache: LoadingCache[Method, HttpInvoker] = CacheBuilder.newBuilder().build(new CacheLoader[Method, HttpInvoker]() {
    override def load(targetMethod: Method): HttpInvoker = newInvoker(targetMethod)
  })

  def newInvoker(targetMethod: Method): HttpInvoker = {
    val returnType = findFutureReturnType(targetMethod)
    if (returnType == classOf[File]) {
      new MultipartHttpInvoker {
        // A lazy override is set on first access, so `pathFormat` and `httpMethod` in the trait
        // body can read `method` while the trait is being initialised.
        override lazy val method = targetMethod
        override lazy val futureReturnType = returnType
      }
    } else {
      new SprayHttpInvoker {
        override lazy val method = targetMethod
        override lazy val futureReturnType = returnType
      }
    }
  }

  /**
    * Given a method that returns Future[T], finds out what is T using reflection
    */
  def findFutureReturnType(method: Method): Type = {
    // A method not declared as returning `Future` fails here with an `AssertionError` before any
    // invoker is built.
    assert(method.getReturnType == classOf[Future[_]])
    // For a declared `Future[List[String]]` this returns the `List<String>` type, the only type
    // argument.
    method.getGenericReturnType.asInstanceOf[ParameterizedType].getActualTypeArguments()(0)
  }

  def apply(method: Method): HttpInvoker = {
    // Guava wraps exceptions from `load`, such as a missing annotation, in an
    // `UncheckedExecutionException`.
    httpInvokerByMethodCache.get(method)
  }
}

/**
  * Trait which, given a [[Method]] actually performs the HTTP invocation
  */
trait HttpInvoker {
  //dependencies
  val method: Method
  val futureReturnType: Type
  implicit val cacheDelay = 1 second

  /**
   * The annotation is checked when the invoker is built, so a method without `Path` never reaches
   * `invoke`.
   */
  val pathFormat = Option(method.getAnnotation(classOf[Path]))
    .getOrElse(throw new IllegalArgumentException(s"Method ${method.getName} isn't annotated with javax.ws.rs.Path")).value

  /**
   * Only the first matching verb annotation in `getAnnotations` order is used.
   */
  val httpMethod = method.getAnnotations.collectFirst {
    case _: GET => HttpMethods.GET
    case _: POST => HttpMethods.POST
    case _: DELETE => HttpMethods.DELETE
    case _: PUT => HttpMethods.PUT
  } getOrElse {
    throw new IllegalArgumentException("Missing HTTP method annotation (javax.ws.rs._)")
  }

  val auditActionName = Decamelizer.decamelize(method.getName)

  def sendReceive(implicit refFactory: ActorRefFactory,
                  executionContext: ExecutionContext): (HttpRequest) => Future[HttpResponse] = {
    // The configured number of seconds is read again on every call, so config changes apply to
    // later requests.
    val timeout: Timeout = ConfigFactory.load.getDuration("occm.timeouts.default-timeout", java.util.concurrent.TimeUnit.SECONDS) seconds

    spray.client.pipelining.sendReceive(refFactory, executionContext, timeout)
  }

  def invoke(cacheEnabled: Boolean, uri: Uri, args: Array[Object])
            (implicit actorSystem: ActorSystem, ec: ExecutionContext,
             onCompletionHook: OnCompletionHook, proxy: ProxySettings,
             oc: com.soltevo.oncloud.common.utils.OccmContext): Future[Any]

  def audit(request: Request, futureResponse: Future[Any])
           (implicit actorSystem: ActorSystem,
            onCompletionHook: OnCompletionHook,
            proxy: ProxySettings,
            oc: com.soltevo.oncloud.common.utils.OccmContext): Future[Any] = {
    onCompletionHook.onComplete[Any](
      auditActionName,
      request.auditParameters,
      request.destinationIdentifier,
      actorSystem.dispatcher,
      actorSystem
    )(futureResponse)
  }
}

/**
  * Regular HTTP invoker making use of spray client
  */
trait SprayHttpInvoker extends HttpInvoker {

  /**
   * On success, a `String` target gets the raw body, an empty body gives back the `HttpResponse`
   * itself, and any other body is decoded from JSON into `target`.
   */
  def fromJson(target: Type): HttpResponse => Any = { response: HttpResponse =>
    if (response.status.isSuccess) {

      target match {
        case clazz if clazz == classOf[String] => response.entity.asString
        case _ if response.entity.isEmpty => response
        case _ => {
          response.entity
          JsonSupport.fromJson(response.entity.asString, target)
        }
      }
    } else {
      // Statuses 401, 599 and 400 map to typed exceptions; every other failure becomes a plain
      // `SimplicatorException` carrying the body.
      response.status match {
        case StatusCodes.Unauthorized => throw SimplicatorAuthenticationException(response.entity.asString, None)
        case StatusCodes.NetworkConnectTimeout => throw SimplicatorConnectionException(response.entity.asString)
        case StatusCodes.BadRequest => throw SimplicatorBadRequestException(response.entity.asString)
        case _ => throw SimplicatorException(response.entity.data.asString)
      }
    }
  }

  def invoke(cacheEnabled: Boolean, uri: Uri, args: Array[Object])
            (implicit actorSystem: ActorSystem, ec: ExecutionContext,
             onCompletionHook: OnCompletionHook, proxy: ProxySettings,
             oc: com.soltevo.oncloud.common.utils.OccmContext): Future[Any] = {
    if (cacheEnabled) {
      // Cached calls go through `MethodInvocationCache`, keyed by method and arguments.
      MethodInvocationCache.get(method, args, doInvoke(uri, args))
    } else {
      val loader = doInvoke(uri, args)
      // An uncached call still removes the cached entry for the same method and arguments once
      // this request finishes, whatever its outcome.
      loader andThenFuture { case _ => MethodInvocationCache.evict(this.method, args, loader)}
    }
  }

  def doInvoke(uri: Uri, args: Array[Object])
              (implicit actorSystem: ActorSystem, onCompletionHook: OnCompletionHook,
               proxy: ProxySettings, oc: com.soltevo.oncloud.common.utils.OccmContext): Future[Any] = {
    import actorSystem.dispatcher

    // `Request` supplies the path, query, headers, JSON body and audit parameters from the call
    // arguments.
    val request = Request(args, pathFormat, proxy)

    //building spray http requet
    val entity = request.entity.map(HttpEntity(ContentTypes.`application/json`, _)).getOrElse(HttpEntity.Empty)
    val httpRequest = HttpRequest(
      method = httpMethod,
      uri = uri
        .withPath(request.path)
        .withQuery(request.query),
      headers = request.headers,
      entity = entity)

    //invoking...
    val pipeline = sendReceive(actorSystem, actorSystem.dispatcher) ~> fromJson(futureReturnType)

    // Only ask timeouts are rewrapped; other failures reach the audit hook unchanged.
    audit(request, pipeline(httpRequest) recover {
      case e: AskTimeoutException => throw new SimplicatorException(s"Timeout reached when connecting to remote API", None, e)
    })
  }
}

/**
  * HTTP invoker handling the use case where large files are to be fetched from the remote service
  */
trait MultipartHttpInvoker extends HttpInvoker {
  /**
   * `cacheEnabled` is ignored here, so every file download goes to the remote service.
   */
  override def invoke(cacheEnabled: Boolean, uri: Uri, args: Array[Object])
                     (implicit actorSystem: ActorSystem, ec: ExecutionContext,
                      onCompletionHook: OnCompletionHook, proxy: ProxySettings,
                      oc: com.soltevo.oncloud.common.utils.OccmContext): Future[Any] = {

    val request = Request(args, pathFormat, proxy)

    //building commons http requet
    val requesturi = uri.withPath(request.path).withQuery(request.query)

    // Headers become a map, so if a name repeats only its last value is sent.
    val futureResponse = FileDownloader.downloadFileApache(requesturi.toString(),
      request.headers.map(h => h.name -> h.value).toMap)
    audit(request, futureResponse)
  }
}
