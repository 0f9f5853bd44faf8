/*
 * Lists scopes at class level; AuthorizedHttpServlet admits a user who is authorized for any one
 * of them.
 */
package com.renreria.splac.secure;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Secured {
    String[] value() default {};
}
