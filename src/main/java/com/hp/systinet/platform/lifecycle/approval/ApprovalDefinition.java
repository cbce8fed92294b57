/*
 * Exposes the vote threshold and voter records of an approval step.
 */
package com.hp.systinet.platform.lifecycle.approval;

import java.util.Set;

public interface ApprovalDefinition {
    Integer getRequiredVotes();

    Set<ApprovalStateDataRecord> getVoters();
}
