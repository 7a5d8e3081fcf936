/*
 * Stand-in for the annotation org.wildfly.config.runtime.Address of the WildFly configuration-API generator (0.3.x, used by the vendored config classes that import it),
 * which no served artifact holds. Only the element the vendored config classes use is declared.
 */
package org.wildfly.config.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Address {
    String value();
}
