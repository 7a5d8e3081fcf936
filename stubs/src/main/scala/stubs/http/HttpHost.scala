/*
 * Stand-in glue (replaces nothing by itself): the small HTTP server that the outside hosts of
 * stubs.Hosts (IPA, cloud sync, ASUP upload), the services on the AWS stand-in's instances and the
 * Azure stand-in run on, built on the JDK's HttpServer (HttpsServer when given a TLS context, e.g.
 * one of a self-signed certificate: HttpHost.selfSignedTls). Each request is handed to the host's
 * handler as a Request and answered with the Reply the handler computes; a handler that throws
 * answers 500 with the failure's message.
 */
package stubs.http

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.security.KeyStore
import java.util.concurrent.{Executors, ThreadFactory}
import javax.net.ssl.{KeyManagerFactory, SSLContext}

import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer, HttpsConfigurator, HttpsServer}
import org.apache.commons.io.IOUtils
import spray.json._

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

/**
 * headers are keyed by lower-case name; path is the decoded path, segments its non-empty parts.
 */
case class Request(method: String, path: String, query: Map[String, String], headers: Map[String, String], body: Array[Byte]) {
  def header(name: String): Option[String] = headers.get(name.toLowerCase)

  def text: String = new String(body, UTF_8)

  def segments: List[String] = path.split('/').filter(_.nonEmpty).toList

  /** The body as a JSON object, None when it is no JSON object. */
  def jsonObject: Option[JsObject] = scala.util.Try(text.parseJson.asJsObject).toOption
}

case class Reply(status: Int, body: Array[Byte] = Array.emptyByteArray, contentType: String = "text/plain; charset=utf-8",
                 headers: Map[String, String] = Map.empty)

object Reply {
  def json(status: Int, value: JsValue): Reply = Reply(status, value.compactPrint.getBytes(UTF_8), "application/json")

  def text(status: Int, value: String): Reply = Reply(status, value.getBytes(UTF_8))
}

object HttpHost {
  /**
   * A TLS context that presents a new self-signed certificate for the name.
   */
  def selfSignedTls(commonName: String): SSLContext = {
    val (key, certificate) = stubs.zapi.Pki.selfSignedWithKey(commonName)
    val store = KeyStore.getInstance("PKCS12")
    store.load(null, null)
    store.setKeyEntry(commonName, key, Array.emptyCharArray, Array(certificate))
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    keyManagers.init(store, Array.emptyCharArray)
    val context = SSLContext.getInstance("TLS")
    context.init(keyManagers.getKeyManagers, null, null)
    context
  }
}

/**
 * Listens on address:port (0 takes a free port, which `port` then names), with TLS when tls is given.
 */
class HttpHost(name: String, requestedPort: Int, address: String = "127.0.0.1", tls: Option[SSLContext] = None)(handler: Request => Reply) {

  private val executor = Executors.newCachedThreadPool(new ThreadFactory {
    override def newThread(r: Runnable): Thread = {
      val t = new Thread(r, s"$name-http")
      t.setDaemon(true)
      t
    }
  })

  private val server = tls.fold(HttpServer.create(new InetSocketAddress(address, requestedPort), 0)) { context =>
    val secure = HttpsServer.create(new InetSocketAddress(address, requestedPort), 0)
    secure.setHttpsConfigurator(new HttpsConfigurator(context))
    secure
  }
  server.setExecutor(executor)
  server.createContext("/", new HttpHandler {
    override def handle(exchange: HttpExchange): Unit = try {
      val reply = try handler(request(exchange)) catch {
        case NonFatal(e) => Reply.text(500, s"$name: ${e.getMessage}")
      }
      exchange.getResponseHeaders.set("Content-Type", reply.contentType)
      reply.headers foreach { case (k, v) => exchange.getResponseHeaders.set(k, v) }
      if (reply.body.isEmpty) exchange.sendResponseHeaders(reply.status, -1)
      else {
        exchange.sendResponseHeaders(reply.status, reply.body.length)
        exchange.getResponseBody.write(reply.body)
      }
    } finally exchange.close()
  })
  server.start()

  val port: Int = server.getAddress.getPort

  def url: String = s"${if (tls.isDefined) "https" else "http"}://$address:$port"

  def stop(): Unit = {
    server.stop(0)
    executor.shutdownNow()
  }

  private def request(exchange: HttpExchange): Request = {
    val uri = exchange.getRequestURI
    val query = Option(uri.getRawQuery).toSeq.flatMap(_.split('&')).filter(_.nonEmpty).map { pair =>
      val (k, v) = pair.span(_ != '=')
      URLDecoder.decode(k, "UTF-8") -> URLDecoder.decode(v.drop(1), "UTF-8")
    }.toMap
    val headers = exchange.getRequestHeaders.asScala.map { case (k, vs) => k.toLowerCase -> vs.asScala.mkString(",") }.toMap
    Request(exchange.getRequestMethod.toUpperCase, uri.getPath, query, headers, IOUtils.toByteArray(exchange.getRequestBody))
  }
}
