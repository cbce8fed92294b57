/*
 * Contract for a check that decides whether an artifact can be governed, and that gives a message
 * explaining a failure for that artifact.
 */
package com.hp.systinet.platform.lifecycle.governance.evaluation;

import com.hp.systinet.repository.sdm.ArtifactBase;

public interface GovernanceEvaluator {

    boolean canGovernArtifact(ArtifactBase artifactBase);

    String getFailedMessage(ArtifactBase artifactBase);

}
