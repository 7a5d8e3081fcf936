package org.wildfly.swarm.msc;

import java.io.Serializable;
import java.util.Locale;

import org.jboss.logging.BasicLogger;
import org.jboss.logging.DelegatingBasicLogger;
import org.jboss.logging.Logger;

/**
 * Warning this class consists of generated code.
 *
 */
public class MSCMessages_$logger extends DelegatingBasicLogger implements MSCMessages, BasicLogger, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Passed to logf as the logger class name, so JBoss Logging skips this class's frames when it
     * reports the calling location.
     */
    private static final String FQCN = MSCMessages_$logger.class.getName();

    /**
     * Creates a new logger.
     *
     * @param log The delegating logger
     */
    public MSCMessages_$logger(final Logger log) {
        super(log);
    }

    /**
     * Fixed root locale keeps message formatting independent of the JVM default locale.
     */
    private static final Locale LOCALE = Locale.ROOT;

    /**
     * Gets the locale used for the generated messages.
     *
     * @return the locale.
     */
    protected Locale getLoggingLocale() {
        return LOCALE;
    }

    private static final String errorReadingServiceActivatorAsset = "WFSMSC0001: Error reading ServiceActivator asset";

    @Override
    public final void errorReadingServiceActivatorAsset(final Throwable cause) {
        super.log.logf(FQCN, Logger.Level.ERROR, cause, errorReadingServiceActivatorAsset$str());
    }

    /**
     * The log call reads the text through this method, so a subclass can override it to change the
     * message.
     */
    protected String errorReadingServiceActivatorAsset$str() {
        return errorReadingServiceActivatorAsset;
    }

}
