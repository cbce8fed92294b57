/*
 * Runtime record of an automatic action for a governance record, holding the action id, its
 * configuration and an execution status that starts at NOT_YET_RUN. It is built from an
 * AutomaticActionDefinitionData that starts both promotion flags true. It is replicated only for
 * state data.
 */
package com.hp.systinet.platform.lifecycle.automaticaction.domain;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;

/**
 * Represents a link between a run-time data access object and AutomaticAction.
 * This object spreads data from definition and governed running AutomaticAction.
 *
 */
public class AutomaticActionRuntimeData extends RuntimeData {

    /**
     * Only NOT_YET_RUN is assigned here; the other values arrive through setExecutionStatus.
     */
    public static enum ExecutionStatus {NOT_YET_RUN, FAILED, SUCCESSFUL};

    private String automaticActionId;
    private ExecutionStatus executionStatus = ExecutionStatus.NOT_YET_RUN;
    private AutomaticActionConfiguration automaticActionConfiguration;


    /**
     * Used by replicate, which fills every field afterwards.
     */
    public AutomaticActionRuntimeData() {
    }

    public AutomaticActionRuntimeData(GovernanceRecord record, AutomaticActionDefinitionData governanceStateData) {
        super(record, governanceStateData);
        // An automatic action record starts out allowing promotion to begin and proceed.
        setCanStartPromotion(true);
        setCanPromote(true);
        // Only promotion-bound definitions tie this record to the record's current promotion uuid.
        if (!governanceStateData.isStateData()) {
            setPromotionUuid(record.getPromotionUuid());
        }
    }

    public void setAutomaticActionId(String automaticActionId) {
        this.automaticActionId = automaticActionId;
    }

    public void setAutomaticActionConfiguration(AutomaticActionConfiguration automaticActionConfiguration) {
        this.automaticActionConfiguration = automaticActionConfiguration;
    }

    public AutomaticActionConfiguration getAutomaticActionConfiguration() {
        return automaticActionConfiguration;
    }

    /**
     * Changes to a definition are not pushed into existing runtime records.
     */
    @Override
    public void update(StateDefinitionData stateDefinitionData) {
        // nothing
    }


    public String getAutomaticActionId() {
        return automaticActionId;
    }

    public ExecutionStatus getExecutionStatus() {
        return executionStatus;
    }

    public void setExecutionStatus(ExecutionStatus executionStatus) {
        this.executionStatus = executionStatus;
    }

    @Override
    public RuntimeData replicate() {
        // Copies the base fields, both promotion flags, the id, the status, and a new
        // configuration built from the current one.
        AutomaticActionRuntimeData newAARD = new AutomaticActionRuntimeData();
        super.cloneBase(newAARD);
        newAARD.setCanStartPromotion(getCanStartPromotion());
        newAARD.setCanPromote(getCanPromote());
        newAARD.setAutomaticActionId(getAutomaticActionId());
        newAARD.setExecutionStatus(getExecutionStatus());
        newAARD.setAutomaticActionConfiguration(new AutomaticActionConfiguration(getAutomaticActionConfiguration()));
        return newAARD;
    }

    @Override
    public boolean canReplicate(StateDefinitionData stateData) {
        // Replication is allowed when no definition is given or the definition is state data, so
        // promotion-bound records are not carried over.
        return stateData == null || stateData.isStateData();
    }
}
