/*
 * Declares the single entry point that evaluates an artifact and returns a
 * GovernanceEvaluationResult.
 */
package com.hp.systinet.platform.lifecycle.governance.evaluation;

import com.hp.systinet.repository.sdm.ArtifactBase;

public interface GovernanceEvaluationManager {

    GovernanceEvaluationResult evaluateArtifact(ArtifactBase artifactBase);

}
