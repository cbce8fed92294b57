package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceSlicesApi;
import com.hp.systinet.platform.lifecycle.history.NextStateHistoryRecord;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * An artifact's governance at a time is its stage history record valid then: from its start
 * until, but not at, its end.
 */
public class GovernanceSlicesApiImpl implements GovernanceSlicesApi {

    @Autowired
    private LifecycleStore store;

    /**
     * Artifacts not governed at that time are left out. The handle is not used.
     */
    public Map<Uuid, GovernanceHistoryRecord> getGovernanceHistoryRecords(List<Uuid> artifactUuids, Date atTime, String handle) {
        Map<Uuid, GovernanceHistoryRecord> slices = new HashMap<Uuid, GovernanceHistoryRecord>();
        for (GovernanceHistoryRecord history : store.findHistory(history -> history instanceof NextStateHistoryRecord
                && artifactUuids.contains(history.getArtifactUuid()) && !history.getValidFrom().after(atTime)
                && history.getValidTo().after(atTime))) {
            slices.put(history.getArtifactUuid(), history);
        }
        return slices;
    }

    public boolean isGovernedInTime(Uuid artifactUuid, Date atTime) {
        return !getGovernanceHistoryRecords(Collections.singletonList(artifactUuid), atTime, null).isEmpty();
    }
}
