/*
 * Six promotion and approval-request audit events share one base descriptor, built once from base
 * id 15700 and category lifecycle.approval, returned by getBaseDescriptor.
 */
package com.hp.systinet.platform.lifecycle.audit;

import com.hp.systinet.audit.EventBaseDescriptor;

public enum LifecyclePromotionEvent {

    PROMOTION_START, PROMOTION_END, PROMOTION_FAILED, PROMOTION_CANCELLED, REQUEST_APPROVED, REQUEST_DENIED;

	public static final String CATEGORY = "lifecycle.approval";
	public static final long BASE_ID = 15700L;
	private static final EventBaseDescriptor BASE = new EventBaseDescriptor(BASE_ID, CATEGORY);
	
	public static EventBaseDescriptor getBaseDescriptor() {
		return BASE;
	}

}
