/*
 * Implements the SwaggerMessages logging methods by handing fixed message templates to a wrapped
 * JBoss Logger. Each public method calls logf with a set level, no throwable, the template from
 * its matching $str accessor, and its own arguments, which fill the template's %s placeholders.
 * Messages are formatted under Locale.ROOT, and every call passes FQCN.
 */
package org.wildfly.swarm.swagger;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.jboss.logging.BasicLogger;
import org.jboss.logging.DelegatingBasicLogger;
import org.jboss.logging.Logger;

public class SwaggerMessages_$logger extends DelegatingBasicLogger implements SwaggerMessages, BasicLogger,
        Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Passed as the first logf argument so the logging backend can treat this class as the wrapper
     * and report the real caller's location rather than these methods.
     */
    private static final String FQCN = SwaggerMessages_$logger.class.getName();

    /**
     * All output goes through the given Logger, which the superclass keeps as log; each method
     * fixes its own level, so callers cannot choose one.
     */
    public SwaggerMessages_$logger(Logger log) {
        super(log);
    }

    private static final Locale LOCALE = Locale.ROOT;

    /**
     * Returning Locale.ROOT keeps formatting the same whatever the platform's default locale is.
     */
    protected Locale getLoggingLocale() {
        return LOCALE;
    }

    private static final String noConfigurationFound = "WFSSWGR0001: No swagger configuration found; Swagger not activated.";

    @Override
    public final void noConfigurationFound() {
        // The null argument means no throwable is attached; this template has no placeholders, so
        // its text is logged unchanged.
        super.log.logf(FQCN, Logger.Level.WARN, null, noConfigurationFound$str());
    }

    /**
     * The $str accessors are protected and not final, so a subclass can supply other text while
     * the final log methods keep their levels and arguments.
     */
    protected String noConfigurationFound$str() {
        return noConfigurationFound;
    }

    private static final String ignoringPackage = "WFSSWGR0002: Ignoring package: %s";

    @Override
    public final void ignoringPackage(String pkg) {
        // For example, pkg "com.example" logs "WFSSWGR0002: Ignoring package: com.example" at
        // WARN.
        super.log.logf(FQCN, Logger.Level.WARN, null, ignoringPackage$str(), pkg);
    }

    protected String ignoringPackage$str() {
        return ignoringPackage;
    }

    private static final String noEligiblePackages = "WFSSWGR0003: No eligible packages in deployment: %s";

    @Override
    public final void noEligiblePackages(String deployment) {
        super.log.logf(FQCN, Logger.Level.WARN, null, noEligiblePackages$str(), deployment);
    }

    protected String noEligiblePackages$str() {
        return noEligiblePackages;
    }

    private static final String configureSwaggerForPackage = "WFSSWGR0004: Configure Swagger for deployment %s with package %s";

    @Override
    public final void configureSwaggerForPackage(String deployment, String pkg) {
        super.log.logf(FQCN, Logger.Level.INFO, null, configureSwaggerForPackage$str(), deployment, pkg);
    }

    protected String configureSwaggerForPackage$str() {
        return configureSwaggerForPackage;
    }

    private static final String configureSwaggerForSeveralPackages = "WFSSWGR0005: Configure Swagger for deployment %s with packages %s";

    @Override
    public final void configureSwaggerForSeveralPackages(String deployment, List<String> packages) {
        // The list fills the second %s through its toString, so packages a and b appear as "[a,
        // b]".
        super.log.logf(FQCN, Logger.Level.INFO, null, configureSwaggerForSeveralPackages$str(), deployment, packages);
    }

    protected String configureSwaggerForSeveralPackages$str() {
        return configureSwaggerForSeveralPackages;
    }

    private static final String multipleApplicationPathsFound = "WFSSWGR0006: Multiple application paths found for REST application: %s";

    @Override
    public final void multipleApplicationPathsFound(Collection<String> paths) {
        super.log.logf(FQCN, Logger.Level.WARN, null, multipleApplicationPathsFound$str(), paths);
    }

    protected String multipleApplicationPathsFound$str() {
        return multipleApplicationPathsFound;
    }

    private static final String addingSwaggerResourcesToCustomApplicationSubClass = "WFSSWGR0007: Adding Swagger resources to JAX-RS deployment.";

    @Override
    public final void addingSwaggerResourcesToCustomApplicationSubClass() {
        super.log.logf(FQCN, Logger.Level.INFO, null, addingSwaggerResourcesToCustomApplicationSubClass$str());
    }

    protected String addingSwaggerResourcesToCustomApplicationSubClass$str() {
        return addingSwaggerResourcesToCustomApplicationSubClass;
    }

    private static final String warnInvalidBeanTarget = "WFSSWGR0008: Swagger interceptor added incorrectly to bean with type: %s";

    @Override
    public final void warnInvalidBeanTarget(Class<?> beanType) {
        // The Class fills %s through its toString, which puts "class " or "interface " before the
        // type name.
        super.log.logf(FQCN, Logger.Level.WARN, null, warnInvalidBeanTarget$str(), beanType);
    }

    protected String warnInvalidBeanTarget$str() {
        return warnInvalidBeanTarget;
    }

}
