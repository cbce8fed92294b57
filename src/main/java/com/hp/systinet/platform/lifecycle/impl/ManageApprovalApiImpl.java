/*
 * Drives promotions and rollbacks of a governance tree through start, approve, cancel and fail.
 * Each public entry first replaces the given record with its promotion root. Then start or finish
 * walks every member record, changing it, saving it along with any runtime or history data, and
 * running its automatic action; afterwards the listeners are called once with the root. approve
 * also moves the record on when its stage promotes automatically. A promotion uuid created at
 * start is passed to every automatic action of that promotion, and finish reads it back from the
 * root.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonApi;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalApi;
import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionRunner;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventListenerManager;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventType;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalAccessException;
import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.repository.util.PropertiesUtil;
import com.hp.systinet.security.auth.SecurityContext;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs the approval of a record's current stage (its promotion) for the record's tree; given a
 * member of a tree that follows its root's process, each step acts on the root's promotion. Each
 * step runs its automatic actions and tells the listeners.
 */
public class ManageApprovalApiImpl implements ManageApprovalApi {

    @Autowired
    private LifecycleStore store;
    @Autowired
    private ApprovalApi approvalApi;
    @Autowired
    private PromotionApiImpl promotionApi;
    @Autowired
    private LifecycleCommonApi lifecycleCommonApi;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private AutomaticActionRunner automaticActionRunner;
    @Autowired
    private LifecycleEventListenerManager eventListenerManager;

    public void startApproval(GovernanceRecord governance) throws LifecycleException {
        // The root is taken before the permission check, so write permission is checked on the
        // root's artifact.
        governance = promotionApi.promotionRoot(governance);
        lifecycleCommonApi.checkPermittedGovernanceOperationOnInstanceAndThrowEx(governance.getArtifactUuid());
        if (!approvalApi.canStartApproval(governance)) {
            throw new LifecycleException(new L10nLifecycle("approval_cannot_start", new Object[]{governance.getArtifactUuid()}));
        }
        start(governance, false);
    }

    /**
     * Only the approval of an approved stage can be rolled back.
     */
    public void startRollback(GovernanceRecord gov) throws LifecycleException {
        gov = promotionApi.promotionRoot(gov);
        lifecycleCommonApi.checkPermittedGovernanceOperationOnInstanceAndThrowEx(gov.getArtifactUuid());
        // Also refused while any record of the tree is in transition, including a rollback that is
        // already running.
        if (!gov.isStateApproved() || lifecycleCommonApi.isArtifactLocked(gov.getArtifactUuid())) {
            throw new LifecycleException(new L10nLifecycle("rollback_cannot_start", new Object[]{gov.getArtifactUuid()}));
        }
        start(gov, true);
    }

    /**
     * Every record of the tree starts the same promotion and gets the stage's promotion data.
     */
    private void start(GovernanceRecord record, boolean rollback) {
        // One uuid and one timestamp are shared by all members of this promotion.
        Uuid promotionUuid = PropertiesUtil.newUuid();
        Date now = new Date();
        // The stage is the root's current state in the root's process; every member takes its
        // promotion data from it.
        GovernanceState stage = store.getProcess(record.getProcessId()).getState(record.getState());
        for (GovernanceRecord member : promotionApi.members(record)) {
            ArtifactBase artifact = repositoryService.getArtifact(member.getArtifactUuid(), ArtifactPartSelector.NO_RELATIONS);
            // Members inherit the root's approval description.
            member.setApprovalDescription(record.getApprovalDescription());
            member.startPromotion(artifact, now, promotionUuid, rollback);
            store.saveRecord(member);
            for (StateDefinitionData data : stage.getStateData()) {
                // Only promotion data that PromotionApiImpl.appliesTo accepts for this member and
                // artifact become runtime data.
                if (data.isPromotionData() && PromotionApiImpl.appliesTo(data, member, artifact)) {
                    store.saveRuntimeData(data.createPromotionData(artifact, member));
                }
            }
            automaticActionRunner.execute(rollback ? AutomaticActionEvent.ROLLBACK_STARTED : AutomaticActionEvent.PROMOTION_STARTED,
                    member, promotionUuid);
        }
        // Listeners are called once, with the root, after all members have started.
        eventListenerManager.callEventListeners(rollback ? LifecycleEventType.ROLLBACK_STARTED : LifecycleEventType.PROMOTION_STARTED, record);
    }

    /**
     * Refused to anybody but the requester and the process administrator.
     */
    public void cancelApproval(GovernanceRecord gov) {
        gov = promotionApi.promotionRoot(gov);
        // Decided by ApprovalApi; a refusal raises an access error naming the current user.
        if (!approvalApi.canCancelApprovalRequest(gov)) {
            throw new LifecycleIllegalAccessException(new L10nLifecycle("approval_cannot_cancel",
                    new Object[]{SecurityContext.current().getName(), gov.getArtifactUuid()}));
        }
        finish(gov, AutomaticActionEvent.PROMOTION_CANCELLED, AutomaticActionEvent.ROLLBACK_CANCELLED,
                LifecycleEventType.PROMOTION_CANCELLED, LifecycleEventType.ROLLBACK_CANCELLED);
    }

    /**
     * A failed approval leaves the records REJECTED; a failed rollback leaves them as before it.
     */
    public void approvalFailed(GovernanceRecord gov) {
        // The root is looked up first, so a failure reported for any member fails the whole tree.
        finish(promotionApi.promotionRoot(gov), AutomaticActionEvent.PROMOTION_FAILED, AutomaticActionEvent.ROLLBACK_FAILED,
                LifecycleEventType.PROMOTION_FAILED, LifecycleEventType.ROLLBACK_FAILED);
    }

    /**
     * Approves when all runtime data of the stage and promotion but optional validations can
     * promote; then an AUTOMATIC next stage is entered.
     */
    public boolean approve(GovernanceRecord record) {
        record = promotionApi.promotionRoot(record);
        // Without a running promotion, nothing changes and false is returned.
        if (!record.getInTransition()) {
            return false;
        }
        for (RuntimeData data : promotionApi.stageData(record)) {
            // A datum blocks unless it can promote or is a validation whose required flag is not
            // TRUE. For example, a validation with required null and canPromote false does not
            // block, while one with required TRUE does.
            if (!data.getCanPromote() && !(data instanceof ValidationRuntimeData
                    && !Boolean.TRUE.equals(((ValidationRuntimeData) data).getRequired()))) {
                return false;
            }
        }
        // Read before finish, so the rollback flag of the promotion that just ended is the one
        // used.
        boolean rollback = record.isStartRollback();
        finish(record, AutomaticActionEvent.POST_PROMOTION_SUCCEEDED, AutomaticActionEvent.ROLLBACK_SUCCEEDED,
                LifecycleEventType.PROMOTION_FINISHED, LifecycleEventType.ROLLBACK_FINISHED);
        // Looked up after finish, from the state the record holds then; a rollback never moves on
        // automatically.
        GovernanceState stage = store.getProcess(record.getProcessId()).getState(record.getState());
        if (!rollback && stage.isAutomaticPromotable()) {
            promotionApi.move(record, stage.getAutomaticPromotionNextState());
        }
        return true;
    }

    /**
     * Ends the running promotion of the tree by the kind of end the promotion event names, saving
     * each record's approval history record.
     */
    private void finish(GovernanceRecord record, AutomaticActionEvent promotionEvent, AutomaticActionEvent rollbackEvent,
                        LifecycleEventType promotionType, LifecycleEventType rollbackType) {
        // With no running promotion there is no history, no automatic action and no event.
        if (!record.getInTransition()) {
            return;
        }
        boolean rollback = record.isStartRollback();
        Uuid promotionUuid = record.getPromotionUuid();
        Date now = new Date();
        GovernanceProcess process = store.getProcess(record.getProcessId());
        for (GovernanceRecord member : promotionApi.members(record)) {
            ApprovalHistoryRecord history;
            // The promotion event alone picks the kind of end; the rollback event replaces it in
            // the action and listener calls only when the promotion started as a rollback.
            if (promotionEvent == AutomaticActionEvent.PROMOTION_CANCELLED) {
                // Passes the current user's name into the history.
                history = member.promotionCancelled(now, SecurityContext.current().getName(), process.getBaseUuid());
            } else if (promotionEvent == AutomaticActionEvent.PROMOTION_FAILED) {
                history = member.promotionFailed(now, process.getBaseUuid());
                if (!rollback) {
                    member.setLifecycleStatus(LifecycleStatus.REJECTED);
                    history.setLifecycleStatus(LifecycleStatus.REJECTED);
                }
            } else {
                if (!rollback) {
                    // Pre-promotion actions run before promote only for a promotion, not for a
                    // rollback.
                    automaticActionRunner.execute(AutomaticActionEvent.PRE_PROMOTION_SUCCEEDED, member, promotionUuid);
                }
                history = member.promote(now, process.getBaseUuid());
            }
            if (rollback && promotionEvent != AutomaticActionEvent.POST_PROMOTION_SUCCEEDED) {
                // A cancelled or failed rollback sets the status back according to the state's
                // approval: APPROVED if the state is approved, INPROGRESS otherwise.
                member.setLifecycleStatus(member.isStateApproved() ? LifecycleStatus.APPROVED : LifecycleStatus.INPROGRESS);
            }
            // History is saved before the record, and then the member's action runs with the
            // shared promotion uuid.
            store.saveHistory(history);
            store.saveRecord(member);
            automaticActionRunner.execute(rollback ? rollbackEvent : promotionEvent, member, promotionUuid);
        }
        // Uses the flag read before the loop, so the event kind matches the actions run above.
        eventListenerManager.callEventListeners(rollback ? rollbackType : promotionType, record);
    }
}
