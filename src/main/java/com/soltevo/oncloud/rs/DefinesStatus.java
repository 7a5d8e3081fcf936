/*
 * Declares a runtime-retained method annotation carrying the one status name that the method
 * leaves set on the VSA.
 */
package com.soltevo.oncloud.rs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Method annotated with this annotation will set a status on the VSA when it
 * runs and the status will not be reset back after method completion, so that a
 * method annotated with {@link RequiresStatus} will be able to run later.
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface DefinesStatus {
    // Required with no default, so each use names exactly one status.
    String status();
}
