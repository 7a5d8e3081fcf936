/*
 * Holds one fixed HOCON text of settings for Akka HTTP and the actor system: server timeouts and
 * pipelining, hidden error details, WARNING-level logging, a custom default dispatcher class, and
 * remote actors bound to the loopback address.
 */
package com.soltevo.oncloud.common.configuration

/**
 * Supplies one constant HOCON text that configures Akka HTTP's server and routing layers and an
 * actor system with remoting. The object keeps no other state and runs no logic; its only member
 * is that string. Nothing here applies the settings: they take effect only where the text is
 * parsed and passed on when an actor system is created. Keys given here replace the Akka defaults
 * for those keys and leave every other setting untouched.
 */
object AkkaHttpConfiguration {

  /**
   * Only a String is built here; nothing parses it in this object, so a HOCON syntax mistake shows
   * up wherever the text is parsed, not at this definition.
   */
  val basicConfiguration =
    // stripMargin strips each line up to and including its first '|', so the HOCON keeps only the
    // indentation written after the bar; the closing line has no bar and leaves blanks, which
    // HOCON ignores. Because of the s prefix, a HOCON substitution such as ${x} would be read by
    // Scala's interpolator, so it must be written $${x}. Verbose error details are off at both
    // server and routing level. The dispatcher type is loaded by its full class name, so moving or
    // renaming that class breaks dispatcher creation. Port 0 lets the operating system choose a
    // free port.
    s"""
       |akka.http {
       |  server {
       |    # The time after which an idle connection will be automatically closed.
       |    # Set to `infinite` to completely disable idle connection timeouts.
       |    idle-timeout = 120 s
       |
       |    # Defines the default time period within which the application has to
       |    # produce an HttpResponse for any given HttpRequest it received.
       |    # The timeout begins to run when the *end* of the request has been
       |    # received, so even potentially long uploads can have a short timeout.
       |    # Set to `infinite` to completely disable request timeout checking.
       |    #
       |    # If this setting is not `infinite` the HTTP server layer attaches a
       |    # `Timeout-Access` header to the request, which enables programmatic
       |    # customization of the timeout period and timeout response for each
       |    # request individually.
       |    request-timeout = 180 s
       |
       |    # The maximum number of requests that are accepted (and dispatched to
       |    # the application) on one single connection before the first request
       |    # has to be completed.
       |    # Incoming requests that would cause the pipelining limit to be exceeded
       |    # are not read from the connections socket so as to build up "back-pressure"
       |    # to the client via TCP flow control.
       |    # A setting of 1 disables HTTP pipelining, since only one request per
       |    # connection can be "open" (i.e. being processed by the application) at any
       |    # time. Set to higher values to enable HTTP pipelining.
       |    # This value must be > 0 and <= 1024.
       |    pipelining-limit = 16
       |
       |    # Enables/disables the returning of more detailed error messages to
       |    # the client in the error response.
       |    # Should be disabled for browser-facing APIs due to the risk of XSS attacks
       |    # and (probably) enabled for internal or non-browser APIs.
       |    # Note that akka-http will always produce log messages containing the full
       |    # error details.
       |    verbose-error-messages = off
       |  }
       |
       |
       |}
       |
       |akka.http.routing {
       |  # Enables/disables the returning of more detailed error messages to the
       |  # client in the error response
       |  # Should be disabled for browser-facing APIs due to the risk of XSS attacks
       |  # and (probably) enabled for internal or non-browser APIs
       |  # (Note that akka-http will always produce log messages containing the full error details)
       |  verbose-error-messages = off
       |}
       |
       |akka {
       |  # Log level used by the configured loggers (see "loggers") as soon
       |  # as they have been started; before that, see "stdout-loglevel"
       |  # Options: OFF, ERROR, WARNING, INFO, DEBUG
       |  loglevel = "WARNING"
       |
       |  # Log level for the very basic logger activated during ActorSystem startup.
       |  # This logger prints the log messages to stdout (System.out).
       |  # Options: OFF, ERROR, WARNING, INFO, DEBUG
       |  stdout-loglevel = "WARNING"
       |
       |  actor {
       |      default-dispatcher {
       |        type = "com.soltevo.oncloud.common.utils.ServiceMDCPropagatingDispatcher"
       |      },
       |      debug {
       |        receive = off,
       |        lifecycle = off
       |      },
       |      provider = "akka.remote.RemoteActorRefProvider"
       |   },
       |   remote: {
       |      enabled-transports: ["akka.remote.netty.tcp"],
       |      netty: {
       |        tcp: {
       |          hostname: "127.0.0.1",
       |          port: 0
       |        }
       |      }
       |    }
       |}
     """.stripMargin
}
