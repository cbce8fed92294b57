/*
 * Pairs a user voter record with that user's single response and, unlike the group and role status
 * holders, computes no approval result itself.
 */
package com.hp.systinet.platform.lifecycle.approval;

public class UserVotingStatus {
    private ApprovalStateDataRecordUser votingSchema;
    /**
     * Holds one response rather than a set; it stays null until the constructor or setVote
     * supplies one.
     */
    private ApprovalResponse vote;

    public UserVotingStatus() {
        super();
    }

    public UserVotingStatus(ApprovalStateDataRecordUser votingSchema,
                            ApprovalResponse vote) {
        this.votingSchema = votingSchema;
        this.vote = vote;
    }

    public ApprovalStateDataRecordUser getVotingSchema() {
        return votingSchema;
    }

    public void setVotingSchema(ApprovalStateDataRecordUser votingSchema) {
        this.votingSchema = votingSchema;
    }

    public ApprovalResponse getVote() {
        return vote;
    }

    public void setVote(ApprovalResponse vote) {
        this.vote = vote;
    }

    @Override
    public String toString() {
        return "UserVotingStatus{" +
                "votingSchema=" + votingSchema +
                ", vote=" + vote +
                '}';
    }
}
