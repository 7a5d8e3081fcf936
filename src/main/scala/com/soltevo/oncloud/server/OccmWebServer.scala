/*
 * Builds and runs an embedded Jetty server that serves the REST API, Swagger docs, the static UI
 * and image files over HTTP and HTTPS. All wiring happens in the constructor: first the TLS
 * context factory, then the two connectors, then a HandlerList of context handlers, and finally a
 * request logger wrapped around that list. Callers then use start and stop, and
 * restartHttpsConnector cycles only the TLS connector. Field order matters, because Scala
 * initializes vals from top to bottom.
 */
package com.soltevo.oncloud.server

import java.io.File
import java.net.URL
import java.security.Security
import java.util.{EnumSet, TimeZone}
import javax.net.ssl.SSLServerSocketFactory
import javax.servlet.DispatcherType
import javax.servlet.http.{HttpServletRequest, HttpServletResponse}

import com.soltevo.oncloud.common.properties.OCCMProperties
import com.soltevo.oncloud.logging.Loggable
import com.soltevo.oncloud.modules.keystore.KeyStoreModuleOperations
import org.apache.commons.lang.StringUtils
import org.apache.shiro.web.env.EnvironmentLoaderListener
import org.apache.shiro.web.servlet.ShiroFilter
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.eclipse.jetty.http.HttpVersion
import org.eclipse.jetty.server._
import org.eclipse.jetty.server.handler._
import org.eclipse.jetty.servlet.{ServletContextHandler, ServletHolder}
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher
import com.wordnik.swagger.jaxrs.config.DefaultJaxrsConfig
import sys.process._

class OccmWebServer extends Loggable {

  /**
   * allServletsHandler applies this to the servlet session manager, so idle sessions expire after
   * 1800 seconds.
   */
  val sessionTimeoutIntervalSeconds = 30 * 60 // 30 minutes
  val occmBaseUrl = "/occm"
  val occmUI = "occmui"
  val apiBaseUrl = "/api"
  val apiDocUrl = "/api-docs"
  val ontapUrl = "/ontap"
  val offboxUrl = "/offboxconfig"

  val oncloudVersion = "3.2.0"
  // Registers Bouncy Castle as a JCE provider during construction, before the TLS context factory
  // below is built.
  Security.addProvider(new BouncyCastleProvider())

  /**
   * Built before the server so that createHttpConnectors can hand it to the HTTPS connector; the
   * key store password is also used as the key manager password.
   */
  val sslContextFactory: SslContextFactory = {
    val contextFactory = new SslContextFactory
    val keyStoreModule = KeyStoreModuleOperations.keyStoreModule
    contextFactory.setKeyStorePath(new File(KeyStoreModuleOperations.keyStoreFileName).getAbsolutePath)
    contextFactory.setKeyStorePassword(keyStoreModule.keyStorePassword)
    contextFactory.setKeyManagerPassword(keyStoreModule.keyStorePassword)
    contextFactory.setTrustStorePath(KeyStoreModuleOperations.trustStoreFileAbsolutePath)
    contextFactory.setTrustStorePassword(KeyStoreModuleOperations.trustStoreModule.trustStorePassword)

    // Cipher suites are regex patterns: a suite is enabled only if it matches an include pattern
    // and no exclude pattern, so TLS_RSA_WITH_RC4_128_SHA is dropped by the RC4 rule.
    contextFactory.setIncludeCipherSuites("TLS_RSA_.*", "TLS_ECDHE.*")
    contextFactory.setExcludeCipherSuites(".*NULL.*", ".*RC4.*", ".*MD5.*", ".*DES.*", ".*DSS.*")
    contextFactory.setExcludeProtocols("TLSv1", "SSL", "SSLv2", "SSLv2Hello", "SSLv3")
    contextFactory.setRenegotiationAllowed(false)
    contextFactory
  }

  /**
   * Must stay after sslContextFactory and before the connector call, because createHttpConnectors
   * reads both fields and would see null if either were not yet initialized.
   */
  val server = new Server()
  server.setConnectors(createHttpConnectors(OCCMProperties.httpPort, OCCMProperties.httpsPort))

  val handlers = new HandlerList

  // The full UI set is used unless the server.headless environment variable equals true, ignoring
  // case, or occmui is missing from the classpath. HandlerList passes a request to each handler in
  // turn until one handles it, so the catch-all root redirect must stay last.
  if (!StringUtils.equalsIgnoreCase(System.getenv("server.headless"), "true") && findUiResouce != null) {
    handlers.setHandlers(Array[Handler](
      ontapResourceHandler,
      uiResourceHandler,
      apiDocResourceHandler,
      allServletsHandler,
      rootRedirectHandler))
  } else {
    handlers.setHandlers(Array[Handler](
      ontapResourceHandler,
      allServletsHandler))
  }

  /**
   * Logs every request that passes through the handler list, with its latency and with timestamps
   * in the JVM default time zone.
   */
  val accessLogger = new OccmAccessLog()
  accessLogger.setExtended(false)
  accessLogger.setLogLatency(true)
  accessLogger.setLogTimeZone(TimeZone.getDefault.getID)

  val accessLogWrapper = new RequestLogHandler
  accessLogWrapper.setRequestLog(accessLogger)
  accessLogWrapper.setHandler(handlers)

  server.setHandler(accessLogWrapper)

  /**
   * Cipher details are logged only when info logging is enabled. On Linux the wall broadcast runs
   * as a process pipeline, and !! throws if it exits non-zero, which happens after the server has
   * already started.
   */
  def start() = {
    server.start()
    if (logger.isInfoEnabled()) {
      logCipherSuites()
    }

    // Notify all active logged users in the system that OCCM
    // is up and running (applied only for Linux)
    if (OCCMProperties.isLinux) {
      "echo 'OCCM is up and running'" #| "wall" !!
    }
  }

  def logCipherSuites() = {
    // A fresh engine from the configured factory shows the suites and protocols left after include
    // and exclude filtering, logged beside the full list the JVM's default SSL socket factory
    // supports.
    val sslEngineForLogging = sslContextFactory.newSSLEngine()
    logger.info("SSL available ciphers: " + SSLServerSocketFactory.getDefault.asInstanceOf[SSLServerSocketFactory].getSupportedCipherSuites.mkString(","))
    logger.info("SSL enabled ciphers:   " + sslEngineForLogging.getEnabledCipherSuites.mkString(","))
    logger.info("SSL enabled protocols: " + sslEngineForLogging.getEnabledProtocols.mkString(","))
  }

  def stop() = {
    server.stop()
  }

  /**
   * Enables sessions for the /occm context. The setup calls add filters in order, so Shiro's
   * filter comes before ApiDebugFilter in the chain for /occm/api requests.
   */
  def allServletsHandler() = {
    val servletHandler = new ServletContextHandler(ServletContextHandler.SESSIONS)
    servletHandler.setContextPath(occmBaseUrl)
    val sessionManager = servletHandler.getSessionHandler.getSessionManager
    sessionManager.setMaxInactiveInterval(sessionTimeoutIntervalSeconds)

    setupShiroAuthFilter(servletHandler)

    setupJaxRsRestServlet(servletHandler)

    setupSwaggerFilter(servletHandler)

    setupOffboxServlet(servletHandler)

    servletHandler
  }

  private def setupOffboxServlet(servletHandler: ServletContextHandler): Unit = {
    val offboxServletHolder = new ServletHolder(classOf[OffBoxServlet])
    // pathInfoOnly makes the DefaultServlet resolve only the part after /offboxconfig against the
    // offbox directory, and dirAllowed lets it list directories.
    offboxServletHolder.setInitParameter("resourceBase", OCCMProperties.offboxDirectory.getAbsolutePath)
    offboxServletHolder.setInitParameter("dirAllowed", "true")
    offboxServletHolder.setInitParameter("pathInfoOnly", "true")
    servletHandler.addServlet(offboxServletHolder, offboxUrl + "/*")
  }

  def setupJaxRsRestServlet(servletHandler: ServletContextHandler): Unit = {
    val restServletHolder = new ServletHolder(classOf[HttpServletDispatcher])
    restServletHolder.setInitParameter("javax.ws.rs.Application", classOf[RestResources].getName)
    // The prefix must match the /api servlet mapping so that RESTEasy strips it before matching
    // resource paths; the extra resource exposes the Swagger JSON listing.
    restServletHolder.setInitParameter("resteasy.servlet.mapping.prefix", apiBaseUrl)
    restServletHolder.setInitParameter("resteasy.resources", "com.wordnik.swagger.jaxrs.listing.ApiListingResourceJSON")

    servletHandler.addServlet(restServletHolder, apiBaseUrl + "/*")
    servletHandler.addFilter(classOf[ApiDebugFilter], apiBaseUrl + "/*", EnumSet.of(DispatcherType.REQUEST))
  }

  //setup shiro
  def setupShiroAuthFilter(servletHandler: ServletContextHandler): Unit = {
    servletHandler.addEventListener(new EnvironmentLoaderListener())
    // The listener loads the Shiro environment when the context starts. The filter covers every
    // path and dispatch type, so forwards, includes and error pages also pass through it.
    servletHandler.addFilter(classOf[ShiroFilter], "/*", EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD,
      DispatcherType.INCLUDE, DispatcherType.ERROR))
  }

  def setupSwaggerFilter(servletHandler: ServletContextHandler): Unit = {
    // A positive init order makes Jetty initialize this servlet at context startup, so the Swagger
    // configuration with base path /occm/api is in place before the first docs request.
    val swaggerServletHolder = new ServletHolder(classOf[DefaultJaxrsConfig])
    swaggerServletHolder.setInitParameter("api.version", oncloudVersion)
    swaggerServletHolder.setInitParameter("swagger.api.basepath", occmBaseUrl + apiBaseUrl)
    swaggerServletHolder.setInitParameter("swagger.filter", "com.soltevo.oncloud.rest2.OncloudSwaggerSpecFilter")
    swaggerServletHolder.setInitOrder(2)
    servletHandler.addServlet(swaggerServletHolder, apiDocUrl)
  }

  //handler for swagger ui
  def apiDocResourceHandler() = {
    val serverResourceHandler = new ResourceHandler()
    // Serves files from the webapp classpath directory under /occm. It sits before the servlet
    // context in the handler list, so a path with no matching file falls through to the servlets.
    val webAppUrl = this.getClass.getClassLoader.getResource("webapp").toExternalForm
    serverResourceHandler.setResourceBase(webAppUrl)
    val contextHandler = new ContextHandler(occmBaseUrl)
    contextHandler.setHandler(serverResourceHandler)
    contextHandler
  }

  def uiResourceHandler() = {
    val uiResourceHandler = new ResourceHandler {
      override def handle(target: String, baseRequest: org.eclipse.jetty.server.Request, request: HttpServletRequest, response: HttpServletResponse): Unit = {
        // Only the bare directory URL, which serves the welcome page, gets no-cache. For example,
        // /occmui/ sends no-cache, while /occmui/app.js is cached for 31536000 seconds, or 365
        // days.
        val cacheControl = baseRequest.getRequestURL.toString.endsWith(s"$occmUI/") match {
          case true => "no-cache"
          case false => "public,max-age=31536000"
        }

        response.setHeader("Cache-Control", cacheControl)
        super.handle(target, baseRequest, request, response)
      }
    }

    val uiResource = findUiResouce
    uiResourceHandler.setEtags(true)
    // ETags let clients revalidate the long-cached files; WebUtils.findWelcomePage picks the
    // welcome page name for the same resource root.
    uiResourceHandler.setResourceBase(uiResource.toExternalForm)
    uiResourceHandler.setWelcomeFiles(Array(WebUtils.findWelcomePage(uiResource)))
    val contextHandler = new ContextHandler("/" + occmUI)
    contextHandler.setHandler(uiResourceHandler)
    contextHandler
  }

  def findUiResouce: URL = {
    // Returns null when occmui is not on the classpath, and the constructor treats that as
    // headless.
    getClass.getClassLoader.getResource(occmUI)
  }

  def ontapResourceHandler() = {
    val ontapResourceHandler = new ResourceHandler()
    // The base is the parent of the image directory, so a file img.tgz in a directory named images
    // is served at /ontap/images/img.tgz.
    ontapResourceHandler.setResourceBase(OCCMProperties.ontapImageDirectory.getParentFile.getAbsolutePath)
    val contextHandler = new ContextHandler(ontapUrl)
    contextHandler.setHandler(ontapResourceHandler)
    contextHandler
  }

  def offboxResourceHandler() = {
    val offboxResourceHandler = new ResourceHandler()
    offboxResourceHandler.setDirectoriesListed(true)
    offboxResourceHandler.setResourceBase(OCCMProperties.offboxDirectory.getAbsolutePath)
    val contextHandler = new ContextHandler(occmBaseUrl + offboxUrl)
    contextHandler.setHandler(offboxResourceHandler)
    contextHandler
  }

  //redirect / to /occmui
  def rootRedirectHandler() = {

    // Matches every path that no earlier handler took. Because path info is discarded, /foo/bar
    // redirects to /occmui rather than to /occmui/foo/bar.
    val handler = new MovedContextHandler()
    handler.setContextPath("/")
    handler.setNewContextURL("/" + occmUI)
    handler.setDiscardPathInfo(true)
    handler
  }

  def createHttpConnectors(httpPort: Int, httpsPort: Int): Array[Connector] = {
    val httpConfig = new HttpConfiguration()
    // securePort and secureScheme tell the plain connector where to send requests that need a
    // confidential channel.
    httpConfig.setSecurePort(httpsPort)
    httpConfig.setSecureScheme("https")
    val http = new ServerConnector(server, new HttpConnectionFactory(httpConfig))
    http.setPort(httpPort)
    http.setName("http")

    // The HTTPS config copies the HTTP one and adds SecureRequestCustomizer, which marks requests
    // as secure and attaches TLS session details. The connector decrypts with sslContextFactory
    // and then speaks HTTP/1.1.
    val httpsConfig = new HttpConfiguration(httpConfig)
    httpsConfig.addCustomizer(new SecureRequestCustomizer())
    val https = new ServerConnector(server,
      new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
      new HttpConnectionFactory(httpsConfig))
    // restartHttpsConnector finds this connector by the name https, so the two names must match.
    https.setName("https")
    https.setPort(httpsPort)
    Array(http, https)
  }

  def restartHttpsConnector() = {
    // Only the connector named https is stopped and started; the HTTP connector keeps serving the
    // whole time.
    server.getConnectors.toSeq filter (c => c.getName() == "https") foreach {
      https =>
        https.stop()
        https.start()
    }
  }
}
