/*
 * Pairs a group voter record with the responses gathered for it, and reports whether that group's
 * requirement is met by delegating to the record's vote count.
 */
package com.hp.systinet.platform.lifecycle.approval;

import java.util.HashSet;
import java.util.Set;

/**
 * GroupVotingStatus holds voting schema and votes, for the group.
 */
public class GroupVotingStatus {

    private ApprovalStateDataRecordGroup votingSchema;
    private Set<ApprovalResponse> votes = new HashSet<ApprovalResponse>();

    public GroupVotingStatus() {
        super();
    }

    /**
     * Keeps the given set itself, not a copy, so later changes to it affect getApprovalGranted.
     */
    public GroupVotingStatus(ApprovalStateDataRecordGroup votingSchema,
                             Set<ApprovalResponse> votes) {
        this.votingSchema = votingSchema;
        this.votes = votes;
    }

    public ApprovalStateDataRecordGroup getVotingSchema() {
        return votingSchema;
    }

    public void setVotingSchema(ApprovalStateDataRecordGroup votingSchema) {
        this.votingSchema = votingSchema;
    }

    public Set<ApprovalResponse> getVotes() {
        return votes;
    }

    public void setVotes(Set<ApprovalResponse> votes) {
        this.votes = votes;
    }

    /**
     * Recomputed on every call; throws NullPointerException when no voting schema has been set, as
     * after the no-argument constructor.
     */
    public Boolean getApprovalGranted() {
        return votingSchema.isThereEnoughVotes(votes);
    }

    @Override
    public String toString() {
        return "GroupVotingStatus{" +
                "votingSchema=" + votingSchema +
                ", votes=" + votes +
                '}';
    }
}
