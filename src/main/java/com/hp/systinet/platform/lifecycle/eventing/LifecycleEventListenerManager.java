package com.hp.systinet.platform.lifecycle.eventing;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;

/**
 * Manages notification of listeners for published events.
 *
 */
public interface LifecycleEventListenerManager {

    /**
     * Call registered listeners for event passed.
     *
     * @param eventType      event type to analyze
     * @param artifact       artifact involved
     */
    public void callEventListeners(LifecycleEventType eventType, GovernanceRecord artifact);
}
