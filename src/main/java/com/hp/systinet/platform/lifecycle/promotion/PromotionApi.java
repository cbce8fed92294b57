package com.hp.systinet.platform.lifecycle.promotion;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.Set;

/**
 * PromotionApi. Promoting services between life states.
 */
public interface PromotionApi {
    /**
     * Starts promotion between states. Specified artifact is change state from current to nextState.
     *
     * @param artifact  artifact
     * @param nextState next state
     */
    public void nextStage(GovernanceRecord artifact, Category nextState);

    /**
     * Return all categories for all domains which define transition from its current state.
     *
     * @param artifact artifact
     * @return allowed transitions
     */
    public Set<Category> getAllowedNextStages(GovernanceRecord artifact);

}
