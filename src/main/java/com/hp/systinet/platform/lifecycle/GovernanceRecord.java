/*
 * Tracks one artifact's place in a governance process, together with any running promotion, which
 * is a request to approve its current stage. startPromotion marks the record as in transition
 * (which also switches the status to VOTING), stores the revision, requester and promotion uuid,
 * and fires an audit start event. promote, promotionFailed and promotionCancelled each turn the
 * pending promotion into an ApprovalHistoryRecord, clear the promotion fields through
 * stopPromotion and fire an audit event; they return null when nothing is in transition. The
 * rollback flag set at start decides which statuses are written and whether the last-approved
 * fields move. Equality rests only on the artifact uuid.
 */
package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.annotation.Nullable;
import com.hp.systinet.audit.Event;
import com.hp.systinet.audit.EventDispatcher;
import com.hp.systinet.audit.EventFactory;
import com.hp.systinet.audit.EventResult;
import com.hp.systinet.platform.lifecycle.audit.LifecyclePromotionEvent;
import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord.ApprovalStatus;
import com.hp.systinet.platform.lifecycle.impl.GovernanceTreeNode;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.security.auth.SecurityContext;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Lifecycle related governance record is linked to some artifact.
 */
public class GovernanceRecord implements Serializable, GovernanceTreeNode {

    /**
     * Long.MAX_VALUE milliseconds; used as the open-ended validTo of every history record this
     * class creates.
     */
    public static final Date MAX_DATE = new Date(Long.MAX_VALUE);

    private Long processId;
    private Boolean inTransition = Boolean.FALSE;
    /**
     * Zero means nothing has been approved yet; endGovernance resets it to zero.
     */
    private Integer lastApprovedRevision = 0;
    private Category lastApprovedState;
    private Category selectedNextState;  // next state under approval
    private Category state;
    private Integer version;

    private Uuid artifactUuid;

    // uuid of the root artifact of the governance tree; equals artifactUuid for the root itself
    private Uuid rootArtifactUuid;


    private Uuid parentArtifactUuid = null; // parent of this artifact

    private Long id; // unique id of GovernanceRecord

    /**
     * Zero while no promotion is running: startPromotion sets it from the artifact's revision and
     * stopPromotion puts it back to 0.
     */
    private Integer promotedRevision = 0;
    private Date promotionStarted;
    private Date nextStateStarted;

    /**
     * Becomes VOTING when inTransition is set to true, APPROVED after a normal promote, and
     * INPROGRESS after a rollback promote, a non-rollback cancel or a move to a different stage.
     */
    private LifecycleStatus lifecycleStatus = LifecycleStatus.INPROGRESS;
    private String requestedBy;
    private Date lastApprovalDate;
    private Boolean defaultGovernance = Boolean.FALSE;
    /**
     * stopPromotion does not reset this flag; it keeps its value until the next startPromotion
     * sets it.
     */
    private boolean startRollback = false;
    private Uuid promotionUuid = null;
    private String approvalDescription;



    /**
     * Records are equal when their artifact uuids match, so a set holds at most one record per
     * artifact; a null artifactUuid throws NullPointerException here and in hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GovernanceRecord)) return false;

        final GovernanceRecord that = (GovernanceRecord) o;

        // records are identified by their artifact
        if (!getArtifactUuid().equals(that.getArtifactUuid())) return false;


        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, which keeps the two consistent.
        return getArtifactUuid().hashCode();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Nullable
    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public Boolean getInTransition() {
        return inTransition;
    }

    /**
     * The argument is unboxed, so null throws NullPointerException. Setting true forces VOTING;
     * setting false leaves the status alone, so the callers set it themselves where needed.
     */
    public void setInTransition(Boolean inTransition) {
        this.inTransition = inTransition;
        if (inTransition) {
            setLifecycleStatus(LifecycleStatus.VOTING);
        }
    }

    public Integer getLastApprovedRevision() {
        return lastApprovedRevision;
    }

    public void setLastApprovedRevision(Integer lastApprovedRevision) {
        this.lastApprovedRevision = lastApprovedRevision;
    }

    public Category getLastApprovedState() {
        return lastApprovedState;
    }

    public void setLastApprovedState(Category lastApprovedState) {
        this.lastApprovedState = lastApprovedState;
    }

    public Category getState() {
        return state;
    }

    public void setState(Category state) {
        this.state = state;
    }

    public Uuid getArtifactUuid() {
        return artifactUuid;
    }

    public void setArtifactUuid(Uuid artifactUuid) {
        this.artifactUuid = artifactUuid;
    }

    public Uuid getRootArtifactUuid() {
        return rootArtifactUuid;
    }

    public void setRootArtifactUuid(Uuid rootArtifactUuid) {
        this.rootArtifactUuid = rootArtifactUuid;
    }

    public Integer getPromotedRevision() {
        return promotedRevision;
    }

    public void setPromotedRevision(Integer promotedRevision) {
        this.promotedRevision = promotedRevision;
    }

    /**
     * Indicates that rollback was started.
     *
     * @return true if rollback was started, false if rollback is not running
     */
    public boolean isStartRollback() {
        return startRollback;
    }

    public boolean getStartRollback() {
        return startRollback;
    }

    public void setStartRollback(boolean startRollback) {
        this.startRollback = startRollback;
    }

    /**
     * uuid identifying last promotion
     *
     * @return uuid of last promotion (whole or rollback)
     */
    public Uuid getPromotionUuid() {
        return promotionUuid;
    }

    public void setPromotionUuid(Uuid promotionUuid) {
        this.promotionUuid = promotionUuid;
    }

    /**
     * For a rollback the record becomes ROLLBACK_REJECTED, otherwise REJECTED. In both cases the
     * lifecycle status is not changed, so it keeps the value it had during voting.
     */
    public ApprovalHistoryRecord promotionFailed(Date failureDate, Uuid processUuid) {
        if (getInTransition()) {
            ApprovalHistoryRecord approvalHistoryRecord = createApprovalHistoryRecord(failureDate, processUuid);
            approvalHistoryRecord.setApprovalDescription(getApprovalDescription());

            if (isStartRollback()) {
                approvalHistoryRecord.setStatus(ApprovalStatus.ROLLBACK_REJECTED);
                approvalHistoryRecord.setApprovedState(getState());
            } else {
                approvalHistoryRecord.setStatus(ApprovalStatus.REJECTED);
            }

            // Must run after createApprovalHistoryRecord, which reads promotedRevision,
            // promotionStarted, requestedBy and promotionUuid, the very fields stopPromotion
            // clears.
            stopPromotion();

            // The message arguments are the current stage value, the artifact uuid and the root
            // uuid, so a null state throws before the event is fired.
            Event ae = EventFactory.getInstance().createEvent(
                    LifecyclePromotionEvent.getBaseDescriptor(),
                    LifecyclePromotionEvent.PROMOTION_FAILED,
                    EventResult.ERROR,
                    getArtifactUuid().toString(),
                    new L10nLifecycle("audit_promotion_failed",
                            new Object[]{getState().getVal(), getArtifactUuid(), getRootArtifactUuid()}).getString()
            );
            EventDispatcher.fire(ae);

            return approvalHistoryRecord;
        }
        return null;
    }

    /**
     * Clears only the transition fields; state, the last-approved fields, the lifecycle status and
     * startRollback stay as they are.
     */
    public void stopPromotion() {
        setInTransition(Boolean.FALSE);
        setPromotedRevision(0);
        setPromotionStarted(null);
        setRequestedBy(null);
        setPromotionUuid(null);
    }

    /**
     * Takes a snapshot of the running promotion: it is valid from the promotion start until
     * MAX_DATE and is not marked rolled back. The status is left for the caller to set.
     */
    public ApprovalHistoryRecord createApprovalHistoryRecord(Date finishedDate, Uuid processUuid) {
        ApprovalHistoryRecord approvalHistoryRecord = new ApprovalHistoryRecord();
        approvalHistoryRecord.setApprovalFinished(finishedDate);
        approvalHistoryRecord.setValidTo(MAX_DATE);
        approvalHistoryRecord.setApprovedState(getState());
        approvalHistoryRecord.setApprovedRevision(getPromotedRevision());
        approvalHistoryRecord.setApprovalStarted(getPromotionStarted());
        approvalHistoryRecord.setValidFrom(getPromotionStarted());
        approvalHistoryRecord.setArtifactUuid(getArtifactUuid());
        approvalHistoryRecord.setRequestedBy(getRequestedBy());
        approvalHistoryRecord.setProcessUuid(processUuid);
        approvalHistoryRecord.setRootArtifactUuid(getRootArtifactUuid());
        approvalHistoryRecord.setParentArtifactUuid(getParentArtifactUuid());
        approvalHistoryRecord.setPromotionUuid(getPromotionUuid());
        approvalHistoryRecord.setRolledback(false);
        return approvalHistoryRecord;
    }

    /**
     * Example: state review, promoted revision 5, no rollback. lastApprovedRevision becomes 5,
     * lastApprovedState becomes review, the status becomes APPROVED and the history record is
     * APPROVED. For a rollback the last-approved fields are left alone, the history is ROLLEDBACK
     * and the status returns to INPROGRESS.
     */
    public ApprovalHistoryRecord promote(Date promotionData, Uuid processUuid) {
        // approve promotion
        if (getInTransition()) {

            // update the last approval stage, date and revision precondition record for future promotions
            if (!isStartRollback()) {
                setLastApprovalDate(promotionData);
                setLastApprovedRevision(getPromotedRevision());
                setLastApprovedState(getState());
            }

            ApprovalHistoryRecord approvalHistoryRecord = createApprovalHistoryRecord(promotionData, processUuid);
            approvalHistoryRecord.setApprovalDescription(getApprovalDescription());

            if (isStartRollback()) {
                approvalHistoryRecord.setStatus(ApprovalStatus.ROLLEDBACK);
                approvalHistoryRecord.setApprovedState(getState());
                setLifecycleStatus(LifecycleStatus.INPROGRESS);
            } else {
                setLifecycleStatus(LifecycleStatus.APPROVED);
                approvalHistoryRecord.setStatus(ApprovalStatus.APPROVED);
            }

            stopPromotion();

            // fire audit event
            Event ae = EventFactory.getInstance().createEvent(
                    LifecyclePromotionEvent.getBaseDescriptor(),
                    LifecyclePromotionEvent.PROMOTION_END,
                    EventResult.INFO,
                    getArtifactUuid().toString(),
                    new L10nLifecycle("audit_promotion_finished",
                            new Object[]{getState().getVal(), getArtifactUuid(), getRootArtifactUuid()}).getString()
            );
            EventDispatcher.fire(ae);

            return approvalHistoryRecord;
        }
        return null;
    }

    public void setLastApprovalDate(Date lastApprovalDate) {
        this.lastApprovalDate = lastApprovalDate;
    }

    /**
     * The status goes back to INPROGRESS only when the stage actually changes, so moving to the
     * same stage keeps APPROVED. A null nextState throws, and nextStateStarted is updated every
     * time.
     */
    public void changeNextState(Category nextState, Date nextStateStarted) {
        if (!nextState.equals(getState())) {
            setLifecycleStatus(LifecycleStatus.INPROGRESS);
        }
        setState(nextState);
        setNextStateStarted(nextStateStarted);
    }

    public Date getPromotionStarted() {
        return promotionStarted;
    }

    public void setPromotionStarted(Date promotionStarted) {
        this.promotionStarted = promotionStarted;
    }

    public Date getNextStateStarted() {
        return nextStateStarted;
    }

    public void setNextStateStarted(Date nextStateStarted) {
        this.nextStateStarted = nextStateStarted;
    }

    public LifecycleStatus getLifecycleStatus() {
        return lifecycleStatus;
    }

    public void setLifecycleStatus(LifecycleStatus lifecycleStatus) {
        this.lifecycleStatus = lifecycleStatus;
    }

    /**
     * Exposes the enum by its constant name, so for example APPROVED gives "APPROVED"; a null
     * status gives null.
     */
    public String getLfcStatus() {
        return lifecycleStatus == null ? null : lifecycleStatus.name();
    }

    public void setLfcStatus(String lifecycleStatus) {
        this.lifecycleStatus = LifecycleStatus.fromString(lifecycleStatus);
    }

    /**
     * The requester comes from the current security context and the revision from the artifact.
     * setInTransition runs first, which switches the status to VOTING. The audit message reads the
     * current state, so the state must be set beforehand.
     */
    public void startPromotion(ArtifactBase artifactBase, Date promotionStartDate, Uuid promotionUuid, boolean startRollback) {
        setInTransition(Boolean.TRUE);
        setPromotionStarted(promotionStartDate);
        setPromotedRevision(artifactBase.get_revision());
        setRequestedBy(SecurityContext.current().getName());
        setPromotionUuid(promotionUuid);
        setStartRollback(startRollback);

        Event ae = EventFactory.getInstance().createEvent(
                LifecyclePromotionEvent.getBaseDescriptor(),
                LifecyclePromotionEvent.PROMOTION_START,
                EventResult.INFO,
                getArtifactUuid().toString(),
                new L10nLifecycle("audit_promotion_started",
                        new Object[]{getState().getVal(), getArtifactUuid(), getRootArtifactUuid()}).getString()
        );
        EventDispatcher.fire(ae);
    }

    public Uuid getParentArtifactUuid() {
        return parentArtifactUuid;
    }

    public void setParentArtifactUuid(Uuid parentArtifactUuid) {
        this.parentArtifactUuid = parentArtifactUuid;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }


    public boolean isGoverned() {
        return getProcessId() != null;
    }

    /**
     * Requires both fields to be unset; for example, a record with no process but with a root
     * uuid, because it sits inside another artifact's tree, is not governable.
     */
    public boolean isGovernable() {
        return (getProcessId() == null && getRootArtifactUuid() == null);
    }

    /**
     * True for the root, because rootArtifactUuid equals the record's own uuid; a null
     * artifactUuid throws.
     */
    public boolean isRoot() {
        return getArtifactUuid().equals(getRootArtifactUuid());
    }

    /**
     * False when there is no stage. After a normal promote it is true until changeNextState moves
     * the record to a different stage.
     */
    public boolean isStateApproved() {
        return (state != null && state.equals(lastApprovedState));
    }

    public String getRequestedBy() {
        return requestedBy;
    }

    public void setRequestedBy(String requestedBy) {
        this.requestedBy = requestedBy;
    }

    /**
     * The canceller's name is stored on the history record. Only a non-rollback cancel resets the
     * status to INPROGRESS; a rollback cancel leaves the status unchanged.
     */
    public ApprovalHistoryRecord promotionCancelled(Date cancellationDate, String userName, Uuid processUuid) {
        if (getInTransition()) {
            ApprovalHistoryRecord approvalHistoryRecord = createApprovalHistoryRecord(cancellationDate, processUuid);
            approvalHistoryRecord.setApprovalDescription(getApprovalDescription());
            approvalHistoryRecord.setCancelledBy(userName);

            if (isStartRollback()) {
                approvalHistoryRecord.setStatus(ApprovalStatus.ROLLBACK_CANCELLED);
                approvalHistoryRecord.setApprovedState(getState());
            } else {
                approvalHistoryRecord.setStatus(ApprovalStatus.CANCELLED);
                setLifecycleStatus(LifecycleStatus.INPROGRESS);
            }

            stopPromotion();

            Event ae = EventFactory.getInstance().createEvent(
                    LifecyclePromotionEvent.getBaseDescriptor(),
                    LifecyclePromotionEvent.PROMOTION_CANCELLED,
                    EventResult.INFO,
                    getArtifactUuid().toString(),
                    new L10nLifecycle("audit_promotion_cancelled",
                            new Object[]{getState().getVal(), getArtifactUuid(), getRootArtifactUuid()}).getString()

            );
            EventDispatcher.fire(ae);

            return approvalHistoryRecord;
        }
        return null;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("artifact uuid", getArtifactUuid()).
                append("root artifact", getRootArtifactUuid()).append("current stage", getState()).toString();
    }

    public Category getSelectedNextState() {
        return selectedNextState;
    }

    public void setSelectedNextState(Category selectedNextState) {
        this.selectedNextState = selectedNextState;
    }

    public Date getLastApprovalDate() {
        return lastApprovalDate;
    }

    /**
     * Afterwards isGoverned is false. The artifact and root uuids are kept, so isGovernable stays
     * false whenever a root uuid was set. inTransition, promotedRevision and startRollback are not
     * touched here.
     */
    public void endGovernance() {
        this.setParentArtifactUuid(null);
        this.setProcessId(null);
        this.setLastApprovalDate(null);

        this.setLastApprovedRevision(0);
        this.setLastApprovedState(null);
        this.setNextStateStarted(null);
        this.setState(null);
        this.setPromotionUuid(null);
        setDefaultGovernance(Boolean.FALSE);
        this.setLfcStatus(null);
    }

    /**
     * Unlike promote, this needs no running transition, fires no audit event and leaves the
     * last-approved fields alone. The start and valid-from times are overwritten with
     * promotionData, because a managed change has no voting period.
     */
    public ApprovalHistoryRecord manage(Date promotionData, Uuid processUuid) {
        ApprovalHistoryRecord approvalHistoryRecord = createApprovalHistoryRecord(promotionData, processUuid);

        // there is no voting phase in managing
        approvalHistoryRecord.setApprovalStarted(promotionData);
        approvalHistoryRecord.setValidFrom(promotionData);
        approvalHistoryRecord.setStatus(ApprovalStatus.MANAGED);
        // Runs after the snapshot for the same reason as in promotionFailed: the history record
        // must read the promotion fields before they are cleared.
        stopPromotion();

        return approvalHistoryRecord;
    }

    /**
     * This flag expresses that given artifact was not governed explicity by user,
     * so when no-one is committed for this reason, governance should be removed.
     *
     * @return true if this governance was created by default, so when nothing happens, it should be removed
     */
    public Boolean getDefaultGovernance() {
        return defaultGovernance;
    }

    public void setDefaultGovernance(Boolean defaultGovernance) {
        this.defaultGovernance = defaultGovernance;
    }

    public String getApprovalDescription() {
        return approvalDescription;
    }

    public void setApprovalDescription(String approvalDescription) {
        this.approvalDescription = approvalDescription;
    }
}
