package com.hp.systinet.platform.lifecycle.approval;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;

/**
 * Approval lifecycle operations on a governance record: start, cancel, fail, roll back and
 * approve.
 */
public interface ManageApprovalApi {

    /**
     * Starts approval process.
     * @param governance governance to be processed
     * @throws LifecycleException if the approval cannot be started
     */
    void startApproval(final GovernanceRecord governance) throws LifecycleException;

    /**
     * Cancels approval.
     * @param gov governance to be processed
     */
    void cancelApproval(final GovernanceRecord gov);

    /**
     * Fails approval.
     * @param gov governance to be processed
     */
    void approvalFailed(final GovernanceRecord gov);

    /**
     * Starts rollback of the process request.
     * @param gov governance to be processed
     * @throws LifecycleException if the rollback cannot be started
     */
    void startRollback(final GovernanceRecord gov) throws LifecycleException;

    /**
     * Approves the governance record.
     *
     * @param record to be processed
     * @return true if state transition is done, false if transition should be rejected
     */
    boolean approve(GovernanceRecord record);
}
