/*
 * Describes one lifecycle stage of a governed artifact for display: its status and stage, when the
 * stage started, who requested approval and when, and whether it is the last entry for the stage.
 * It also carries lists and a set for manual tasks, validations and policy summaries, plus an
 * optional approval. The four constructors fill the fixed part from different sources: an approval
 * history record, plain values or a governance record. Collections start empty, and callers fill
 * them through the returned references or the setters.
 */
package com.hp.systinet.platform.lifecycle.ui_api;

import com.hp.systinet.annotation.NotNull;
import com.hp.systinet.annotation.Nullable;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskData;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LifecycleDetail {
    @Nullable
    private String approvalDescription = null;
    @Nullable
    private String approvalRequestedBy = null;
    @Nullable
    private Date approvalStartDate = null;
    @NotNull
    private LifecycleStatus status;
    @NotNull
    private Category stage;
    /**
     * Only the constructors set this field. The GovernanceRecord constructor and the last-stage
     * constructor always set it to true, and the other two take it as an argument.
     */
    private boolean lastInStage = false;
    @Nullable
    private Date stageStartDate = null;

    /**
     * There is no setter, and getTaskRuntimeData returns this same list instance, so callers add
     * tasks to it directly. The same holds for policyRuntimeData below.
     */
    @NotNull
    private List<ManualTaskData> taskRuntimeData = new ArrayList<ManualTaskData>();
    @NotNull
    private List<ValidationRuntimeData> policyRuntimeData = new ArrayList<ValidationRuntimeData>();
    @Nullable
    private ApprovalData approverRuntimeData = null;

    /**
     * PolicyInfo equality depends only on the policy id, so adding a second info for a policy that
     * is already present is ignored and the first one stays in the set.
     */
    @NotNull
    private Set<PolicyInfo> policyInfoSet = new HashSet<PolicyInfo>();

    /**
     * Constructor only for approvalHistoryRecord
     * @param status
     * @param stage
     * @param stageStarted
     * @param historyRecord
     * @param lastInStage
     */
    public LifecycleDetail(LifecycleStatus status, Category stage, Date stageStarted, ApprovalHistoryRecord historyRecord, boolean lastInStage) {
        this.status = status;
        this.stage = stage;
        this.stageStartDate = stageStarted;
        // historyRecord is dereferenced without a check, so passing null throws
        // NullPointerException. The approval fields come from the record, while status, stage and
        // start date come from the arguments.
        this.approvalDescription = historyRecord.getApprovalDescription();
        this.approvalStartDate = historyRecord.getApprovalStarted();
        this.approvalRequestedBy = historyRecord.getRequestedBy();
        this.lastInStage = lastInStage;
    }

    /**
     * Constructor for stage without valdations and approvalHistoryRecord
     * @param status
     * @param stage
     * @param stageStarted
     * @param lastInStage
     */
    public LifecycleDetail(LifecycleStatus status, Category stage, Date stageStarted, boolean lastInStage){
        this.status = status;
        this.stage = stage;
        this.stageStartDate = stageStarted;
        // With this constructor the approval description, requester, approval start date and
        // approverRuntimeData all stay null.
        this.lastInStage = lastInStage;
    }

    /**
     * Constructor only for governanceRecord second to last.
     * @param status
     * @param stage
     * @param gr
     */
    public LifecycleDetail(LifecycleStatus status,Category stage, GovernanceRecord gr){
        this.status = status;
        this.stage = stage;
        // The stage start is the governance record's next-state start, and the approval start is
        // its promotion start, not a separate date argument.
        this.stageStartDate = gr.getNextStateStarted();
        this.approvalDescription = gr.getApprovalDescription();
        this.approvalStartDate = gr.getPromotionStarted();
        this.approvalRequestedBy = gr.getRequestedBy();
        this.lastInStage = true;
    }

    /**
     * Constructor for last stage.
     * @param status
     * @param stageStarted
     * @param hr
     */
    public LifecycleDetail(LifecycleStatus status, Date stageStarted, ApprovalHistoryRecord hr){
        this.status = status;
        // The stage is not passed in; it is taken from the record's approved state.
        this.stage = hr.getApprovedState();
        this.stageStartDate = stageStarted;
        this.approvalDescription = hr.getApprovalDescription();
        this.approvalStartDate = hr.getApprovalStarted();
        this.approvalRequestedBy = hr.getRequestedBy();
        this.lastInStage = true;
    }

    public LifecycleStatus getStatus() {
        return status;
    }

    public Category getStage() {
        return stage;
    }

    public String getApprovalDescription() {
        return approvalDescription;
    }

    public String getApprovalRequestedBy() {
        return approvalRequestedBy;
    }

    public Date getApprovalStartDate() {
        return approvalStartDate;
    }

    public Date getStageStartDate() {
        return stageStartDate;
    }

    public ApprovalData getApproverRuntimeData() {
        return approverRuntimeData;
    }

    public void setApproverRuntimeData(ApprovalData approverRuntimeData) {
        this.approverRuntimeData = approverRuntimeData;
    }

    public List<ManualTaskData> getTaskRuntimeData() {
        return taskRuntimeData;
    }

    public List<ValidationRuntimeData> getPolicyRuntimeData() {
        return policyRuntimeData;
    }

    public boolean isLastInStage() {
        return lastInStage;
    }

    public Set<PolicyInfo> getPolicyInfoSet() {
        return policyInfoSet;
    }

    public void setPolicyInfoSet(Set<PolicyInfo> policyInfoSet) {
        // This replaces the set reference, so a set obtained earlier from getPolicyInfoSet no
        // longer reflects this object.
        this.policyInfoSet = policyInfoSet;
    }
}
