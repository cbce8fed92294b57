package com.hp.systinet.platform.lifecycle.eventing;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;

/**
 * Defines event listener interface that should be implemented by listeners handling lifecycle event notifications.
 */
public interface LifecycleEventListener {

    /**
     * Call context keys. Each name states the lifecycle behaviour it controls. Renaming a string
     * stops matching values already stored under the old key.
     */
    public final static String CCTX_NOTIFICATION_DISABLED = "callcontext.lifecycle.notification.disabled";
    public final static String CCTX_AUTOMATIC_ACTION_IN_THE_SAME_TX = "callcontext.lifecycle.automaticaction.runinthesametx";
    public final static String CCTX_VALIDATION_DISABLED = "callcontext.lifecycle.validation.disabled";

    /**
     * This method is called with the event to process.
     *
     * @param eventType event type to process
     * @param artifact  involved artifact
     */
    void onEvent(LifecycleEventType eventType, GovernanceRecord artifact);
}
