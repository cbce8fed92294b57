package com.hp.systinet.platform.lifecycle.process;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;

/**
 * Generic interface for creator of initial stages definitions for
 * process.
 *
 */
public interface InitialStageInitialization {
    /**
     * Fills the given process with its initial stage definitions.
     */
    void init(GovernanceProcess process);
}
