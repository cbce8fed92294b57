/*
 * Stand-in for the platform's artifact repository: an in-memory store of artifacts by uuid. Saving
 * an artifact that is already stored makes a new revision of it. It also keeps which taxonomies
 * each artifact type supports, as pairs of taxonomy uri and name.
 */
package com.hp.systinet.repository;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RepositoryService {

    private final Map<Uuid, ArtifactBase> artifacts = new ConcurrentHashMap<Uuid, ArtifactBase>();
    private final Map<ArtifactType, Set<Pair<String, String>>> taxonomies =
            new ConcurrentHashMap<ArtifactType, Set<Pair<String, String>>>();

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

    /**
     * The owner and the users the artifact grants may write it; nobody may write a missing one.
     */
    public boolean hasWritePermission(Uuid uuid, String userName) {
        ArtifactBase artifact = artifacts.get(uuid);
        return artifact != null && (userName.equals(artifact.get_owner()) || artifact.get_writers().contains(userName));
    }

    public void setSupportedTaxonomies(ArtifactType artifactType, Set<Pair<String, String>> supported) {
        taxonomies.put(artifactType, new HashSet<Pair<String, String>>(supported));
    }

    public Set<Pair<String, String>> getSupportedTaxonomies(ArtifactType artifactType) {
        Set<Pair<String, String>> supported = taxonomies.get(artifactType);
        return supported == null ? new HashSet<Pair<String, String>>() : new HashSet<Pair<String, String>>(supported);
    }
}
