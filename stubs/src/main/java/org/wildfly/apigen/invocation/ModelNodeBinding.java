/*
 * Stand-in for the annotation org.wildfly.apigen.invocation.ModelNodeBinding of the WildFly configuration-API generator (release 0.2.3, used by the vendored config classes that import it),
 * which no served artifact holds. Only the element the vendored config classes use is declared.
 */
package org.wildfly.apigen.invocation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ModelNodeBinding {
    String detypedName();
}
