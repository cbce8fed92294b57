/*
 * Checks the automatic action model without running a lifecycle. It covers event ordering and
 * texts, the dispatch of every event to an action's hooks, and how a definition creates runtime
 * data with or without a promotion. The shared record has its own artifact and promotion uuids and
 * sits in stage review. It is set up in the instance initializer, and JUnit creates a new instance
 * for each test method.
 */
package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionCodeCommonAbstract;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionListingApi;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionDefinitionData;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionRuntimeData;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionRuntimeData.ExecutionStatus;
import com.hp.systinet.repository.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import static org.junit.Assert.*;

public class AutomaticActionModelTest extends TestSupport {

    private final GovernanceRecord record = new GovernanceRecord();

    {
        record.setArtifactUuid(PropertiesUtil.newUuid());
        record.setState(stage("review"));
        record.setPromotionUuid(PropertiesUtil.newUuid());
    }

    @Test
    public void eventsSortInExecutionOrder() {
        // Reversing the list first means the expected order can only come from the comparator, not
        // from the declaration order.
        List<AutomaticActionEvent> events = new ArrayList<AutomaticActionEvent>(AutomaticActionEvent.ALL_EVENTS);
        Collections.reverse(events);
        Collections.sort(events, AutomaticActionEvent.EXECUTION_ORDER);
        assertEquals(Arrays.asList(AutomaticActionEvent.ENTERING_STAGE, AutomaticActionEvent.STAGE_IDLE,
                AutomaticActionEvent.PROMOTION_STARTED), events.subList(0, 3));
        // LEAVING_STAGE sorts after every other event.
        assertEquals(AutomaticActionEvent.LEAVING_STAGE, events.get(events.size() - 1));
        // VOTING_IDLE is promotion bound and STAGE_IDLE is not.
        assertTrue(AutomaticActionEvent.VOTING_IDLE.isPromotionBoundEvent());
        assertFalse(AutomaticActionEvent.STAGE_IDLE.isPromotionBoundEvent());

        assertEquals("Approval is requested", AutomaticActionEvent.PROMOTION_STARTED.getDescription(Locale.ENGLISH));
        assertEquals("When rollback succeeds", AutomaticActionEvent.ROLLBACK_SUCCEEDED.getCaption(Locale.ENGLISH));
        // Every event needs an English description and caption; a missing one fails the test.
        for (AutomaticActionEvent event : AutomaticActionEvent.values()) {
            assertNotNull(event.getDescription(Locale.ENGLISH));
            assertNotNull(event.getCaption(Locale.ENGLISH));
        }
    }

    @Test
    public void everyEventReachesItsHook() {
        // The listing API returns the registered implementation for id notify, which here is the
        // test's own action class.
        TestAutomaticAction action = (TestAutomaticAction) bean(AutomaticActionListingApi.class)
                .getAutomaticActionMetadata("notify");
        AutomaticActionConfiguration config = new AutomaticActionConfiguration(AutomaticActionEvent.STAGE_IDLE);
        List<String> expected = new ArrayList<String>();
        for (AutomaticActionEvent event : AutomaticActionEvent.values()) {
            // Each event goes through onEvent, which records id:event:artifact uuid in CALLS. The
            // built list therefore shows that every event reached a hook.
            action.onEvent(event, config, record);
            expected.add("notify:" + event + ":" + record.getArtifactUuid());
        }
        assertEquals(expected, TestAutomaticAction.CALLS);

        try {
            // The base class on its own rejects ROLLBACK_STARTED with IllegalArgumentException
            // when no subclass overrides the hook.
            new AutomaticActionCodeCommonAbstract().onEvent(AutomaticActionEvent.ROLLBACK_STARTED, config, record);
            fail("a hook nobody overrides");
        } catch (IllegalArgumentException expectedFailure) {
        }
    }

    @Test
    public void definitionsCreateTheirRuntimeData() {
        AutomaticActionDefinitionData entering = new AutomaticActionDefinitionData();
        entering.setAutomaticActionId("notify");
        AutomaticActionConfiguration config = new AutomaticActionConfiguration(AutomaticActionEvent.ENTERING_STAGE);
        config.setSetting("to", "bob");
        entering.setAutomaticActionConfiguration(config);

        // The runtime data gets an equal configuration that is a separate instance from the
        // definition's.
        AutomaticActionRuntimeData data = entering.createData(record);
        assertEquals("notify", data.getAutomaticActionId());
        assertEquals(config, data.getAutomaticActionConfiguration());
        assertNotSame(config, data.getAutomaticActionConfiguration());
        assertEquals(ExecutionStatus.NOT_YET_RUN, data.getExecutionStatus());
        // Data that is not bound to a promotion has no promotion uuid and can replicate from its
        // definition. While the definition is not promotion-bound, createPromotionData throws
        // UnsupportedOperationException.
        assertNull(data.getPromotionUuid());
        assertTrue(data.canReplicate(entering));
        try {
            entering.createPromotionData(record);
            fail();
        } catch (UnsupportedOperationException expected) {
        }

        // Marking the definition promotion-bound reverses this. createPromotionData takes the
        // record's promotion uuid, the data no longer replicates, and createData throws.
        entering.setIsPromotionBound(true);
        AutomaticActionRuntimeData promotion = entering.createPromotionData(record);
        assertEquals(record.getPromotionUuid(), promotion.getPromotionUuid());
        assertFalse(promotion.canReplicate(entering));
        try {
            entering.createData(record);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
