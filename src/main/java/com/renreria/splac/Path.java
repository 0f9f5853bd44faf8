/*
 * Servlet mapping that WebApplication reads at runtime; a controller without it, or with an empty
 * value, is not mounted.
 */
package com.renreria.splac;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Path {
    String value();
}
