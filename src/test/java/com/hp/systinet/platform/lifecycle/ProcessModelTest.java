/*
 * Exercises the in-memory process model. It covers stages and transitions of a GovernanceProcess,
 * what clone copies and resets, the responsibilities attached to a stage, and how copyToStage
 * carries each kind of stage data (approval, manual task, validation, automatic action) to another
 * stage. The voter and addTo helpers are package-visible, and TaskAndValidationTest reuses addTo
 * to put validation definitions into a stage. addTo links data and state in both directions and
 * marks the data as applying to SERVICE, which is the type the copy tests pass or deliberately
 * avoid. dataOf reads stage data back by class.
 */
package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.platform.lifecycle.approval.ApprovalStateData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordGroup;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordUser;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionDefinitionData;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskStateData;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.NextStage.StageTransition;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.platform.lifecycle.validation.ValidationDefinitionData;
import com.hp.systinet.repository.util.PropertiesUtil;
import com.hp.systinet.security.role.Principal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class ProcessModelTest extends TestSupport {

    /**
     * Sets the name and the required vote count and returns the same record, so user and group
     * voters can be configured inline.
     */
    static ApprovalStateDataRecord voter(ApprovalStateDataRecord record, String name, int requiredVotes) {
        record.setName(name);
        record.setRequiredVotes(requiredVotes);
        return record;
    }

    /**
     * Links both ways: the data points back at its state, and the state's list holds the data.
     * Tests read data through state.getStateData() and also check getState(), so each side is
     * needed. SERVICE is added as the applicable artifact type.
     */
    static <T extends StateDefinitionData> T addTo(GovernanceState state, T data) {
        data.setState(state);
        data.getArtifactTypes().add(SERVICE);
        state.getStateData().add(data);
        return data;
    }

    /**
     * Returns the stage data of the given class in list order; isInstance means subclasses match
     * too.
     */
    private static <T> List<T> dataOf(GovernanceState state, Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (StateDefinitionData data : state.getStateData()) {
            if (type.isInstance(data)) {
                result.add(type.cast(data));
            }
        }
        return result;
    }

    @Test
    public void definesStagesTransitionsAndInitialStage() {
        GovernanceProcess process = process(SERVICE, "draft", "review", "production");
        GovernanceState draft = process.getState("draft");
        GovernanceState review = process.getState("review");
        GovernanceState production = process.getState("production");

        assertTrue(draft.addNextState(production, StageTransition.ANYTIME));
        assertTrue(review.addNextState(production, StageTransition.AUTOMATIC));
        // A second AUTOMATIC transition out of the same stage is refused with false, so a stage
        // has at most one automatic target, and getAutomaticPromotionNextState reports it.
        assertFalse("one automatic next stage only", review.addNextState(draft, StageTransition.AUTOMATIC));
        assertEquals(stage("production"), review.getAutomaticPromotionNextState());

        assertTrue(process.hasTransition("draft", "production"));
        // Transitions are directed, and a stage name that is not in the process ("retired") simply
        // yields false.
        assertFalse(process.hasTransition("production", "draft"));
        assertFalse(process.hasTransition("retired", "draft"));
        // Only draft to production is added in this test, yet draft is expected to have two next
        // states including review, so the process comes with a draft to review transition already
        // in place.
        assertEquals(new HashSet<Object>(Arrays.asList(stage("review"), stage("production"))),
                draft.getNextStatesCategories());
        assertEquals(2, draft.getNextStates().size());
        assertEquals(StageTransition.ANYTIME, draft.getNextState("production").getTransition());

        // Making production the initial stage moves it to index 0; draft and review shift to
        // indexes 1 and 2 and keep their relative order.
        process.setInitialStage("production");
        assertEquals("production", process.getInitialStateCategoryValue());
        assertSame(draft, process.getStates().get(1));
        assertSame(review, process.getStates().get(2));
        // An unknown stage name must throw; fail() catches a call that returns silently.
        try {
            process.setInitialStage("retired");
            fail();
        } catch (IllegalArgumentException expected) {
        }

        assertEquals("Anytime", StageTransition.ANYTIME.getDescription());
        assertEquals("After approval", StageTransition.APPROVAL.getDescription());
        assertEquals("Automatically after approval", StageTransition.AUTOMATIC.getDescription());
    }

    @Test
    public void cloneCopiesStatesAndStageDataIntoTheCopy() throws Exception {
        GovernanceProcess process = process(SERVICE, "draft", "review");
        // All three flags are set to true so the copy shows which ones clone resets: available and
        // deprecated go back to false, while the default flag is kept.
        process.setAvailable(true);
        process.setDeprecated(true);
        process.setDefaultProcess(true);
        GovernanceState review = process.getState("review");
        ApprovalStateData approval = addTo(review, new ApprovalStateData());
        approval.getVoters().add(voter(new ApprovalStateDataRecordUser(), "bob", 1));

        // Expected to be a deep copy: states and stage data are new objects re-pointed at the
        // copy, and transitions between states survive.
        GovernanceProcess copy = (GovernanceProcess) process.clone();

        assertEquals("Copy of service process", copy.getName());
        assertFalse(copy.isAvailable());
        assertFalse(copy.isDeprecated());
        assertTrue(copy.isDefaultProcess());
        assertEquals(process.getApplicableTo(), copy.getApplicableTo());
        GovernanceState copiedReview = copy.getState("review");
        assertNotSame(review, copiedReview);
        // The back-references lead into the copy, not the original, so editing the copied stages
        // leaves the original's states untouched.
        assertSame(copy, copiedReview.getProcess());
        ApprovalStateData copiedApproval = dataOf(copiedReview, ApprovalStateData.class).get(0);
        assertNotSame(approval, copiedApproval);
        assertSame(copiedReview, copiedApproval.getState());
        assertEquals("bob", copiedApproval.getVoters().iterator().next().getName());
        assertTrue(copy.getState("draft").hasNextState("review"));
    }

    @Test
    public void responsibilitiesOfAStage() {
        GovernanceProcess process = process(SERVICE, "draft", "review");
        GovernanceState review = process.getState("review");
        ApprovalStateDataRecord bob = voter(new ApprovalStateDataRecordUser(), "bob", 1);

        // After setVoters the stage holds an ApprovalStateData with exactly these voters that
        // applies to SERVICE; the draft stage stays without voters.
        review.setVoters(new HashSet<ApprovalStateDataRecord>(Collections.singleton(bob)));

        ApprovalStateData approval = dataOf(review, ApprovalStateData.class).get(0);
        assertEquals(Collections.singleton(bob), approval.getVoters());
        assertTrue(approval.getArtifactTypes().contains(SERVICE));
        assertEquals(Collections.singleton(bob), review.getVoters());
        assertTrue(process.getState("draft").getVoters().isEmpty());

        // Access principals, owner and share are kept per stage. A stage that was never configured
        // reports an empty read-only set and a null share.
        Principal reader = Principal.getGroupPrincipal("readers");
        review.setPrincipalsWithReadOnlyAccess(Collections.singleton(reader));
        review.setPrincipalsWithReadWriteAccess(Collections.singleton(Principal.getUserPrincipal("bob")));
        review.setPrincipalOwner(Principal.getRolePrincipal("architect"));
        review.setShare(AutomaticActionEvent.ENTERING_STAGE);
        assertEquals(Collections.singleton(reader), review.getPrincipalsWithReadOnlyAccess());
        assertEquals(Collections.singleton(Principal.getUserPrincipal("bob")), review.getPrincipalsWithReadWriteAccess());
        assertEquals(Principal.getRolePrincipal("architect"), review.getPrincipalOwner());
        assertEquals(AutomaticActionEvent.ENTERING_STAGE, review.getShare());
        assertTrue(process.getState("draft").getPrincipalsWithReadOnlyAccess().isEmpty());
        assertNull(process.getState("draft").getShare());
    }

    @Test
    public void aVoterIsRefusedTwice() {
        GovernanceState review = process(SERVICE, "draft", "review").getState("review");
        try {
            // The set must hold both records (otherwise no duplicate would reach setVoters). They
            // differ only in required votes, and setVoters still rejects them, so the check uses
            // voter type and name. The message shows this as "user:" followed by the name.
            review.setVoters(new HashSet<ApprovalStateDataRecord>(Arrays.asList(
                    voter(new ApprovalStateDataRecordUser(), "bob", 1), voter(new ApprovalStateDataRecordUser(), "bob", 0))));
            fail();
        } catch (LifecycleException e) {
            assertEquals("The voter user:bob is already defined for this stage.", e.getMessage());
        }
    }

    @Test
    public void approvalMergesMissingVotersAndKeepsRequiredVotes() {
        GovernanceProcess process = process(SERVICE, "draft", "review", "production");
        ApprovalStateData source = addTo(process.getState("review"), new ApprovalStateData());
        // The source stage requires 2 votes from one user and one group. The target requires 1
        // vote and already has the same user name in upper case.
        source.setRequiredVotes(2);
        source.getVoters().add(voter(new ApprovalStateDataRecordUser(), "bob", 1));
        source.getVoters().add(voter(new ApprovalStateDataRecordGroup(), "qa", 1));
        ApprovalStateData target = addTo(process.getState("production"), new ApprovalStateData());
        target.setRequiredVotes(1);
        target.getVoters().add(voter(new ApprovalStateDataRecordUser(), "BOB", 1));

        // Into production, which already has approval data, the copy merges: the target keeps its
        // own required votes (1) and gains only the group voter, ending with 2 voters, so user
        // names are matched without regard to case. Into draft, which has none, a new
        // ApprovalStateData is created with the source's required votes (2) and attached to draft.
        source.copyToStage(stage("production"), SERVICE);
        source.copyToStage(stage("draft"), SERVICE);

        assertEquals(Integer.valueOf(1), target.getRequiredVotes());
        assertEquals(2, target.getVoters().size());
        assertEquals("qa", target.getGroupVoters().iterator().next().getName());
        ApprovalStateData copied = dataOf(process.getState("draft"), ApprovalStateData.class).get(0);
        assertEquals(Integer.valueOf(2), copied.getRequiredVotes());
        assertSame(process.getState("draft"), copied.getState());
    }

    @Test
    public void tasksAndValidationsAreCopiedOnce() {
        GovernanceProcess process = process(SERVICE, "draft", "review");
        ManualTaskStateData task = addTo(process.getState("draft"), new ManualTaskStateData());
        task.setName("Write the design");
        ValidationDefinitionData validation = addTo(process.getState("draft"), new ValidationDefinitionData());
        validation.setTechnicalPolicyUuid(PropertiesUtil.newUuid());

        // Each copy runs twice to show that repeating copyToStage does not add a duplicate.
        for (int i = 0; i < 2; i++) {
            task.copyToStage(stage("review"), DOCUMENT);
            validation.copyToStage(stage("review"), DOCUMENT);
        }

        GovernanceState review = process.getState("review");
        assertEquals(1, dataOf(review, ManualTaskStateData.class).size());
        assertEquals(1, dataOf(review, ValidationDefinitionData.class).size());
        // The copied task applies only to the artifact type passed to copyToStage (DOCUMENT), not
        // to the source's SERVICE.
        assertEquals(Collections.singleton(DOCUMENT), dataOf(review, ManualTaskStateData.class).get(0).getArtifactTypes());
    }

    /**
     * Builds an action triggered on ENTERING_STAGE; it has no artifact types until addTo adds
     * SERVICE.
     */
    private static AutomaticActionDefinitionData action(String id) {
        AutomaticActionDefinitionData action = new AutomaticActionDefinitionData();
        action.setAutomaticActionId(id);
        action.setAutomaticActionConfiguration(new AutomaticActionConfiguration(AutomaticActionEvent.ENTERING_STAGE));
        return action;
    }

    @Test
    public void anActionIsCopiedOnlyWhereTheListingOffersIt() {
        GovernanceProcess process = process(SERVICE, "draft", "review", "production");
        AutomaticActionDefinitionData publish = addTo(process.getState("draft"), action("publish"));
        addTo(process.getState("production"), action("retire"));

        // Copying for DOCUMENT adds no action to review, while the same copy for SERVICE does.
        publish.copyToStage(stage("review"), DOCUMENT);
        assertTrue("publish fits services only", dataOf(process.getState("review"), AutomaticActionDefinitionData.class).isEmpty());

        // Copying twice for SERVICE leaves a single action.
        publish.copyToStage(stage("review"), SERVICE);
        publish.copyToStage(stage("review"), SERVICE);
        assertEquals(1, dataOf(process.getState("review"), AutomaticActionDefinitionData.class).size());

        // Production already holds the retire action, and copying publish there adds nothing, so
        // the count stays at 1.
        publish.copyToStage(stage("production"), SERVICE);
        assertEquals("publish excludes retire", 1, dataOf(process.getState("production"), AutomaticActionDefinitionData.class).size());
    }
}
