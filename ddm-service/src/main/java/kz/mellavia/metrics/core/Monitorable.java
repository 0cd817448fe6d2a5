/*
 * Runtime-retained method marker; its one element names path parameters and defaults to none.
 */
package kz.mellavia.metrics.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a resource method for metrics, optionally per value of the named path parameters.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Monitorable {

    String[] metricsByPathParams() default {};
}
