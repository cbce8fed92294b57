package com.hp.systinet.platform.lifecycle.manualtask;

/**
 * State of the task.
 *
 */
public enum TaskState {

    /**
     * Pending tasks ~ task are not completed.
     */
	PENDING,

    /**
     * Completed tasks ~ task are approved or rejected.
     */
	COMPLETED,

    /**
     * All tasks ~ there is no state filtering.
     */
    ALL;

}
