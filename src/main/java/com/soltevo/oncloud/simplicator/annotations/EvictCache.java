package com.soltevo.oncloud.simplicator.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets reflection read it; only fields may carry it.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface EvictCache {
    // Names of the methods whose cached results are evicted
    String[] evictMethods();
}
