/*
 * Declares a runtime-retained method annotation holding accepted status names and a flag.
 */
package com.soltevo.oncloud.rs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Method annotated with this annotation will fail to be executed if the VSA
 * does not have at least one of the given statuses.
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface RequiresStatus {
    // Required with no default; one matching entry suffices.
    String[] values();

    // Defaults to false when omitted.
    boolean ignoreSwagger() default false;
}
