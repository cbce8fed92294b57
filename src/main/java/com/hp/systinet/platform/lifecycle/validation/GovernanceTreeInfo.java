package com.hp.systinet.platform.lifecycle.validation;

import com.hp.systinet.annotation.NotNull;

import java.util.List;

/**
 * GovernanceTreeInfo
 *
 */
public interface GovernanceTreeInfo {

    /**
     *
     * @return Root artifact UUID. Is never null if artifactInfo belongs to some governance tree and this way returned by accessor on Catalog server.
     */
    @NotNull
    String getRootArtifactUuid();

    /**
     * If called at Digital Stc server returns UUIDs of all subartifacts in case the artifactInfo belongs to a tree managed by older version of Policy Manager.
     * With at least one of artifactUuids is associated a validation defined on a process used by the tree.
     * If called at Digital STC returns list with a single item - UUID of the associated artifact.
     * @return List of TP Compliance Validations associated artifacts' UUIDs. Never null.
     */
    @NotNull
    List<String> getSubArtifactUuids();

    /**
     * Convenience method to find out if associated artifact is a root of corresponding tree.
     * It might be useful to set different labels for subartifacts and root based on result of this check.
     * @param artifactUuid UUID of an artifact at Catalog server. Tries to identify the artifact and returns true if the artifact is in a governance tree.
     * @return True if an artifact with artifactUuid is a root artifact of a governance tree, otherwise returns false.
     */
    boolean isRootArtifact(String artifactUuid);

}
