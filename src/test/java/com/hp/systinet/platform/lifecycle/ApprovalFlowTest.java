/*
 * Runs the approval flow end to end through the lifecycle beans that TestSupport provides.
 * governed builds a published process whose draft stage needs a vote of a user, a group and a role
 * and moves by itself to production, with a notify action on a successful promotion. requested
 * starts an approval and returns its data, and vote logs in as the voter before voting. Each test
 * builds its own artifact and process, then checks statuses, history records, listener events,
 * promotion problems and queries after votes, cancels and rollbacks.
 */
package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.platform.lifecycle.approval.ApprovalApi;
import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalResponse;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordGroup;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordRole;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordUser;
import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;
import com.hp.systinet.platform.lifecycle.approval.VotingApi;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionDefinitionManagementApi;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalAccessException;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi;
import com.hp.systinet.platform.lifecycle.governance.tree.GovernanceTreeApi;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord.ApprovalStatus;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionInfoApi;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionProblem;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionProblemType;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.NextStage.StageTransition;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import static com.hp.systinet.platform.lifecycle.ProcessModelTest.voter;
import static org.junit.Assert.*;

public class ApprovalFlowTest extends TestSupport {

    private final ManageApprovalApi manageApi = bean(ManageApprovalApi.class);
    private final VotingApi votingApi = bean(VotingApi.class);
    private final ApprovalApi approvalApi = bean(ApprovalApi.class);
    private final PromotionInfoApi infoApi = bean(PromotionInfoApi.class);

    /**
     * Draft needs a vote of bob, of a member of qa and of an architect, and moves on by itself to
     * production.
     */
    private GovernanceRecord governed(ArtifactBase artifact) {
        GovernanceProcess process = process(SERVICE, "draft", "production");
        // admin is the process administrator, whom onlyTheRequesterOrAdministratorCancels expects
        // to be allowed to cancel.
        process.setGovernanceProcessAdministrator("admin");
        GovernanceState draft = process.getState("draft");
        // The automatic transition lets an approved draft reach production without a further call,
        // as the first test asserts.
        draft.addNextState(process.getState("production"), StageTransition.AUTOMATIC);
        draft.setVoters(new HashSet<ApprovalStateDataRecord>(Arrays.asList(voter(new ApprovalStateDataRecordUser(), "bob", 1),
                voter(new ApprovalStateDataRecordGroup(), "qa", 1), voter(new ApprovalStateDataRecordRole(), "architect", 1))));
        // The action listens for POST_PROMOTION_SUCCEEDED on draft, so a completed approval should
        // produce one notify call.
        bean(AutomaticActionDefinitionManagementApi.class).addAutomaticAction("notify", Collections.singleton(SERVICE),
                new AutomaticActionConfiguration(AutomaticActionEvent.POST_PROMOTION_SUCCEEDED), draft);
        GovernanceRecord record = bean(ManageGovernanceApi.class).governArtifact(artifact, published(process));
        record.setApprovalDescription("Release " + artifact.get_name());
        return record;
    }

    private ApprovalData requested(GovernanceRecord record) {
        manageApi.startApproval(record);
        // Takes the first approval data of the record's current promotion; get(0) throws if
        // startApproval created none.
        return approvalApi.getApprovalData(record.getArtifactUuid(), record.getPromotionUuid(), ApprovalData.class).get(0);
    }

    private void vote(ApprovalData approval, String user, boolean yes, String... groupsAndRoles) {
        // Logging in first matters because VotingApi checks the current user against the
        // response's user.
        login(user, groupsAndRoles);
        votingApi.vote(approval, new ApprovalResponse(user, yes));
    }

    @Test
    public void enoughVotesApproveAndMoveOnByThemselves() {
        ArtifactBase artifact = artifact(SERVICE, "Billing");
        GovernanceRecord record = governed(artifact);
        ApprovalData approval = requested(record);
        assertEquals(LifecycleStatus.VOTING, record.getLifecycleStatus());

        // One vote from bob, a qa member, does not finish the approval, and his response keeps the
        // group qa since the schema names that group.
        vote(approval, "bob", true, "qa");
        assertTrue(record.getInTransition());
        assertEquals(Collections.singleton("qa"), approval.getResponses().iterator().next().getGroupNames());
        // carol's finance group is dropped from her response while the architect role counts, and
        // with this vote the approval completes.
        vote(approval, "carol", true, "finance", "role:architect");

        ApprovalHistoryRecord history = approvalApi.getLastApprovalHistoryRecord(artifact.get_uuid());
        assertEquals(ApprovalStatus.APPROVED, history.getStatus());
        assertEquals("alice", history.getRequestedBy());
        assertEquals(stage("draft"), record.getLastApprovedState());
        // The record passed draft, now its last approved stage, and was carried on to production
        // by the automatic transition.
        assertEquals(stage("production"), record.getState());
        // The heard list is read from index 1, skipping the first event; promotion finished comes
        // before the next stage is selected.
        assertEquals(Arrays.asList("PROMOTION_FINISHED:" + artifact.get_uuid(), "NEXT_STAGE_SELECTED:" + artifact.get_uuid()),
                bean(TestPlugins.Listener.class).heard.subList(1, 3));
        assertEquals(Collections.singletonList("notify:POST_PROMOTION_SUCCEEDED:" + artifact.get_uuid()), TestAutomaticAction.CALLS);
    }

    @Test
    public void aNegativeVoteRejects() {
        ArtifactBase artifact = artifact(SERVICE, "Billing");
        GovernanceRecord record = governed(artifact);
        ApprovalData approval = requested(record);
        // A single negative vote rejects at once, even though the other voters have not voted.
        vote(approval, "bob", false);

        assertEquals(LifecycleStatus.REJECTED, record.getLifecycleStatus());
        assertEquals(ApprovalStatus.REJECTED, approvalApi.getLastApprovalHistoryRecord(artifact.get_uuid()).getStatus());
        List<PromotionProblem> problems = infoApi.getFailedPromotionReasons(artifact.get_uuid());
        // The rejection shows as a failed promotion reason naming the same artifact object, not as
        // a cancel.
        assertEquals(PromotionProblemType.APPROVAL_REJECTED, problems.get(0).getType());
        assertSame(artifact, problems.get(0).getArtifact());
        assertNull(infoApi.getCancelledPromotionReason(artifact.get_uuid()));
        // A rejected record stays in draft.
        assertEquals(stage("draft"), record.getState());
    }

    @Test
    public void votesAreRefusedOutsideTheSchemaAndTwice() {
        GovernanceRecord record = governed(artifact(SERVICE, "Billing"));
        ApprovalData approval = requested(record);
        // bob's first vote is accepted; the loop then tries him again, and mallory, whose
        // developers group is not in the schema.
        vote(approval, "bob", true);
        for (String user : Arrays.asList("bob", "mallory")) {
            try {
                vote(approval, user, true, "developers");
                fail(user);
            } catch (LifecycleIllegalAccessException e) {
                // The message is the localized vote_not_allowed text with the user and the
                // artifact uuid filled in.
                assertEquals("The user " + user + " may not vote on the approval of the artifact " + record.getArtifactUuid() + ".",
                        e.getMessage());
            }
        }
        // dave belongs to qa and could vote, but a response in bob's name fails the approver
        // check.
        login("dave", "qa");
        try {
            votingApi.vote(approval, new ApprovalResponse("bob", true));
            fail("a vote in another's name");
        } catch (LifecycleIllegalAccessException expected) {
        }
        // Only bob's first vote was stored, and the voters list still holds the schema's three
        // entries.
        assertEquals(1, votingApi.getVoteCount(Collections.singletonList(approval)).intValue());
        assertEquals(3, approval.getVoters().size());
    }

    @Test
    public void aMemberActsOnTheRootsPromotion() {
        ArtifactBase artifact = artifact(SERVICE, "Billing"), manual = artifact(DOCUMENT, "Manual");
        GovernanceRecord root = governed(artifact);
        GovernanceTreeApi treeApi = bean(GovernanceTreeApi.class);
        // manual joins the tree rooted at the governed Billing artifact.
        treeApi.joinGovernanceTree(manual.get_uuid(), artifact.get_uuid());
        GovernanceRecord child = bean(GovernanceApi.class).getGovernanceRecord(manual.get_uuid());

        // Starting approval on the child puts the root in transition, so the promotion belongs to
        // the root.
        manageApi.startApproval(child);
        assertTrue(root.getInTransition());
        // While the root is in transition the tree refuses new members, and joinGovernanceTree
        // answers false.
        assertFalse("the tree is locked", treeApi.joinGovernanceTree(artifact(DOCUMENT, "Guide").get_uuid(), manual.get_uuid()));
        // Cancelling through the child ends the root's transition again.
        manageApi.cancelApproval(child);
        assertFalse(root.getInTransition());
        ApprovalData approval = requested(root);
        vote(approval, "bob", true, "qa");
        vote(approval, "carol", true, "role:architect");
        // Approving the root carries the child to production as well.
        assertEquals(stage("production"), child.getState());
    }

    @Test
    public void votesOnAnEndedRequestAreRefused() {
        GovernanceRecord record = governed(artifact(SERVICE, "Billing"));
        ApprovalData old = requested(record);
        manageApi.cancelApproval(record);
        // After the new request, old belongs to an ended promotion, so the vote on it is refused
        // while the record stays in transition for the new one.
        requested(record);
        try {
            vote(old, "bob", false);
            fail();
        } catch (LifecycleIllegalAccessException expected) {
        }
        assertTrue(record.getInTransition());
        // The refused vote left no response on the old data.
        assertTrue(old.getResponses().isEmpty());
    }

    @Test
    public void onlyTheRequesterOrAdministratorCancels() {
        ArtifactBase artifact = artifact(SERVICE, "Billing");
        GovernanceRecord record = governed(artifact);
        requested(record);
        // mallory is neither the requester nor the process administrator, so the cancel is
        // refused.
        login("mallory");
        try {
            manageApi.cancelApproval(record);
            fail();
        } catch (LifecycleIllegalAccessException expected) {
        }
        login("admin");
        manageApi.cancelApproval(record);

        // A cancel returns the record to rest in INPROGRESS and records who cancelled.
        assertFalse(record.getInTransition());
        assertEquals(LifecycleStatus.INPROGRESS, record.getLifecycleStatus());
        ApprovalHistoryRecord history = approvalApi.getLastApprovalHistoryRecord(artifact.get_uuid());
        assertEquals(ApprovalStatus.CANCELLED, history.getStatus());
        assertEquals("admin", history.getCancelledBy());
        assertEquals(PromotionProblemType.APPROVAL_CANCELLED, infoApi.getCancelledPromotionReason(artifact.get_uuid()).getType());
        // The cancel shows as the cancelled reason, and no failed reason is recorded.
        assertTrue(infoApi.getFailedPromotionReasons(artifact.get_uuid()).isEmpty());
    }

    @Test
    public void anApprovedStageIsRolledBack() {
        ArtifactBase artifact = artifact(SERVICE, "Billing");
        // A single-stage process without voters, so an approval needs no votes.
        GovernanceProcess process = published(process(SERVICE, "draft"));
        GovernanceRecord record = bean(ManageGovernanceApi.class).governArtifact(artifact, process);
        try {
            // Rollback needs an approved stage, and nothing is approved yet.
            manageApi.startRollback(record);
            fail("nothing approved yet");
        } catch (LifecycleException expected) {
        }
        manageApi.startApproval(record);
        // With no voters, approve succeeds at once.
        assertTrue("no voters, nothing to wait for", manageApi.approve(record));
        assertTrue(record.isStateApproved());

        manageApi.startRollback(record);
        assertTrue(record.isStartRollback());
        // A failed rollback is recorded as ROLLBACK_REJECTED and leaves the status APPROVED.
        manageApi.approvalFailed(record);
        assertEquals(ApprovalStatus.ROLLBACK_REJECTED, approvalApi.getLastApprovalHistoryRecord(artifact.get_uuid()).getStatus());
        assertEquals(LifecycleStatus.APPROVED, record.getLifecycleStatus());

        manageApi.startRollback(record);
        // A second rollback that is approved takes the record back to INPROGRESS and fires
        // ROLLBACK_FINISHED.
        assertTrue(manageApi.approve(record));
        assertEquals(ApprovalStatus.ROLLEDBACK, approvalApi.getLastApprovalHistoryRecord(artifact.get_uuid()).getStatus());
        assertEquals(LifecycleStatus.INPROGRESS, record.getLifecycleStatus());
        assertTrue(bean(TestPlugins.Listener.class).heard.contains("ROLLBACK_FINISHED:" + artifact.get_uuid()));
    }

    @Test
    public void approvalStartsOnlyForAGovernedArtifactAtRest() {
        GovernanceRecord record = governed(artifact(SERVICE, "Billing"));
        requested(record);
        try {
            // A record already in transition cannot start another approval; only the message
            // prefix is checked.
            manageApi.startApproval(record);
            fail("already in transition");
        } catch (LifecycleException e) {
            assertTrue(e.getMessage().startsWith("Approval cannot start for the artifact"));
        }
        // A new record that was never governed cannot start an approval.
        GovernanceRecord ungoverned = new GovernanceRecord();
        ungoverned.setArtifactUuid(artifact(SERVICE, "Payroll").get_uuid());
        assertFalse(approvalApi.canStartApproval(ungoverned));
    }

    @Test
    public void pendingRequestsOfVotersByUserGroupAndRole() {
        GovernanceRecord record = governed(artifact(SERVICE, "Billing"));
        ApprovalData approval = requested(record);
        // Each row is a user followed by its groups and roles: bob as the user voter, dave through
        // the qa group, erin through the architect role.
        for (String[] voter : new String[][]{{"bob"}, {"dave", "qa"}, {"erin", "role:architect"}}) {
            login(voter[0], Arrays.copyOfRange(voter, 1, voter.length));
            assertTrue(voter[0], votingApi.findPendingRequestsForUser(null, null, null).getResult().contains(approval));
        }
        // zed's developers group is not in the schema, so the request is not listed for him.
        login("zed", "developers");
        assertFalse(votingApi.findPendingRequestsForUser(null, null, null).getResult().contains(approval));

        login("alice");
        // alice sees the request among her own, and its row names her as requester because it is
        // still pending.
        assertTrue(votingApi.findMyPendingPromotionRequestsMap(null, null, null).getResult().stream()
                .anyMatch(row -> approval.getBaseUuid().equals(row.get("uuid")) && "alice".equals(row.get("requestedBy"))));
        assertTrue(votingApi.findAllPendingRequests().contains(approval));
        approval.setRequiredVotes(2);
        // The same data listed twice with 2 required votes sums to 4.
        assertEquals(4, votingApi.getRequiredVotes(Arrays.asList(approval, approval)).intValue());
        // The record's process must be named service process; its promotion started before now,
        // and a limit of 100 leaves room for it.
        assertTrue(votingApi.findRunningPromotionRequests("service process", new Date(), 100).contains(record));
        assertEquals(Collections.singletonList(approval), votingApi.getApprovalData(record.getArtifactUuid(), approval.getStageDataUuid()));
    }

    @Test
    public void approvalHistoryQueries() {
        // The time in the name keeps the name-based history queries below to this test's records.
        ArtifactBase artifact = artifact(SERVICE, "Billing " + new Date().getTime());
        GovernanceRecord record = governed(artifact);
        Uuid firstPromotion = requested(record).getPromotionUuid();
        manageApi.cancelApproval(record);
        ApprovalData second = requested(record);
        vote(second, "bob", false);

        Uuid uuid = artifact.get_uuid();
        List<ApprovalHistoryRecord> all = approvalApi.getAllApprovalHistoryRecords(uuid);
        // Records come oldest first: the cancelled first promotion, then the rejected second one.
        assertEquals(Arrays.asList(ApprovalStatus.CANCELLED, ApprovalStatus.REJECTED), Arrays.asList(all.get(0).getStatus(), all.get(1).getStatus()));
        assertTrue(approvalApi.getAllApprovalHistoryRecords(uuid, stage("draft")).isEmpty());
        // The first record is found again by its promotion uuid, the second by its id.
        assertSame(all.get(0), approvalApi.getApprovalHistoryRecord(uuid, firstPromotion));
        assertSame(all.get(1), approvalApi.getHistoryData(all.get(1).getId(), ApprovalHistoryRecord.class));
        // From the epoch with room for 5, both records come back; a limit of 1 cuts the list to
        // one.
        assertEquals(all, approvalApi.getApprovalHistoryRecords(artifact.get_name(), new Date(0), 5));
        assertEquals(1, approvalApi.getApprovalHistoryRecords(artifact.get_name(), new Date(), 1).size());
        // The history pairs each entry with its artifact on the left.
        assertSame(artifact, approvalApi.getApprovalHistory(uuid, null).get(0).getLeft());
        // The tree's runtime data is keyed by artifact uuid and holds the second promotion's data.
        assertTrue("with the promotion's actions", approvalApi.getRuntimeDataForGovernanceTree(uuid, second.getPromotionUuid())
                .get(uuid).contains(second));
    }
}
