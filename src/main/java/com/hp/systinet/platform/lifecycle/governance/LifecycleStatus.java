package com.hp.systinet.platform.lifecycle.governance;

/**
 * fromString matches constant names exactly, so renaming a constant changes which strings are
 * accepted.
 */
public enum LifecycleStatus {

    /**
     * The main process and all sub processes are finished
     */
    APPROVED,
    /**
     * Workflow has been rejected by someone
     */
    REJECTED,
    /**
     * Some problem occur
     */
    FAILED,
    /**
     * All processes running and all governance flow is in the cuncurrent node
     */
    VOTING,
    /**
     * At least one task is approved by a non-approved alternative
     * (Originally the task is not approved, but since it's alternative (e.g. QC replaces CMO)part is the task its process instance is approved already)
     */
    INPROGRESS;

    /**
     * Null maps to null. Any other string must equal a constant name, including case, or valueOf
     * throws IllegalArgumentException. For example, "VOTING" gives VOTING, while "voting" and ""
     * both throw.
     */
    public static LifecycleStatus fromString(String status) {
        return status == null ? null : LifecycleStatus.valueOf(status);
    }
}
