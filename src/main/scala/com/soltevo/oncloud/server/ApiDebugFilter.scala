/*
 * When the api debug logger has debug enabled, this filter wraps each HTTP request and response so
 * their bodies are captured while the rest of the chain runs, then logs a text rendering of both.
 * The request wrapper reads the whole input body into memory up front and replays it to downstream
 * readers. The response wrapper copies every written byte into an in-memory buffer as well as the
 * real stream. After the chain returns, the wrappers are finished, and log unwraps to the Jetty
 * objects and formats start line, headers and body, suppressing binary bodies and scrubbing JSON
 * request bodies through SecretKeeper.
 */
package com.soltevo.oncloud.server

import java.io._
import javax.servlet._
import javax.servlet.http._

import com.soltevo.oncloud.common.SecretKeeper
import com.soltevo.oncloud.simplicator.using
import com.soltevo.oncloud.simplicator.server.debug.DebugLogger
import org.apache.commons.io.IOUtils._
import org.eclipse.jetty.http.HttpFields
import org.eclipse.jetty.server.{Request, Response}

/**
 * A servlet filter to send debugging info to the common simplicator debug logger.
 * Use of this filter has significant memory overhead for large request/responses
 * so it should only be used when debugging.
 */
class ApiDebugFilter extends Filter {

  private val debugLogger = DebugLogger.api

  override def destroy() { }

  override def doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
    // Capture happens only when debug logging is on and the response is HTTP; otherwise the chain
    // gets the original objects with no copying cost.
    if (debugLogger.isDebugEnabled() && response.isInstanceOf[HttpServletResponse]) {
      val traceableRequest = new TraceableHttpServletRequest(request.asInstanceOf[HttpServletRequest])
      val traceableResponse = new TraceableHttpServletResponse(response.asInstanceOf[HttpServletResponse])
      chain.doFilter(traceableRequest, traceableResponse)
      // Finishing must come before reading the captured bytes, because closing the response writer
      // pushes any buffered characters through the copying stream.
      traceableRequest.finish()
      traceableResponse.finish()
      // The unwrapped originals are passed rather than the wrappers, so log can reach the Jetty
      // types by unwrapping the request and matching the response directly.
      log(request, traceableRequest.requestAsByteArray, response, traceableResponse.responseAsByteArray)
    } else {
      chain.doFilter(request, response)
    }
  }

  override def init(filterConfig: FilterConfig) { }

  private def log(request: ServletRequest, requestBody: Array[Byte],
              response: ServletResponse, responseBody: Array[Byte]): Unit = {

    // unwrap to the underlying jetty request
    @scala.annotation.tailrec
    def rootRequest(r: ServletRequest): ServletRequest = {
      // Follows wrapper chains of any depth, including TraceableHttpServletRequest, down to the
      // container's own request object.
      r match {
        case wrapper: HttpServletRequestWrapper => rootRequest(wrapper.getRequest)
        case _ => r
      }
    }
    // If either side is not a Jetty object, nothing is logged.
    rootRequest(request) match {
      case jettyRequest: Request =>
        response match {
          case jettyResponse: Response =>
            val requestMessage = requestFullMessage(jettyRequest, requestBody)
            val responseMessage = responseFullMessage(jettyRequest, jettyResponse, responseBody)
            debugLogger.debug(requestMessage, responseMessage)
          case _ => ()
        }
      case _ => ()
    }
  }

  private def requestFullMessage(request: Request, requestBody: Array[Byte]): String = {
    // A query of "a=1" yields "?a=1" after the path; a null query adds nothing.
    val requestQueryString = if (request.getQueryString != null) s"?${request.getQueryString}" else ""
    // Request bodies with a multipart type are suppressed, and JSON request bodies are scrubbed
    // before logging.
    val requestBodyString = contentString(requestBody, request.getContentType, request.getContentLength, "multipart",
      scrubJson = true)
    // stripMargin drops the leading whitespace up to the bar, so the headers start a new line
    // under the request line.
    s"""${request.getMethod} ${request.getPathInfo}$requestQueryString ${request.getProtocol}
        |${scrubbedHeaders(request.getHttpFields)}$requestBodyString
     """.stripMargin
  }

  private def scrubbedHeaders(fields: HttpFields): String = {
    val sb = new StringBuilder
    val it = fields.iterator()
    while (it.hasNext) {
      val field = it.next()
      val name = field.getName
      val hidden = Seq("Authorization", "Proxy-Authorization", "Cookie").exists(_.equalsIgnoreCase(name))
      sb.append(name).append(": ").append(if (hidden) "[SCRUBBED]" else field.getValue).append("\r\n")
    }
    sb.append("\r\n").toString
  }

  private def responseFullMessage(request: Request, response: Response, responseBody: Array[Byte]): String = {
    // An explicit reason phrase wins; otherwise the standard JAX-RS status is looked up, so 404
    // gives "Not Found", while an unknown code such as 599 falls back to "599".
    val responseReasonString = Option(response.getReason()).getOrElse {
      Option(javax.ws.rs.core.Response.Status.fromStatusCode(response.getStatus())).fold(response.getStatus().toString)(_.getReasonPhrase())
    }
    // Response bodies are suppressed only for application/octet-stream and are never scrubbed.
    val responseBodyString = contentString(responseBody, response.getContentType, response.getContentLength,
      "application/octet-stream", scrubJson = false)
    s"""${request.getProtocol} ${response.getStatus} $responseReasonString
        |${response.getHttpFields.toString}$responseBodyString
     """.stripMargin
  }

  private def contentString(content: Array[Byte],
                    contentType: String,
                    contentLength: Long,
                    binaryContentType: String,
                    scrubJson: Boolean): String = {
    // Lowercasing makes the type checks case-insensitive; a null content type matches neither the
    // binary nor the JSON check, so the body is shown as plain text.
    val normalizedContentType = Option(contentType).getOrElse("").toLowerCase
    // A null body arrives when the response never opened an output stream or writer.
    if ((content == null) || content.isEmpty) {
      ""
    } else if (normalizedContentType.contains(binaryContentType)) {
      // A negative length means unknown, so the count is left out; a length of 2048 gives "[
      // BINARY CONTENT SUPPRESSED (2048 bytes) ]".
      val lengthString = if (contentLength >= 0) s" ($contentLength bytes)" else ""
      s"[ BINARY CONTENT SUPPRESSED$lengthString ]"
    } else {
      // Bytes are decoded with the platform default charset, not the declared one.
      val contentString = new String(content)
      if (scrubJson && normalizedContentType.contains("application/json")) {
        SecretKeeper.jsonScrub(contentString)
      } else {
        contentString
      }
    }
  }

  class TraceableHttpServletRequest(request: HttpServletRequest) extends HttpServletRequestWrapper(request) {
    /**
     * Constructing the stream reads the entire request body into memory at once.
     */
    private[TraceableHttpServletRequest] var traceableInputStream = new TraceableInputStream(request.getInputStream)
    private[TraceableHttpServletRequest] var traceableReader: BufferedReader = null

    override def getInputStream(): ServletInputStream = traceableInputStream

    /**
     * The reader is created once, over the replaying stream with the request's charset, and later
     * calls return the same instance.
     */
    override def getReader() = {
      if (traceableReader == null) {
        traceableReader = new BufferedReader(new InputStreamReader(getInputStream,
          Option(request.getCharacterEncoding).getOrElse("ISO-8859-1")))
      }
      traceableReader
    }

    def requestAsByteArray = traceableInputStream.requestAsByteArray

    def finish() {
      if (traceableReader != null) {
        traceableReader.close()
      }
      traceableInputStream.close()
    }
  }

  /**
   * The copying stream is created only on first use, so a response that writes nothing leaves it
   * null.
   */
  class TraceableHttpServletResponse(response: HttpServletResponse) extends HttpServletResponseWrapper(response) {
    private[TraceableHttpServletResponse] var traceableOutputStream: TraceableOutputStream = null
    private[TraceableHttpServletResponse] var traceableWriter: PrintWriter = null

    override def getOutputStream(): ServletOutputStream = {
      if (traceableOutputStream == null) {
        traceableOutputStream = new TraceableOutputStream(response.getOutputStream)
      }
      traceableOutputStream
    }

    override def getWriter() = {
      if (traceableWriter == null) {
        // The writer autoflushes, so println calls reach the copying stream immediately.
        traceableWriter = new PrintWriter(new OutputStreamWriter(getOutputStream, response.getCharacterEncoding), true)
      }
      traceableWriter
    }

    override def flushBuffer() {
      if (traceableWriter != null) {
        traceableWriter.flush()
      }
      super.flushBuffer()
    }

    /**
     * Returns null when no body was ever written, which contentString renders as an empty body.
     */
    def responseAsByteArray = traceableOutputStream match {
      case null => null
      case _ => traceableOutputStream.outputStreamAsByteArray()
    }

    def finish() {
      if (traceableWriter != null) {
        traceableWriter.close()
      }
      if (traceableOutputStream != null) {
        traceableOutputStream.close()
      }
    }
  }

  /**
   * The container stream is drained and closed by using during construction; every read afterwards
   * is served from the in-memory copy.
   */
  class TraceableInputStream(underlyingStream: ServletInputStream) extends ServletInputStream {
    /**
     * Must stay declared before copyStream, since vals initialize in declaration order and
     * copyStream wraps these bytes.
     */
    private val inputBytes: Array[Byte] = inputStreamAsByteArray()
    private val copyStream = new ByteArrayInputStream(inputBytes)

    override def close() { copyStream.close() }

    override def read() = copyStream.read()

    override def read(b: Array[Byte]) = copyStream.read(b)

    override def read(b: Array[Byte], off: Int, len: Int) = copyStream.read(b, off, len)

    /**
     * Rewinds the replay to the mark of the byte array stream, which starts at the beginning.
     */
    override def reset() { copyStream.reset() }

    def requestAsByteArray = inputBytes

    private def inputStreamAsByteArray() = {
      using(underlyingStream) {
        toByteArray(_)
      }
    }

    override def isFinished(): Boolean = false

    override def isReady(): Boolean = true

    override def setReadListener(readListener: ReadListener): Unit = ()
  }

  /**
   * Every write goes to the container stream first and then to the copy, so the copy holds exactly
   * the bytes sent.
   */
  class TraceableOutputStream(underlyingStream: ServletOutputStream) extends ServletOutputStream {
    private val copyStream = new ByteArrayOutputStream()

    override def write(b: Int) {
      underlyingStream.write(b)
      copyStream.write(b)
    }

    override def write(b: Array[Byte]) {
      underlyingStream.write(b)
      copyStream.write(b)
    }

    override def write(b: Array[Byte], off: Int, len: Int) {
      underlyingStream.write(b, off, len)
      copyStream.write(b, off, len)
    }

    override def flush() {
      underlyingStream.flush()
      copyStream.flush()
    }

    override def close() {
      underlyingStream.close()
      copyStream.close()
    }

    /**
     * Returns a fresh copy of everything written so far.
     */
    def outputStreamAsByteArray() = copyStream.toByteArray

    /**
     * Readiness and write listeners are delegated to the container stream.
     */
    override def isReady() = underlyingStream.isReady

    override def setWriteListener(writeListener: WriteListener): Unit = underlyingStream.setWriteListener(writeListener)
  }
}
