/*
 * Marks a service method whose body is an envelope. Runtime retention lets the call adapter read
 * value, the ResponseWrapper class, through reflection.
 */
package app.rest.annotation;

import app.rest.ApiResponse;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NonRestful {

    Class value() default ApiResponse.class;

}
