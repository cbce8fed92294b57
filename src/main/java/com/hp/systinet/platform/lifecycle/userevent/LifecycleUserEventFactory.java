package com.hp.systinet.platform.lifecycle.userevent;

import com.hp.systinet.annotation.NotNull;
import com.hp.systinet.repository.sdm.ArtifactBase;

/**
 * Lifecycle user event factory
 */

public interface LifecycleUserEventFactory {

    /**
     * Key under which the factory is looked up. It must not change without changing every lookup
     * that uses it.
     */
    public static final String BEAN_ID = "platform.lifecycle.usereventFactory";

    /**
     * Create a new lifecycle user event
     * 
     * @param type lifecycle user event type
     * @param rootArtifact root artifact of proper lifecycle tree
     * @param description description of event
     * @return user event instance
     */
    @NotNull
    LifecycleUserEvent newEvent(@NotNull LifecycleUserEventType type, @NotNull ArtifactBase rootArtifact, String description);

}
