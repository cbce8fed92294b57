/*
 * Holds one entry of a lifecycle history: the stage, a summary text, a date, the id of an approval
 * history record and a lifecycle status. All five values are set once by the constructor and are
 * only read back through getters, since there are no setters.
 */
package com.hp.systinet.platform.lifecycle.ui_api;

import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.Date;

public class HistoryRecordItem {
    private Category stage;
    private String summary;
    private Date date;
    /**
     * This is a boxed Long, so unlike a primitive it can hold null, and the constructor stores
     * whatever it is given without checking it.
     */
    private Long approvalHistoryRecordId;
    private LifecycleStatus status;

    public HistoryRecordItem(Category stage, String summary, Date date, Long approvalHistoryRecordId,
                             LifecycleStatus status) {
        this.stage = stage;
        this.summary = summary;
        this.date = date;
        this.approvalHistoryRecordId = approvalHistoryRecordId;
        this.status = status;
    }

    public Category getStage() {
        return stage;
    }

    public String getSummary() {
        return summary;
    }

    public Date getDate() {
        return date;
    }

    public Long getApprovalHistoryRecordId() {
        return approvalHistoryRecordId;
    }

    public LifecycleStatus getStatus() {
        return status;
    }
}
