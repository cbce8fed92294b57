/*
 * Covers value-level behaviour that needs no running services: how history records sort, how
 * approval statuses describe themselves, how a governance tree is flattened to artifact uuids, and
 * how localized messages and user event codes resolve. Each test builds its own objects, so
 * nothing is shared between tests except the two fixture helpers, at and node, which only assemble
 * records.
 */
package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionRuntimeException;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.governance.GovernanceHistoryRecordComparator;
import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord.ApprovalStatus;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceProcessHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.NextStateHistoryRecord;
import com.hp.systinet.platform.lifecycle.impl.GovernanceTreeRecord;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEventType;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class HistoryAndMessagesTest extends TestSupport {

    /**
     * Stamps the record's validFrom with a millisecond instant and returns the same record, so a
     * record can be created and dated in one expression; the generic bound keeps the concrete
     * subtype, so callers need no cast.
     */
    private static <T extends GovernanceHistoryRecord> T at(T record, long time) {
        record.setValidFrom(new Date(time));
        return record;
    }

    @Test
    public void historyIsOrderedByStartThenKind() {
        NextStateHistoryRecord stage = at(new NextStateHistoryRecord(), 1000);
        ApprovalHistoryRecord approval = at(new ApprovalHistoryRecord(), 1000);
        GovernanceProcessHistoryRecord process = at(new GovernanceProcessHistoryRecord(), 1000);
        NextStateHistoryRecord earlier = at(new NextStateHistoryRecord(), 500);
        // This record gets no validFrom, only an approval start at 2000. The expected order puts
        // it after the three records dated 1000, so the comparator has to fall back to the
        // approval start when there is no validFrom.
        ApprovalHistoryRecord pending = new ApprovalHistoryRecord();
        pending.setApprovalStarted(new Date(2000));

        // The input is shuffled on purpose, so the sort has to move almost every element to reach
        // the expected order.
        List<GovernanceHistoryRecord> history = new ArrayList<GovernanceHistoryRecord>(
                Arrays.asList(pending, stage, approval, process, earlier));
        Collections.sort(history, new GovernanceHistoryRecordComparator());

        // The earliest record (500) comes first. The three records tied at 1000 are then ranked by
        // kind: process, then stage, then approval. The record that starts at 2000 comes last.
        assertEquals(Arrays.asList(earlier, process, stage, approval, pending), history);
        ApprovalHistoryRecord twin = at(new ApprovalHistoryRecord(), 1000);
        // A second approval record at the same instant compares as 0, so the comparator does not
        // break ties by identity.
        assertEquals("one kind, one instant: a tie", 0, new GovernanceHistoryRecordComparator().compare(approval, twin));
    }

    @Test
    public void approvalStatusesDescribeThemselves() {
        ApprovalHistoryRecord record = new ApprovalHistoryRecord();
        // A record whose status was never set reports "Unknown" instead of failing.
        assertEquals("Unknown", record.getApprovalStatusDescription());
        record.setStatus(ApprovalStatus.APPROVED);
        assertEquals(LifecycleStatus.APPROVED, record.getLifecycleStatus());
        assertEquals("Approved", record.getApprovalStatusDescription());
        // Both APPROVED and ROLLBACK_REJECTED map to LifecycleStatus.APPROVED but keep different
        // descriptions.
        record.setStatus(ApprovalStatus.ROLLBACK_REJECTED);
        assertEquals(LifecycleStatus.APPROVED, record.getLifecycleStatus());
        assertEquals("Rollback rejected", record.getApprovalStatusDescription());
        // Fails as soon as an enum constant is added without a description.
        for (ApprovalStatus status : ApprovalStatus.values()) {
            assertNotNull(status.getDescription());
        }
    }

    /**
     * Wraps a GovernanceRecord that carries only its artifact uuid. Children are appended in
     * argument order, and that order decides the order of the flattened list.
     */
    private static GovernanceTreeRecord node(Uuid uuid, GovernanceTreeRecord... children) {
        GovernanceRecord record = new GovernanceRecord();
        record.setArtifactUuid(uuid);
        GovernanceTreeRecord node = new GovernanceTreeRecord();
        node.setGovernanceTreeNode(record);
        node.getSubRecords().addAll(Arrays.asList(children));
        return node;
    }

    @Test
    public void treeListsItsUuidsDepthFirst() {
        Uuid a = PropertiesUtil.newUuid(), b = PropertiesUtil.newUuid(), c = PropertiesUtil.newUuid(), d = PropertiesUtil.newUuid();
        // Here a has the children b and d, and b has the child c. A pre-order depth-first walk
        // gives a, b, c, d, while breadth-first would give a, b, d, c, so the assertion tells the
        // two walks apart.
        GovernanceTreeRecord tree = node(a, node(b, node(c)), node(d));
        assertEquals(Arrays.asList(a, b, c, d), tree.toUuidList());
    }

    @Test
    public void messagesAndUserEventTypes() {
        assertEquals("Copy of Billing", new L10nLifecycle("copy_of").arg("Billing").toString());
        // The exception adds a fixed prefix in front of the detail text it is given.
        assertEquals("The automatic action failed: disk full", new AutomaticActionRuntimeException("disk full").getMessage());
        IllegalStateException cause = new IllegalStateException();
        // The message key is resolved to its text, and the cause passed in is kept as is.
        LifecycleException e = new LifecycleException(new L10nLifecycle("cannot_clone_governance_process"), cause);
        assertEquals("The governance process cannot be cloned.", e.getMessage());
        assertSame(cause, e.getCause());

        assertSame(LifecycleUserEventType.APPROVAL_REQUEST_APPROVED, LifecycleUserEventType.valueOfCode(3));
        assertEquals("Approval request approved", LifecycleUserEventType.APPROVAL_REQUEST_APPROVED.getLabel());
        // An unassigned code returns null instead of throwing.
        assertNull(LifecycleUserEventType.valueOfCode(6));
        // The round trip through getCode and valueOfCode must return the same constant for each
        // type, so two constants cannot share a code: valueOfCode would return only one of them.
        for (LifecycleUserEventType type : LifecycleUserEventType.values()) {
            assertSame(type, LifecycleUserEventType.valueOfCode(type.getCode()));
            assertNotNull(type.getLabel());
        }
    }
}
