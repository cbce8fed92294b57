package com.hp.systinet.platform.lifecycle.automaticaction;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;

/**
 * Server-side code of the automatic action.
 * <p/>
 * A common base implementation is AutomaticActionCodeCommonAbstract.
 */
public interface AutomaticActionCode {

    /**
     * Method is called upon an event with given governance record.
     *
     * @param event  Occurred event.
     * @param config Configuration for the automatic action.
     * @param record Governance record of the current artifact.
     */
    void onEvent(AutomaticActionEvent event, AutomaticActionConfiguration config, final GovernanceRecord record);

}
