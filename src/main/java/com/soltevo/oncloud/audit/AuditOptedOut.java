package com.soltevo.oncloud.audit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a resource method that changes nothing worth auditing, so no audit group is written for
 * it even when its verb is not GET; read by audit.AuditBinding.
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface AuditOptedOut {

}
