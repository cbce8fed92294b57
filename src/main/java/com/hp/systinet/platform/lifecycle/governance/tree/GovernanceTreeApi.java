package com.hp.systinet.platform.lifecycle.governance.tree;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.util.ArtifactTreeLister;

import java.util.Set;

public interface GovernanceTreeApi extends ArtifactTreeLister {

    /**
     * Takes the artifact's current governance record and the new process to apply; the boolean
     * reports the outcome.
     */
    boolean splitGovernanceTree(Uuid artifactUuid, GovernanceRecord actualGovernanceRecord, GovernanceProcess newGovernanceProcess);

    /**
     * Join the existing tree to parent artifact Uuid.
     */
    boolean joinGovernanceTree(Uuid artifactUuid, Uuid parentArtifactUuid);

    /**
     * Rejoin the artifact to parent artifact. The parent artifact must be present in the set of artifact uuids.
     */
    boolean rejoinArtifactAlongRelations(Uuid artifactUuid, Set<Uuid> parentArtifactUuids);

    /**
     * Rejoin all parentless subtree nodes to top of the tree
     *
     * @param artifactUuid Top of the tree
     */
    Set<Uuid> rejoinSubtree(Uuid artifactUuid, Set<Uuid> relatedArtifactsFilter);

    /**
     * Answers for the tree rooted at the given artifact, measured against its last approval.
     */
    boolean hasTreeChangedSinceLastApprove(Uuid artifactUuid);

}
