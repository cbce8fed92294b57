/*
 * Reads governance history as it stood at a point in time. It can return the records of a list of
 * artifacts keyed by artifact uuid, or check whether a single artifact was governed at that
 * moment.
 */
package com.hp.systinet.platform.lifecycle.history;

import com.hp.systinet.annotation.NotNull;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Provides access to the governance history data service
 */
public interface GovernanceSlicesApi {

    Map<Uuid, GovernanceHistoryRecord> getGovernanceHistoryRecords(
            List<Uuid> artifactUuids, Date atTime, String handle);

    boolean isGovernedInTime(@NotNull Uuid artifactUuid, @NotNull Date atTime);

}
