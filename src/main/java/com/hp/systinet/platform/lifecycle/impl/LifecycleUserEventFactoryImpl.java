/*
 * Builds a LifecycleUserEvent from an event type, a description and the root artifact, copying the
 * root's uuid, name and artifact type into the event.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEvent;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEventFactory;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEventType;
import com.hp.systinet.repository.sdm.ArtifactBase;

public class LifecycleUserEventFactoryImpl implements LifecycleUserEventFactory {

    public LifecycleUserEvent newEvent(LifecycleUserEventType type, ArtifactBase rootArtifact, String description) {
        LifecycleUserEvent event = new LifecycleUserEvent();
        // Only the type's code is stored.
        event.setEventType(type.getCode());
        event.setDescription(description);
        // The artifact and its artifact type must be non-null; the uuid is stored as text.
        event.setRootArtifactUuid(rootArtifact.get_uuid().toString());
        event.setRootArtifactName(rootArtifact.get_name());
        event.setRootArtifactTypeId(rootArtifact.get_artifactType().getId());
        event.setRootArtifactTypeName(rootArtifact.get_artifactType().getHumanReadableName());
        return event;
    }
}
