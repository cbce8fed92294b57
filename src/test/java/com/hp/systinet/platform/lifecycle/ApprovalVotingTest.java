/*
 * Exercises approval voting on a governance record that is in the middle of a promotion. The setup
 * starts a promotion in stage review and builds approval data from a definition that requires
 * three votes, with user bob, group qa and role architect as voters. Each test logs in as some
 * user, asks whether that user may vote, records votes through the vote helper, and then checks
 * whether the approval can promote or has failed. The helper follows the order a caller must keep:
 * check the approver, add the response, then recompute the promotion flag.
 */
package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalResponse;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordGroup;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordRole;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordUser;
import com.hp.systinet.platform.lifecycle.approval.GroupVotingStatus;
import com.hp.systinet.platform.lifecycle.approval.RoleVotingStatus;
import com.hp.systinet.platform.lifecycle.approval.UserVotingStatus;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.util.PropertiesUtil;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import static com.hp.systinet.platform.lifecycle.ProcessModelTest.voter;
import static org.junit.Assert.*;

public class ApprovalVotingTest extends TestSupport {

    private GovernanceRecord record;
    private ApprovalData approval;

    /**
     * Runs before every test, so each test gets a fresh record and approval. The promotion must be
     * started before createPromotionData, because the first test expects the approval to carry the
     * record's promotion uuid.
     */
    @Before
    public void startApproval() {
        ArtifactBase artifact = artifact(SERVICE, "Billing");
        record = new GovernanceRecord();
        record.setArtifactUuid(artifact.get_uuid());
        record.setRootArtifactUuid(artifact.get_uuid());
        record.setState(stage("review"));
        record.startPromotion(artifact, new Date(), PropertiesUtil.newUuid(), false);

        ApprovalStateData definition = new ApprovalStateData();
        // Three votes are required, and one voter of each kind is defined.
        definition.setRequiredVotes(3);
        definition.getVoters().add(voter(new ApprovalStateDataRecordUser(), "bob", 1));
        definition.getVoters().add(voter(new ApprovalStateDataRecordGroup(), "qa", 1));
        definition.getVoters().add(voter(new ApprovalStateDataRecordRole(), "architect", 1));
        approval = (ApprovalData) definition.createPromotionData(record);
    }

    /**
     * Records a vote the way the approval expects it. The response must first pass checkApprover,
     * then it is added to the responses, and only then is canPromote recomputed; a flag that is
     * not recomputed would not reflect the new response.
     */
    private ApprovalResponse vote(String user, boolean yes) {
        ApprovalResponse response = new ApprovalResponse(user, yes);
        assertTrue(approval.checkApprover(response));
        approval.getResponses().add(response);
        approval.setCanPromote(approval.updateCanTransfer());
        return response;
    }

    @Test
    public void votesOfUserGroupAndRoleApprove() {
        assertFalse(approval.getCanPromote());
        assertEquals(record.getPromotionUuid(), approval.getPromotionUuid());

        login("bob", "qa");
        assertTrue(approval.canUserVote());
        ApprovalResponse bobs = vote("bob", true);
        // Bob's response picks up the logged-in user's group names, here qa, which is how a single
        // yes counts for the group as well as the user.
        assertEquals(set("qa"), bobs.getGroupNames());
        assertFalse("user and group count, the role is missing", approval.getCanPromote());
        // Logging in again as BOB shows that the one-vote check ignores the case of the user name.
        login("BOB", "qa");
        assertFalse("one vote each, whatever the case", approval.canUserVote());

        // Carol's only membership is the architect role, so her yes supplies the one vote still
        // missing and promotion becomes possible.
        login("carol", "role:architect");
        assertTrue(approval.canUserVote());
        vote("carol", true);
        assertTrue(approval.getCanPromote());

        UserVotingStatus user = approval.getUsersStatus().iterator().next();
        assertSame(bobs, user.getVote());
        GroupVotingStatus group = approval.getGroupsStatus().iterator().next();
        assertTrue(group.getApprovalGranted());
        RoleVotingStatus role = approval.getRolesStatus().iterator().next();
        assertEquals(1, role.getVotes().size());
        assertFalse(approval.checkFailed());
    }

    @Test
    public void aNegativeVoteFailsTheApproval() {
        // One user who is bob, in qa and holding the architect role covers all three required
        // votes with a single yes.
        login("bob", "qa", "role:architect");
        vote("bob", true);
        assertTrue("bob counts as user, group and role", approval.getCanPromote());
        login("dave", "qa");
        // A single no from another qa member turns canPromote back off and marks the approval as
        // failed.
        vote("dave", false);
        assertFalse(approval.getCanPromote());
        assertTrue(approval.checkFailed());
    }

    @Test
    public void onlyVotersMayVoteWhileInTransition() {
        login("dave", "developers", "role:guest");
        assertFalse(approval.canUserVote());
        assertFalse("the response is for someone else", approval.checkApprover(new ApprovalResponse("bob", true)));

        login("bob");
        // Once the record's promotion is stopped, even bob, a listed voter, may no longer vote.
        record.stopPromotion();
        assertFalse(approval.canUserVote());
    }
}
