/*
 * Lifecycle events: next-stage selection, policy validation, and the start, finish, failure or
 * cancellation of promotions and rollbacks.
 */
package com.hp.systinet.platform.lifecycle.eventing;

/**
 * Describe possible event types for mLCMS.
 */
public enum LifecycleEventType {

    NEXT_STAGE_SELECTED,

    PROMOTION_STARTED,
    PROMOTION_FINISHED,
    PROMOTION_FAILED,
    PROMOTION_CANCELLED,

    PROMOTION_POLICIES_VALIDATED,

    ROLLBACK_STARTED,
    ROLLBACK_FINISHED,
    ROLLBACK_FAILED,
    ROLLBACK_CANCELLED
}
