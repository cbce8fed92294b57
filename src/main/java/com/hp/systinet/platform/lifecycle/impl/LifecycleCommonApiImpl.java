/*
 * Answers the lifecycle services' shared questions and lookups: whether an artifact's governance
 * tree is locked, whether the current user may govern an artifact, which artifacts and artifact
 * types the repository holds, and which taxonomies each artifact type supports. It also fires
 * lifecycle events for a stored record. Lock checks and events read governance records from the
 * LifecycleStore. Artifact, permission and taxonomy calls go to the RepositoryService, and events
 * pass through the LifecycleEventListenerManager. The class keeps no state of its own, so its
 * methods can be called in any order.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonApi;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventListenerManager;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventType;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalAccessException;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.security.auth.SecurityContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class LifecycleCommonApiImpl implements LifecycleCommonApi {

    @Autowired
    private LifecycleStore store;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private LifecycleEventListenerManager eventListenerManager;

    /**
     * Locked while any record of the artifact's tree is in transition.
     */
    public boolean isArtifactLocked(Uuid artifactUuid) {
        // An artifact without a governance record is never locked. Otherwise every stored record
        // is scanned, and the artifact's own record counts too, so an artifact whose own record is
        // in transition is locked.
        GovernanceRecord record = store.getRecord(artifactUuid);
        return record != null && !store.findRecords(member -> member.getInTransition()
                && record.getRootArtifactUuid().equals(member.getRootArtifactUuid())).isEmpty();
    }

    /**
     * Governance operations need write permission on the artifact.
     */
    public void checkPermittedGovernanceOperationOnInstanceAndThrowEx(Uuid artifactUuid) {
        // The name comes from the current security context and is also put in the error message
        // beside the uuid.
        String userName = SecurityContext.current().getName();
        if (!repositoryService.hasWritePermission(artifactUuid, userName)) {
            throw new LifecycleIllegalAccessException(new L10nLifecycle("no_write_permission",
                    new Object[]{userName, artifactUuid}));
        }
    }

    public Map<Uuid, ArtifactBase> getArtifactBase(Collection<Uuid> artifactUuids) {
        // Loads the artifacts without their relations, and skips unknown uuids in the same way.
        return getArtifactsAsAdmin(artifactUuids, ArtifactPartSelector.NO_RELATIONS);
    }

    /**
     * Uuids the repository does not hold are left out.
     */
    public Map<Uuid, ArtifactBase> getArtifactsAsAdmin(Collection<Uuid> artifactUuids, ArtifactPartSelector partSelector) {
        // A LinkedHashMap keeps the input order; a uuid given twice is fetched twice but kept
        // once.
        Map<Uuid, ArtifactBase> artifacts = new LinkedHashMap<Uuid, ArtifactBase>();
        for (Uuid uuid : artifactUuids) {
            ArtifactBase artifact = repositoryService.getArtifact(uuid, partSelector);
            if (artifact != null) {
                artifacts.put(uuid, artifact);
            }
        }
        return artifacts;
    }

    public ArtifactType getArtifactType(Uuid artifactUuid) {
        ArtifactBase artifact = repositoryService.getArtifact(artifactUuid, ArtifactPartSelector.NO_RELATIONS);
        // Null when the repository returns no artifact for the uuid.
        return artifact == null ? null : artifact.get_artifactType();
    }

    /**
     * The record is the governance record of the artifact with that uuid.
     */
    public void fireEvents(Uuid recordUuid, LifecycleEventType lifecycleEventType) {
        GovernanceRecord record = store.getRecord(recordUuid);
        // An artifact without a record fires nothing and raises nothing.
        if (record != null) {
            eventListenerManager.callEventListeners(lifecycleEventType, record);
        }
    }

    public Map<ArtifactType, Set<Pair<String, String>>> getAllSupportedTaxonomies(Set<ArtifactType> artifactTypes) {
        Map<ArtifactType, Set<Pair<String, String>>> taxonomies = new HashMap<ArtifactType, Set<Pair<String, String>>>();
        for (ArtifactType artifactType : artifactTypes) {
            // Makes one repository call per type; the result map has no defined order.
            taxonomies.put(artifactType, repositoryService.getSupportedTaxonomies(artifactType));
        }
        return taxonomies;
    }
}
