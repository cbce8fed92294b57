/*
 * Pairs a role voter record with the responses gathered for it, and reports whether that role's
 * requirement is met by delegating to the record's vote count.
 */
package com.hp.systinet.platform.lifecycle.approval;

import java.util.HashSet;
import java.util.Set;

/**
 * RoleVotingStatus holds voting schema and votes, for the role.
 */
public class RoleVotingStatus {

    private ApprovalStateDataRecordRole votingSchema;
    private Set<ApprovalResponse> votes = new HashSet<ApprovalResponse>();

    public RoleVotingStatus() {
        super();
    }

    /**
     * Keeps the given set itself, not a copy, so later changes to it affect getApprovalGranted.
     */
    public RoleVotingStatus(ApprovalStateDataRecordRole votingSchema,
                            Set<ApprovalResponse> votes) {
        this.votingSchema = votingSchema;
        this.votes = votes;
    }

    public ApprovalStateDataRecordRole getVotingSchema() {
        return votingSchema;
    }

    public void setVotingSchema(ApprovalStateDataRecordRole votingSchema) {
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
        return "RoleVotingStatus{" +
                "votingSchema=" + votingSchema +
                ", votes=" + votes +
                '}';
    }
}
