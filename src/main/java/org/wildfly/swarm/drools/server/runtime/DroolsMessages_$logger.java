package org.wildfly.swarm.drools.server.runtime;

import java.io.Serializable;
import java.util.Locale;

import org.jboss.logging.BasicLogger;
import org.jboss.logging.DelegatingBasicLogger;
import org.jboss.logging.Logger;

/**
 * <p>
 * The logger implementation for {@link DroolsMessages}.
 * </p>
 */
public class DroolsMessages_$logger extends DelegatingBasicLogger implements DroolsMessages, BasicLogger, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Passed to logf so the logging backend skips this class's frames when finding the caller.
     */
    private static final String FQCN = DroolsMessages_$logger.class.getName();

    /**
     * Construct a new instance.
     *
     * @param log the delegate logger
     */
    public DroolsMessages_$logger(final Logger log) {
        super(log);
    }

    private static final Locale LOCALE = Locale.ROOT;

    /**
     * Returns the locale which is used for logging.
     *
     * @return the locale used for logging, the {@linkplain Locale#ROOT root locale}.
     */
    protected Locale getLoggingLocale() {
        return LOCALE;
    }


    private static final String configurationDirectory = "WFSDROOLS0001: Configuration directory: %s";

    @Override
    public final void configurationDirectory(String dir) {
        // DEBUG with no attached throwable; dir fills the single %s placeholder.
        super.log.logf(FQCN, Logger.Level.DEBUG, null, configurationDirectory$str(), dir);
    }


    /**
     * Protected and read through this method, so a subclass can supply other message text.
     */
    protected String configurationDirectory$str() {
        return configurationDirectory;
    }
}
