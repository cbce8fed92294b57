/*
 * Unit tests of the GovernanceRecord promotion state machine, run on a bare record with no
 * repository. The record helper puts the artifact in draft as root of its own tree. Each test then
 * calls startPromotion followed by promote, promotionFailed or promotionCancelled. It checks the
 * returned ApprovalHistoryRecord, the record's status and flags, and the events in
 * EventDispatcher. Fixed millisecond dates make the date assertions exact.
 */
package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.audit.Event;
import com.hp.systinet.audit.EventDispatcher;
import com.hp.systinet.audit.EventResult;
import com.hp.systinet.platform.lifecycle.audit.LifecyclePromotionEvent;
import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord.ApprovalStatus;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.util.PropertiesUtil;

import java.util.Date;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class GovernanceRecordTest extends TestSupport {

    private final ArtifactBase artifact = artifact(SERVICE, "Billing");
    /**
     * A random process uuid that each history record must carry through unchanged.
     */
    private final Uuid processUuid = PropertiesUtil.newUuid();
    /**
     * Promotions start at 1000 ms and end at 2000 ms, so start and end dates can be told apart in
     * the assertions.
     */
    private final Date started = new Date(1000);
    private final Date finished = new Date(2000);

    private GovernanceRecord record() {
        GovernanceRecord record = new GovernanceRecord();
        record.setArtifactUuid(artifact.get_uuid());
        // Artifact and root uuid are the same, so the record is a tree root, as isRoot confirms
        // later.
        record.setRootArtifactUuid(artifact.get_uuid());
        record.setProcessId(1L);
        // The record enters draft at the start time, which later becomes the approval's validFrom.
        record.changeNextState(stage("draft"), started);
        return record;
    }

    @Test
    public void promoteApprovesTheStage() {
        GovernanceRecord record = record();
        Uuid promotionUuid = PropertiesUtil.newUuid();
        // A false last argument makes this an ordinary promotion, not a rollback, and the record
        // goes into VOTING.
        record.startPromotion(artifact, started, promotionUuid, false);
        assertEquals(LifecycleStatus.VOTING, record.getLifecycleStatus());
        assertEquals("alice", record.getRequestedBy());

        // Promote closes the promotion and returns an APPROVED record valid from the promotion
        // start until MAX_DATE.
        ApprovalHistoryRecord history = record.promote(finished, processUuid);

        assertEquals(ApprovalStatus.APPROVED, history.getStatus());
        assertEquals(stage("draft"), history.getApprovedState());
        assertEquals(started, history.getValidFrom());
        assertEquals(GovernanceRecord.MAX_DATE, history.getValidTo());
        assertEquals("alice", history.getRequestedBy());
        assertEquals(promotionUuid, history.getPromotionUuid());
        assertEquals(processUuid, history.getProcessUuid());
        assertTrue(record.isStateApproved());
        assertFalse(record.getInTransition());
        assertEquals(LifecycleStatus.APPROVED, record.getLifecycleStatus());
        // The approved revision is taken from the artifact passed to startPromotion.
        assertEquals(artifact.get_revision(), record.getLastApprovedRevision());
        assertEquals("approved when promoted", finished, record.getLastApprovalDate());
        // With no promotion pending, a second promote returns null.
        assertNull("nothing to promote any more", record.promote(finished, processUuid));

        List<Event> events = EventDispatcher.getEvents();
        assertEquals(2, events.size());
        assertEquals(LifecyclePromotionEvent.PROMOTION_START, events.get(0).getType());
        assertEquals(LifecyclePromotionEvent.PROMOTION_END, events.get(1).getType());
        // The end message names the stage, the artifact and the root uuid, here all the same uuid.
        assertEquals("Approval of stage draft finished for artifact " + artifact.get_uuid() + " (root "
                + artifact.get_uuid() + ").", events.get(1).getMessage());
    }

    @Test
    public void failureAndCancellation() {
        GovernanceRecord record = record();
        record.startPromotion(artifact, started, PropertiesUtil.newUuid(), false);
        // A failed promotion returns a REJECTED record and leaves the stage unapproved.
        ApprovalHistoryRecord failed = record.promotionFailed(finished, processUuid);
        assertEquals(ApprovalStatus.REJECTED, failed.getStatus());
        assertFalse(record.getInTransition());
        assertFalse(record.isStateApproved());
        // Index 1 because index 0 is the start event of this promotion.
        Event event = EventDispatcher.getEvents().get(1);
        assertEquals(LifecyclePromotionEvent.PROMOTION_FAILED, event.getType());
        assertEquals(EventResult.ERROR, event.getResult());

        record.startPromotion(artifact, started, PropertiesUtil.newUuid(), false);
        // The canceller is stored on the returned record.
        ApprovalHistoryRecord cancelled = record.promotionCancelled(finished, "alice", processUuid);
        assertEquals(ApprovalStatus.CANCELLED, cancelled.getStatus());
        assertEquals("alice", cancelled.getCancelledBy());
        assertEquals(LifecycleStatus.INPROGRESS, record.getLifecycleStatus());
        // Nothing is pending, so both cancel and fail return null.
        assertNull(record.promotionCancelled(finished, "alice", processUuid));
        assertNull(record.promotionFailed(finished, processUuid));
        // Events so far are start, failed, start, cancelled, so the cancellation sits at index 3.
        assertEquals(LifecyclePromotionEvent.PROMOTION_CANCELLED, EventDispatcher.getEvents().get(3).getType());
    }

    @Test
    public void rollbackKeepsTheLastApproval() {
        GovernanceRecord record = record();
        record.startPromotion(artifact, started, PropertiesUtil.newUuid(), false);
        record.promote(finished, processUuid);
        Date approvedAt = record.getLastApprovalDate();

        // A true last argument starts a rollback, and its cancellation is reported as
        // ROLLBACK_CANCELLED.
        record.startPromotion(artifact, new Date(3000), PropertiesUtil.newUuid(), true);
        assertEquals(ApprovalStatus.ROLLBACK_CANCELLED,
                record.promotionCancelled(new Date(4000), "alice", processUuid).getStatus());
        assertEquals(LifecycleStatus.VOTING, record.getLifecycleStatus());

        record.startPromotion(artifact, new Date(5000), PropertiesUtil.newUuid(), true);
        // A failed rollback is reported as ROLLBACK_REJECTED.
        assertEquals(ApprovalStatus.ROLLBACK_REJECTED, record.promotionFailed(new Date(6000), processUuid).getStatus());

        record.startPromotion(artifact, new Date(7000), PropertiesUtil.newUuid(), true);
        // A completed rollback returns ROLLEDBACK and puts the record back in progress.
        ApprovalHistoryRecord rolledBack = record.promote(new Date(8000), processUuid);
        assertEquals(ApprovalStatus.ROLLEDBACK, rolledBack.getStatus());
        assertEquals(LifecycleStatus.INPROGRESS, record.getLifecycleStatus());
        // The last approval date and stage stay those of the earlier approval.
        assertEquals(approvedAt, record.getLastApprovalDate());
        assertEquals(stage("draft"), record.getLastApprovedState());
    }

    @Test
    public void manageChangeStageAndEndGovernance() {
        GovernanceRecord record = record();
        // manage returns a MANAGED record valid from the given time and emits no events.
        ApprovalHistoryRecord managed = record.manage(finished, processUuid);
        assertEquals(ApprovalStatus.MANAGED, managed.getStatus());
        assertEquals(finished, managed.getValidFrom());
        assertEquals(LifecycleStatus.INPROGRESS, managed.getLifecycleStatus());
        assertTrue(EventDispatcher.getEvents().isEmpty());

        record.startPromotion(artifact, started, PropertiesUtil.newUuid(), false);
        record.promote(finished, processUuid);
        // Re-entering the same stage keeps the approval.
        record.changeNextState(stage("draft"), new Date(3000));
        assertEquals("same stage keeps the approval", LifecycleStatus.APPROVED, record.getLifecycleStatus());
        // Moving to a different stage resets the status to in progress and clears the approved
        // flag.
        record.changeNextState(stage("review"), new Date(4000));
        assertEquals(LifecycleStatus.INPROGRESS, record.getLifecycleStatus());
        assertFalse(record.isStateApproved());

        assertTrue(record.isRoot());
        // After endGovernance the record holds no state or status and is neither governed nor
        // governable.
        record.endGovernance();
        assertFalse(record.isGoverned());
        assertFalse("still part of a tree", record.isGovernable());
        assertNull(record.getState());
        assertNull(record.getLifecycleStatus());
    }
}
