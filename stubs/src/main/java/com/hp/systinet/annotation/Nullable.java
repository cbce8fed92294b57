/*
 * Stand-in for the platform's nullness annotation: marks a method result, parameter or field that
 * may be null. It has no effect at run time.
 */
package com.hp.systinet.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD})
public @interface Nullable {
}
