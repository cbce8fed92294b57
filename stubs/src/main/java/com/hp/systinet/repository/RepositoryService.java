/*
 * Stand-in for the platform's artifact repository: an in-memory store of artifacts by uuid. Saving
 * an artifact that is already stored makes a new revision of it.
 */
package com.hp.systinet.repository;

import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RepositoryService {

    private final Map<Uuid, ArtifactBase> artifacts = new ConcurrentHashMap<Uuid, ArtifactBase>();

    public void saveArtifact(ArtifactBase artifact) {
        ArtifactBase previous = artifacts.put(artifact.get_uuid(), artifact);
        if (previous != null) {
            artifact.set_revision(previous.get_revision() + 1);
        }
    }

    /**
     * Null when no artifact has that uuid.
     */
    public ArtifactBase getArtifact(Uuid uuid, ArtifactPartSelector selector) {
        return artifacts.get(uuid);
    }
}
