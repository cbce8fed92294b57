/*
 * Selector contract that maps a primary artifact type to a governance process; the priority getter
 * comes from the shared base interface.
 */
package com.hp.systinet.platform.lifecycle.extensibility;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.extensibility.defaultprocess.DefaultProcessSelectorBase;
import com.hp.systinet.repository.structures.ArtifactType;

public interface DefaultProcessSelector extends DefaultProcessSelectorBase {

	GovernanceProcess findDefaultGovernanceProcessForPrimaryArtifact(ArtifactType primaryArtifactType);

}
