/*
 * Declares a runtime-retained class-level annotation holding a provider type string.
 */
package com.soltevo.oncloud.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation given to a class to name the provider type it belongs to.
*/
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface WeProviderType {
    // Uses that omit weType get "AWS".
    String weType() default "AWS";
}
