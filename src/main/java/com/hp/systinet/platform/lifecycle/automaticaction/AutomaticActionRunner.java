package com.hp.systinet.platform.lifecycle.automaticaction;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionRuntimeData;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.List;

/**
 * Responsible for execution of automatic action.
 *
 */
public interface AutomaticActionRunner {


    /**
     * Executes automatic action specified by execution data.
     *
     * @param automaticActionEvent event causing the execution
     * @param artifact artifact associated with the event
     */
    void execute(AutomaticActionEvent automaticActionEvent, GovernanceRecord artifact);

    /**
     * Executes automatic action specified by execution data passed. All automatic action
     * data must belong to one stage/process pair
     *
     * @param automaticActionEvent event causing the execution
     * @param artifact artifact associated with the event
     * @param automaticActionExecutionData execution data
     */
    void execute(AutomaticActionEvent automaticActionEvent, GovernanceRecord artifact, List<AutomaticActionRuntimeData> automaticActionExecutionData);

    /**
     * Executes automatic action specified by execution data with the given execution id. All automatic action
     * data must belong to one stage/process pair and must have the same execution id.
     *
     * @param automaticActionEvent event causing the execution
     * @param artifact artifact associated with the event
     * @param executionId execution id
     */
    void execute(AutomaticActionEvent automaticActionEvent, GovernanceRecord artifact, Uuid executionId);
}
