package com.hp.systinet.platform.lifecycle.approval;

import com.hp.systinet.security.role.Principal;

import java.util.Set;

/**
 * ApprovalStateDataRecord subclass for voter of type role.
 */
public class ApprovalStateDataRecordRole extends
        ApprovalStateDataRecord {

    /**
     * Counts the responses from holders of this role against the required votes.
     */
    @Override
    public Boolean isThereEnoughVotes(
            Set<ApprovalResponse> responses) {
        // type filter approval response based on the name of the role
        if (getRequiredVotes().intValue() > 0) {
            // A response counts once if its role names contain this role's name. With 2 required
            // and only one matching response, the result is FALSE.
            int positiveVotesFromRole = 0;
            for (ApprovalResponse approvalResponse : responses) {
                if (approvalResponse.getRoleNames().contains(getName())) {
                    positiveVotesFromRole += 1;
                }
            }
            if (positiveVotesFromRole >= getRequiredVotes().intValue()) {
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
        ApprovalStateDataRecordRole clone = new ApprovalStateDataRecordRole();
        clone.setRequiredVotes(getRequiredVotes());
        clone.setName(getName());
        clone.setPassiveTimeout(getPassiveTimeout());
        clone.createPassiveExpiresOn();
        return clone;
    }

    @Override
    public Principal getPrincipal() {
        return Principal.getRolePrincipal(getName());
    }
}
