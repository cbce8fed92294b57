/*
 * Sends a lifecycle event to the matching listener beans in the order of their injected list,
 * unless the call context switches notification off.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.callcontext.CallContext;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventListener;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventListenerDescriptor;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventListenerManager;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Calls the LifecycleEventListener beans: those whose descriptor names the event type, and those
 * without types for every event. Nobody is called while the call context disables notification.
 */
public class LifecycleEventListenerManagerImpl implements LifecycleEventListenerManager {

    /**
     * The dependency is not required, so with no listener beans the empty default stays and each
     * dispatch does nothing.
     */
    @Autowired(required = false)
    private List<LifecycleEventListener> listeners = Collections.emptyList();
    @Autowired
    private CallContext callContext;

    public void callEventListeners(LifecycleEventType eventType, GovernanceRecord artifact) {
        // Boolean.TRUE.equals treats an absent or null flag as notification enabled.
        if (Boolean.TRUE.equals(callContext.get(LifecycleEventListener.CCTX_NOTIFICATION_DISABLED))) {
            return;
        }
        for (LifecycleEventListener listener : listeners) {
            LifecycleEventListenerDescriptor descriptor = listener.getClass().getAnnotation(LifecycleEventListenerDescriptor.class);
            // An empty types array behaves like no descriptor; for example, a listener with types
            // {PROMOTION_STARTED} gets only that event. An exception from a listener ends the
            // loop, so later listeners are not called.
            if (descriptor == null || descriptor.types().length == 0 || Arrays.asList(descriptor.types()).contains(eventType)) {
                listener.onEvent(eventType, artifact);
            }
        }
    }
}
