package com.hp.systinet.platform.lifecycle.validation;

import com.hp.systinet.annotation.NotNull;

/**
 * ArtifactLifecycleInfo
 *
 */
public interface ArtifactLifecycleInfo {

    /**
     * @return UUID of artifact. Is never null this way returned by accessor on Catalog server.
     */
    @NotNull
    String getArtifactUuid();

    /**
     * @return True if artifact is root of a lifecycle related tree
     */
    boolean isRootArtifact();

    /**
     * @return True if artifact is a part of a lifecycle related tree
     */
    boolean isGoverned();

    /**
     * Returns info about governance tree for the artifact.
     * @return info about governance tree for the artifact. Instance is present for any governed artifact (not only root).
     */
    GovernanceTreeInfo getGovernanceTreeInfo();

}
