/*
 * Selector contract that picks a governance process from an artifact instance rather than from a
 * type, and inherits the priority getter.
 */
package com.hp.systinet.platform.lifecycle.extensibility.defaultprocess;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.repository.sdm.ArtifactBase;

public interface DefaultProcessSelectorForArtifact extends DefaultProcessSelectorBase {

    GovernanceProcess findDefaultGovernanceProcessForArtifact(ArtifactBase artifact);

}
