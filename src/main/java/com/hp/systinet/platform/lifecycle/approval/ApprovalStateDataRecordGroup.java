package com.hp.systinet.platform.lifecycle.approval;

import com.hp.systinet.security.role.Principal;

import java.util.Set;

/**
 * ApprovalStateDataRecord subclass for voter of type group.
 *
 */
public class ApprovalStateDataRecordGroup
        extends ApprovalStateDataRecord {

    /**
     * Counts the responses from members of this group against the required votes.
     */
    @Override
    public Boolean isThereEnoughVotes(Set<ApprovalResponse> responses) {
        // type filter approval response based on the name of the group
        if (getRequiredVotes().intValue() > 0) {
            // A response counts once if its group names contain this group's name. With 2 required
            // and three responses, two of them from the group, the result is TRUE.
            int positiveVotesFromGroup = 0;
            for (ApprovalResponse approvalResponse : responses) {
                if (approvalResponse.getGroupNames().contains(getName())) {
                    positiveVotesFromGroup += 1;
                }
            }
            if (positiveVotesFromGroup >= getRequiredVotes().intValue()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
        // Reached when required votes are 0 or less. An empty response set then still passes.
        return Boolean.TRUE;
    }

    /**
     * Copies name, required votes and timeout only. The id stays 0 and the expiry is recomputed
     * from now.
     */
    @Override
    public Object clone() {
        ApprovalStateDataRecordGroup clone = new ApprovalStateDataRecordGroup();
        clone.setRequiredVotes(getRequiredVotes());
        clone.setName(getName());
        clone.setPassiveTimeout(getPassiveTimeout());
        clone.createPassiveExpiresOn();
        return clone;
    }

    @Override
    public Principal getPrincipal() {
        return Principal.getGroupPrincipal(getName());
    }
}
