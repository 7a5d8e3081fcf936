/*
 * Declares a member-less marker annotation for classes and interfaces, retained at runtime so
 * reflection can detect it.
 */
package org.wildfly.swarm.cdi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Configured {

}
