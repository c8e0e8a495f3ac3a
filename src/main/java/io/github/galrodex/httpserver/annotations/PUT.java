/*
 * Gives a PUT handler's URL pattern, response encoding and body content type, which has no
 * default.
 */
package io.github.galrodex.httpserver.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PUT {
    String contentType();
    String value();
    String responseType() default "application/json";
}
