/*
 * Exposes two lazily built Typesafe configurations: the default classpath config, and a variant
 * that puts two fixed overrides on top of it and then loads the result.
 */
package com.soltevo.oncloud.common

import com.soltevo.oncloud.logging.SimplicatorLoggable
import com.typesafe.config.Config

/**
 * The wrapper of ConfigFactory of typesafe config to provide configs that
 * simplicator needs.
 */
object ConfigFactory extends SimplicatorLoggable {

    /**
     * Built once on first access and reused as the fallback of loadSimplicator, so both values
     * rest on the same loaded instance.
     */
    lazy val load: Config = com.typesafe.config.ConfigFactory.load()

    /**
     * Import simplicator.conf, application.conf and reference.conf from class
     * path.
     *
     * No need to find simplicator.conf explicitly, because
     * 'ConfigFactory.load(config: com.typesafe.config.Config)' resolves config
     * 'from the application classpath'. And simplicator.conf should always be
     * packaged in jar file.
     *
     * 'ConfigFactory.parseString("xxx.yyy = zzz")' is to overwrite some configs
     * in reference.conf (in sprayio jar package), because these configs should
     * not be used under simplicator context.
     */
    lazy val loadSimplicator: Config =
        // The parsed keys take priority, because withFallback only supplies keys that the parsed
        // string lacks.
        com.typesafe.config.ConfigFactory.load(com.typesafe.config.ConfigFactory.parseString(
            """
        spray.can.host-connector.max-retries = 1, akka.remote.netty.tcp.port = 0
    """).withFallback(load))

}
