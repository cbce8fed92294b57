package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventType;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface LifecycleCommonApi {

    /**
     * Check whether artifact is locked due to ongoing promotion.
     *
     * @param artifactUuid Artifact for which we check lock.
     * @return <code>true</code> if artifact is locked, <code>false</code> otherwise.
     */
    boolean isArtifactLocked(Uuid artifactUuid);

    /**
     * A refused operation is signalled by an exception rather than by a return value.
     */
    void checkPermittedGovernanceOperationOnInstanceAndThrowEx(Uuid artifactUuid);

    /**
     * Provides part of artifact information if user doesn't have propertyRead permission
     */
    Map<Uuid, ArtifactBase> getArtifactBase(Collection<Uuid> artifactUuids);

    /**
     * Loads the artifacts as admin, limited to the parts named by the selector, and keys the
     * result by artifact UUID.
     */
    Map<Uuid, ArtifactBase> getArtifactsAsAdmin(Collection<Uuid> artifactUuids, ArtifactPartSelector partSelector);

    /**
     * Get artifact type
     */
    ArtifactType getArtifactType(Uuid artifactUuid);

    /**
     * Fires events for lifecycle events except transition events (transition event doesn't have information about the transition being taken).
     */
    void fireEvents(Uuid recordUuid, LifecycleEventType lifecycleEventType);

    /**
     * Result has one entry per requested artifact type with the taxonomy pairs it supports.
     */
    Map<ArtifactType, Set<Pair<String, String>>> getAllSupportedTaxonomies(Set<ArtifactType> artifactTypes);
}
