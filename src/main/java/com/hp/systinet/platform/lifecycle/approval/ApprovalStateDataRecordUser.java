/*
 * Voter record that names a single user; its vote test looks for that user's own response, and its
 * clones reset the passive expiry from the timeout.
 */
package com.hp.systinet.platform.lifecycle.approval;

import com.hp.systinet.security.role.Principal;

import java.util.Set;

/**
 * ApprovalStateDataRecord subclass for voter of type user.
 */
public class ApprovalStateDataRecordUser extends
        ApprovalStateDataRecord {

    @Override
    public Boolean isThereEnoughVotes(Set<ApprovalResponse> responses) {
        if (getRequiredVotes().intValue() > 0) {
            for (ApprovalResponse approvalResponse : responses) {
                // One response whose user name equals this name is enough, whatever value above 0
                // requiredVotes has: with requiredVotes 3 and one matching response the result is
                // TRUE.
                if (approvalResponse.getUserName().equals(getName())) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public Object clone() {
        ApprovalStateDataRecordUser clone = new ApprovalStateDataRecordUser();
        clone.setRequiredVotes(getRequiredVotes());
        clone.setName(getName());
        clone.setPassiveTimeout(getPassiveTimeout());
        clone.createPassiveExpiresOn();
        return clone;
    }

    @Override
    public Principal getPrincipal() {
        return Principal.getUserPrincipal(getName());
    }

}
