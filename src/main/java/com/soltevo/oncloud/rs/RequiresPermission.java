/*
 * Method annotation kept at runtime, so its resource and action strings can be read by reflection
 * when the method is examined.
 */
package com.soltevo.oncloud.rs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface RequiresPermission {

    String resource();
    String action();
    // If left out, the type is User.
    RequiresPermissionType type() default RequiresPermissionType.User;
}
