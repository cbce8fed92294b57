/*
 * Groups a lifecycle stage, its status and the ids of the approval history records that match it.
 * All three are set once by the constructor and have no setters.
 */
package com.hp.systinet.platform.lifecycle.ui_api;

import com.hp.systinet.annotation.NotNull;
import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.List;

public class StageData {
    @NotNull
    private List<Long> histRecordIds;      // Ids of matching ApprovalHistory instances
    @NotNull
    private LifecycleStatus status;
    @NotNull
    private Category stage;

    public StageData(List<Long> histRecordIds, LifecycleStatus status, Category stage) {
        // The list reference is stored as given, so later changes the caller makes to that list
        // show through getHistRecordIds.
        this.histRecordIds = histRecordIds;
        this.status = status;
        this.stage = stage;
    }

    public List<Long> getHistRecordIds() {
        return histRecordIds;
    }

    public LifecycleStatus getStatus() {
        return status;
    }

    public Category getStage() {
        return stage;
    }
}
