/*
 * Minimal view of a node's place in a governance tree: the root, own and parent artifact uuids.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.repository.sdm.properties.Uuid;

public interface GovernanceTreeNode {

    Uuid getRootArtifactUuid();

    Uuid getArtifactUuid();

    Uuid getParentArtifactUuid();

}
