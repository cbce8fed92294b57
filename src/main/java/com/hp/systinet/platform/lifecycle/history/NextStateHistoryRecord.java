/*
 * History entry that records a state Category for an artifact, on top of the shared governance
 * history fields.
 */
package com.hp.systinet.platform.lifecycle.history;

import com.hp.systinet.repository.sdm.propertytypes.Category;

public class NextStateHistoryRecord extends GovernanceHistoryRecord {
    private Category state;

    public Category getState() {
        return state;
    }

    @Override
    public String toString() {
        // Lists state first, then the inherited fields; getBaseUuid comes from LifecycleBase.
        return "NextStateHistoryRecord{" +
                "state=" + state +
                "id=" + getId() +
                ", validFrom=" + getValidFrom() +
                ", validTo=" + getValidTo() +
                ", artifactUuid=" + getArtifactUuid() +
                ", processUuid=" + getProcessUuid() +
                ", rootArtifactUuid=" + getRootArtifactUuid() +
                ", parentArtifactUuid=" + getParentArtifactUuid() +
                ", baseUuid=" + getBaseUuid() +
                '}';
    }

    public void setState(Category state) {
        this.state = state;
    }
}
