package com.hp.systinet.platform.lifecycle.eventing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used by listener implementation to indicate what LifecycleEventType it handles.
 * LifecycleEventListener is handled by indicated LifecycleEventType only if it is specified via types
 * parameter, otherwise default LifecycleEventType handler is used.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Inherited
public @interface LifecycleEventListenerDescriptor {

    // An empty array, the default, leaves the listener to the default LifecycleEventType handler
    // instead of specific types.
    LifecycleEventType[] types() default {};

}
