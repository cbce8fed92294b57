/*
 * Tests automatic actions end to end. Actions are defined per stage through the management API and
 * run as an artifact is governed and moved between stages. Their runtime status and audit events
 * are recorded, and they can run on a separate thread. The static TestAutomaticAction.CALLS and
 * SEEN lists, and the heard lists of the TestPlugins listeners, are the points the tests read
 * after driving the lifecycle APIs. Each test builds its own published process and artifact with
 * the TestSupport helpers.
 */
package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.audit.Event;
import com.hp.systinet.audit.EventDispatcher;
import com.hp.systinet.audit.EventResult;
import com.hp.systinet.platform.lifecycle.audit.LifecycleActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionDefinitionManagementApi;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionDefinitionWrapper;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionRunner;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionDefinitionData;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionRuntimeData;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionRuntimeData.ExecutionStatus;
import com.hp.systinet.platform.lifecycle.callcontext.CallContext;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventListener;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventType;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi;
import com.hp.systinet.platform.lifecycle.impl.LifecycleStore;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.NextStage.StageTransition;
import com.hp.systinet.platform.lifecycle.promotion.PromotionApi;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEvent;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEventFactory;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEventType;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.repository.util.PropertiesUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class AutomaticActionFlowTest extends TestSupport {

    private final AutomaticActionDefinitionManagementApi definitions = bean(AutomaticActionDefinitionManagementApi.class);
    private final LifecycleStore store = bean(LifecycleStore.class);

    /**
     * Adds an action with the given id for SERVICE artifacts on the stage. A non-null fail value
     * is stored as the fail setting; the failing test later expects that text in the action's
     * error message.
     */
    private AutomaticActionDefinitionData define(GovernanceState stage, String id, AutomaticActionEvent event, String fail) {
        AutomaticActionConfiguration config = new AutomaticActionConfiguration(event);
        if (fail != null) {
            config.setSetting("fail", fail);
        }
        return definitions.addAutomaticAction(id, Collections.singleton(SERVICE), config, stage);
    }

    /**
     * Keeps only the automatic action runtime data whose governance record equals the given one.
     */
    private List<AutomaticActionRuntimeData> actionsOf(GovernanceRecord record) {
        return store.findRuntimeData(AutomaticActionRuntimeData.class, data -> record.equals(data.getGovernanceRecord()));
    }

    @Test
    public void actionsAreDefinedAndListedPerStage() {
        GovernanceProcess process = published(process(SERVICE, "draft", "review"));
        GovernanceState draft = process.getState("draft");
        // The promotion-bound flag follows the event: an ENTERING_STAGE definition is not bound to
        // a promotion, while a PROMOTION_STARTED one is.
        AutomaticActionDefinitionData notify = define(draft, "notify", AutomaticActionEvent.ENTERING_STAGE, null);
        AutomaticActionDefinitionData onApproval = define(draft, "publish", AutomaticActionEvent.PROMOTION_STARTED, null);
        assertFalse(notify.getIsPromotionBound());
        assertTrue(onApproval.getIsPromotionBound());
        assertNotNull("saved with the process", notify.getId());
        // Both sides are compared as sets, so the order in which the stage lists its actions does
        // not matter.
        assertEquals(new HashSet<Object>(Arrays.asList(notify, onApproval)), new HashSet<Object>(definitions.listAutomaticActions(draft)));

        // Retire covers SERVICE and DOCUMENT, so it appears in the DOCUMENT listing below.
        definitions.addAutomaticAction("retire", new HashSet<ArtifactType>(Arrays.asList(SERVICE, DOCUMENT)),
                new AutomaticActionConfiguration(AutomaticActionEvent.LEAVING_STAGE), draft);
        // Saves a list holding only notify for SERVICE. Afterwards the SERVICE listing has just
        // the STAGE_IDLE key, so the stage's earlier SERVICE definitions were replaced by the
        // given list.
        List<AutomaticActionDefinitionData> replaced = definitions.saveOrUpdateAutomaticActions(Collections.singletonList(
                new AutomaticActionDefinitionWrapper("notify", new AutomaticActionConfiguration(AutomaticActionEvent.STAGE_IDLE))),
                draft, SERVICE);
        assertEquals(1, replaced.size());
        // The listing is a map from event name to the definitions for that event.
        Map<String, List<AutomaticActionDefinitionData>> services = definitions.listAutomaticActions(draft, SERVICE, false);
        assertEquals(Collections.singleton("STAGE_IDLE"), services.keySet());
        assertEquals("retire", definitions.listAutomaticActions(draft, DOCUMENT, false).get("LEAVING_STAGE").get(0).getAutomaticActionId());
        // A definition marked only for the primary root disappears from the listing when the last
        // flag is true.
        replaced.get(0).setOnlyForPrimaryRoot(true);
        assertTrue(definitions.listAutomaticActions(draft, SERVICE, true).isEmpty());
    }

    @Test
    public void actionsRunOnEnteringAndLeavingInPriorityOrder() {
        GovernanceProcess process = published(process(SERVICE, "draft", "review"));
        GovernanceState draft = process.getState("draft");
        // This transition lets nextStage move the record from draft to review.
        draft.addNextState(process.getState("review"), StageTransition.ANYTIME);
        define(draft, "notify", AutomaticActionEvent.ENTERING_STAGE, null);
        define(draft, "publish", AutomaticActionEvent.ENTERING_STAGE, null);
        define(draft, "retire", AutomaticActionEvent.LEAVING_STAGE, null);
        define(process.getState("review"), "notify", AutomaticActionEvent.ENTERING_STAGE, null);
        ArtifactBase artifact = artifact(SERVICE, "Billing");

        // Governing enters draft and runs its two ENTERING_STAGE actions. Moving to review then
        // runs draft's LEAVING_STAGE action and review's ENTERING_STAGE action.
        GovernanceRecord record = bean(ManageGovernanceApi.class).governArtifact(artifact, process);
        bean(PromotionApi.class).nextStage(record, stage("review"));

        String uuid = ":" + artifact.get_uuid();
        // Each CALLS entry has the form id:event:artifact uuid. Within draft, publish runs before
        // notify even though notify was defined first.
        assertEquals(Arrays.asList("publish:ENTERING_STAGE" + uuid, "notify:ENTERING_STAGE" + uuid,
                "retire:LEAVING_STAGE" + uuid, "notify:ENTERING_STAGE" + uuid), TestAutomaticAction.CALLS);
        for (AutomaticActionRuntimeData data : actionsOf(record)) {
            assertEquals(ExecutionStatus.SUCCESSFUL, data.getExecutionStatus());
        }
        // The last audit event is the START of the final action, review's notify.
        Event last = EventDispatcher.getEvents().get(EventDispatcher.getEvents().size() - 1);
        assertEquals(LifecycleActionEvent.START, last.getType());
        assertEquals("Automatic action notify ran on ENTERING_STAGE for artifact " + artifact.get_uuid() + ".", last.getMessage());
        // The stage listener hears only NEXT_STAGE_SELECTED for this artifact.
        assertEquals(Arrays.asList("NEXT_STAGE_SELECTED" + uuid), bean(TestPlugins.StageListener.class).heard);
    }

    @Test
    public void aStageEnteredAgainRunsItsActionsOnce() {
        GovernanceProcess process = published(process(SERVICE, "development", "testing"));
        GovernanceState development = process.getState("development"), testing = process.getState("testing");
        development.addNextState(testing, StageTransition.ANYTIME);
        testing.addNextState(development, StageTransition.ANYTIME);
        define(development, "notify", AutomaticActionEvent.ENTERING_STAGE, null);
        define(development, "retire", AutomaticActionEvent.LEAVING_STAGE, null);
        GovernanceRecord record = bean(ManageGovernanceApi.class).governArtifact(artifact(SERVICE, "Billing"), process);

        // Starting in development, the moves leave development, enter it again and leave it again.
        // Each pass runs notify on entry and retire on exit, which gives the four calls below.
        for (String next : Arrays.asList("testing", "development", "testing")) {
            bean(PromotionApi.class).nextStage(record, stage(next));
        }
        String uuid = ":" + record.getArtifactUuid();
        assertEquals(Arrays.asList("notify:ENTERING_STAGE" + uuid, "retire:LEAVING_STAGE" + uuid,
                "notify:ENTERING_STAGE" + uuid, "retire:LEAVING_STAGE" + uuid), TestAutomaticAction.CALLS);
        // Re-entering development does not add runtime data: its two definitions still have one
        // record each.
        assertEquals("one set for the stage", 2, actionsOf(record).size());
    }

    @Test
    public void failingAndUnknownActionsAreMarkedFailed() {
        GovernanceProcess process = published(process(SERVICE, "draft"));
        // The fail setting "disk full" makes notify fail, and no action with id archive exists.
        define(process.getState("draft"), "notify", AutomaticActionEvent.ENTERING_STAGE, "disk full");
        define(process.getState("draft"), "archive", AutomaticActionEvent.ENTERING_STAGE, null);

        GovernanceRecord record = bean(ManageGovernanceApi.class).governArtifact(artifact(SERVICE, "Billing"), process);

        for (AutomaticActionRuntimeData data : actionsOf(record)) {
            assertEquals(ExecutionStatus.FAILED, data.getExecutionStatus());
        }
        List<Event> events = EventDispatcher.getEvents();
        // The audit events at positions 1 and 2 report the failures of notify and archive, in that
        // order.
        assertEquals(EventResult.ERROR, events.get(1).getResult());
        assertTrue(events.get(1).getMessage().endsWith(": The automatic action failed: disk full"));
        assertTrue(events.get(2).getMessage().endsWith(": There is no automatic action archive."));
    }

    @Test
    public void actionsRunInTheirOwnThreadUnlessTheCallerAsks() throws Exception {
        // With this call-context key removed, actions run apart from the calling thread, so the
        // test has to poll for the result.
        bean(CallContext.class).remove(LifecycleEventListener.CCTX_AUTOMATIC_ACTION_IN_THE_SAME_TX);
        GovernanceProcess process = published(process(SERVICE, "draft"));
        define(process.getState("draft"), "notify", AutomaticActionEvent.STAGE_IDLE, null);
        GovernanceRecord record = bean(ManageGovernanceApi.class).governArtifact(artifact(SERVICE, "Billing"), process);
        AutomaticActionRuntimeData data = actionsOf(record).get(0);
        login("carol");

        // One call passes a fresh uuid and the other an explicit list of runtime data. Together
        // they lead to exactly one action call, as the last assertion checks.
        bean(AutomaticActionRunner.class).execute(AutomaticActionEvent.STAGE_IDLE, record, PropertiesUtil.newUuid());
        bean(AutomaticActionRunner.class).execute(AutomaticActionEvent.STAGE_IDLE, record, Collections.singletonList(data));
        // Polls at most 100 times with a 20 ms sleep, about two seconds, until the run leaves
        // NOT_YET_RUN.
        for (int wait = 0; wait < 100 && data.getExecutionStatus() == ExecutionStatus.NOT_YET_RUN; wait++) {
            Thread.sleep(20);
        }
        assertEquals(ExecutionStatus.SUCCESSFUL, data.getExecutionStatus());
        assertEquals(1, TestAutomaticAction.CALLS.size());
    }

    @Test
    public void actionsInTheirOwnThreadSeeTheStageTheyLeave() throws Exception {
        bean(CallContext.class).remove(LifecycleEventListener.CCTX_AUTOMATIC_ACTION_IN_THE_SAME_TX);
        GovernanceProcess process = published(process(SERVICE, "draft", "review"));
        process.getState("draft").addNextState(process.getState("review"), StageTransition.ANYTIME);
        define(process.getState("draft"), "retire", AutomaticActionEvent.LEAVING_STAGE, null);
        GovernanceRecord record = bean(ManageGovernanceApi.class).governArtifact(artifact(SERVICE, "Billing"), process);

        bean(PromotionApi.class).nextStage(record, stage("review"));
        // The same bounded poll, this time waiting until the action has recorded the record in
        // SEEN.
        for (int wait = 0; wait < 100 && !TestAutomaticAction.SEEN.contains(record); wait++) {
            Thread.sleep(20);
        }
        // The record the LEAVING_STAGE action received still reports draft as its state.
        assertEquals(stage("draft"), TestAutomaticAction.SEEN.get(TestAutomaticAction.SEEN.indexOf(record)).getState());
    }

    @Test
    public void listenersHearTheirEventsUnlessNotificationIsDisabled() {
        GovernanceRecord record = bean(ManageGovernanceApi.class).governArtifact(artifact(SERVICE, "Billing"),
                published(process(SERVICE, "draft")));
        LifecycleCommonApi commonApi = bean(LifecycleCommonApi.class);

        // Listener hears PROMOTION_STARTED. StageListener hears nothing, because it listens for a
        // different event type.
        commonApi.fireEvents(record.getArtifactUuid(), LifecycleEventType.PROMOTION_STARTED);
        assertEquals(Collections.singletonList("PROMOTION_STARTED:" + record.getArtifactUuid()), bean(TestPlugins.Listener.class).heard);
        assertTrue("not its type", bean(TestPlugins.StageListener.class).heard.isEmpty());

        // With CCTX_NOTIFICATION_DISABLED set to TRUE in the call context, PROMOTION_FAILED
        // reaches no listener, so Listener's list stays at one entry.
        bean(CallContext.class).put(LifecycleEventListener.CCTX_NOTIFICATION_DISABLED, Boolean.TRUE);
        commonApi.fireEvents(record.getArtifactUuid(), LifecycleEventType.PROMOTION_FAILED);
        assertEquals(1, bean(TestPlugins.Listener.class).heard.size());
    }

    @Test
    public void userEventsDescribeTheRootArtifact() {
        ArtifactBase root = artifact(SERVICE, "Billing");
        // The event takes its description from the argument, and the root artifact's uuid as a
        // string, its name, its type id and its type display name from the artifact.
        LifecycleUserEvent event = bean(LifecycleUserEventFactory.class)
                .newEvent(LifecycleUserEventType.APPROVAL_REQUEST_DENIED, root, "Too expensive");
        assertEquals(4, event.getEventType());
        assertEquals("Too expensive", event.getDescription());
        assertEquals(root.get_uuid().toString(), event.getRootArtifactUuid());
        assertEquals("Billing", event.getRootArtifactName());
        assertEquals("service", event.getRootArtifactTypeId());
        assertEquals("Business Service", event.getRootArtifactTypeName());
    }
}
