/*
 * Implements DroolsMessages by sending each message, with its fixed text and format arguments, to
 * the JBoss Logging logger passed to the constructor.
 */
package org.wildfly.swarm.drools.server.runtime;

public class DroolsMessages_$logger extends org.jboss.logging.DelegatingBasicLogger implements org.wildfly.swarm.drools.server.runtime.DroolsMessages, org.jboss.logging.BasicLogger, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Passed to logf as the caller class name, so the logging backend can report the real call
     * site rather than this wrapper.
     */
    private static final String FQCN = DroolsMessages_$logger.class.getName();

    public DroolsMessages_$logger(final org.jboss.logging.Logger log) {
        super(log);
    }

    private static final java.util.Locale LOCALE = java.util.Locale.ROOT;

    protected java.util.Locale getLoggingLocale() {
        return LOCALE;
    }

    @Override
    public final void configurationDirectory(final String dir) {
        // Logs at DEBUG with no throwable. A dir of "/opt/cfg" logs "TTDROOLS0001: Configuration
        // directory: /opt/cfg".
        super.log.logf(FQCN, org.jboss.logging.Logger.Level.DEBUG, null, configurationDirectory$str(), dir);
    }

    protected String configurationDirectory$str() {
        return "TTDROOLS0001: Configuration directory: %s";
    }

}
