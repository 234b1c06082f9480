/*
 * Runtime annotation on a type that gives the configuration name AbstractConfig requires, plus an
 * optional description.
 */
package net.veltano.neo.geppaequo.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value=RetentionPolicy.RUNTIME)
@Target(value={ElementType.TYPE})
public @interface Config {
    public String name();
    public String description() default "";
}
