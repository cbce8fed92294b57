/*
 * Holds one approval entry in governance history: who requested or cancelled it, when it started
 * and finished, the approved revision and state, and its outcome. It inherits the shared history
 * fields, which are the validity dates and the artifact, process, root and parent uuids. The
 * ApprovalStatus outcome drives lifecycleStatus, because setting APPROVED or MANAGED overwrites
 * it. Call setStatus before any setLifecycleStatus that must stick. Each status is described by a
 * localized text taken from a fixed map, which is built when the enum is initialized.
 */
package com.hp.systinet.platform.lifecycle.history;

import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ApprovalHistoryRecord extends GovernanceHistoryRecord {

    public static enum ApprovalStatus {
        APPROVED,
        REJECTED,
        CANCELLED,
        ROLLEDBACK,
        ROLLBACK_CANCELLED,
        ROLLBACK_REJECTED,
        UNKNOWN,
        MANAGED;

        /**
         * Enum constants are created before this static field, so createDescriptionMap can safely
         * refer to them. The map is built once and wrapped as unmodifiable, and each of the eight
         * constants has one entry.
         */
        private final static Map<ApprovalStatus, L10nLifecycle> map = createDescriptionMap();

        /**
         * Adding a constant without a matching put in createDescriptionMap makes map.get return
         * null, and getString then throws a NullPointerException.
         */
        public String getDescription() {
            return map.get(this).getString();
        }

        private static Map<ApprovalStatus, L10nLifecycle> createDescriptionMap() {
            Map<ApprovalStatus, L10nLifecycle> result = new HashMap<ApprovalStatus, L10nLifecycle>();
            result.put(APPROVED, new L10nLifecycle("approval_approved"));
            result.put(REJECTED, new L10nLifecycle("approval_rejected"));
            result.put(CANCELLED, new L10nLifecycle("approval_cancelled"));
            result.put(ROLLEDBACK, new L10nLifecycle("approval_rolledback"));
            result.put(ROLLBACK_CANCELLED, new L10nLifecycle("approval_rollback_cancelled"));
            result.put(ROLLBACK_REJECTED, new L10nLifecycle("approval_rollback_rejected"));
            result.put(UNKNOWN, new L10nLifecycle("approval_unknown"));
            result.put(MANAGED, new L10nLifecycle("approval_managed"));

            return Collections.unmodifiableMap(result);
        }
    }

    private Date approvalStarted;
    private Date approvalFinished;
    private Integer approvedRevision;
    private Category approvedState;
    private String cancelledBy;
    private String requestedBy;
    /**
     * These two defaults are independent: UNKNOWN is assigned directly, not through setStatus, so
     * lifecycleStatus starts as INPROGRESS.
     */
    private ApprovalStatus status = ApprovalStatus.UNKNOWN;
    private LifecycleStatus lifecycleStatus = LifecycleStatus.INPROGRESS;
    private Uuid promotionUuid = null;
    private boolean rolledback;
    private String approvalDescription;

    public Date getApprovalStarted() {
        return approvalStarted;
    }

    public void setApprovalStarted(Date approvalStarted) {
        this.approvalStarted = approvalStarted;
    }

    public Date getApprovalFinished() {
        return approvalFinished;
    }

    public void setApprovalFinished(Date approvalFinished) {
        this.approvalFinished = approvalFinished;
    }

    public Integer getApprovedRevision() {
        return approvedRevision;
    }

    public void setApprovedRevision(Integer approvedRevision) {
        this.approvedRevision = approvedRevision;
    }

    public Category getApprovedState() {
        return approvedState;
    }

    public void setApprovedState(Category approvedState) {
        this.approvedState = approvedState;
    }

    public String getCancelledBy() {
        return cancelledBy;
    }

    public void setCancelledBy(String cancelledBy) {
        this.cancelledBy = cancelledBy;
    }

    public String getRequestedBy() {
        return requestedBy;
    }

    public void setRequestedBy(String requestedBy) {
        this.requestedBy = requestedBy;
    }

    public ApprovalStatus getStatus() {
        return status;
    }

    /**
     * Only APPROVED and MANAGED change lifecycleStatus; every other status leaves it as it was.
     * For example, a record already at LifecycleStatus.APPROVED keeps that value after
     * setStatus(REJECTED). A null status sets no lifecycle value, and getApprovalStatusDescription
     * then throws.
     */
    public void setStatus(ApprovalStatus status) {
        this.status = status;
        if (status == ApprovalStatus.APPROVED) {
            this.setLifecycleStatus(LifecycleStatus.APPROVED);
        } else if (status == ApprovalStatus.MANAGED) {
            this.setLifecycleStatus(LifecycleStatus.INPROGRESS);
        }
    }

    public LifecycleStatus getLifecycleStatus() {
        return lifecycleStatus;
    }

    public void setLifecycleStatus(LifecycleStatus lifecycleStatus) {
        this.lifecycleStatus = lifecycleStatus;
    }

    /**
     * Gives the enum constant name as a string, the inverse of setLfcStatus; a null
     * lifecycleStatus throws here.
     */
    public String getLfcStatus() {
        return lifecycleStatus.name();
    }

    /**
     * valueOf needs an exact constant name: an unknown name throws IllegalArgumentException and
     * null throws NullPointerException. Values written by getLfcStatus always round-trip.
     */
    public void setLfcStatus(String lifecycleStatus) {
        this.lifecycleStatus = LifecycleStatus.valueOf(lifecycleStatus);
    }

    public Uuid getPromotionUuid() {
        return promotionUuid;
    }

    public void setPromotionUuid(Uuid promotionUuid) {
        this.promotionUuid = promotionUuid;
    }

    /**
     * Returns the localized text for the current status, so it throws if status was set to null.
     */
    public String getApprovalStatusDescription() {
        return status.getDescription();
    }

    /**
     * Looks only at the inherited validity dates, not at status. It is true only when both
     * validFrom and validTo are null, so a record with status APPROVED and a validFrom date
     * returns false.
     */
    public boolean isApproved(){
        return getValidFrom()==null && getValidTo()==null;
    }

    public String getApprovalDescription() {
        return approvalDescription;
    }

    public void setApprovalDescription(String approvalDescription) {
        this.approvalDescription = approvalDescription;
    }

    public boolean isRolledback() {
        return rolledback;
    }

    public void setRolledback(boolean rolledback) {
        this.rolledback = rolledback;
    }

    @Override
    public String toString() {
        // Prints this class's fields first, then the inherited ones; getBaseUuid comes from
        // LifecycleBase.
        return "ApprovalHistoryRecord{" +
                "approvalStarted=" + approvalStarted +
                ", approvalFinished=" + approvalFinished +
                ", approvedRevision=" + approvedRevision +
                ", approvedState=" + approvedState +
                ", cancelledBy='" + cancelledBy + '\'' +
                ", requestedBy='" + requestedBy + '\'' +
                ", status=" + status +
                ", lifecycleStatus=" + lifecycleStatus +
                ", promotionUuid=" + promotionUuid +
                ", rolledback=" + rolledback +
                ", approvalDescription='" + approvalDescription + '\'' +
                "id=" + getId() +
                ", validFrom=" + getValidFrom() +
                ", validTo=" + getValidTo() +
                ", artifactUuid=" + getArtifactUuid() +
                ", processUuid=" + getProcessUuid() +
                ", rootArtifactUuid=" + getRootArtifactUuid() +
                ", parentArtifactUuid=" + getParentArtifactUuid() +
                ", baseUuid=" + getBaseUuid() +
                '}';
    }
}
