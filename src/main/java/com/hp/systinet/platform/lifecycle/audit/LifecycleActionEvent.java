/*
 * Audit event enum with one constant, START; its base descriptor is built once from base id 15030
 * and category lifecycle.automatic-action.
 */
package com.hp.systinet.platform.lifecycle.audit;

import com.hp.systinet.audit.EventBaseDescriptor;

public enum LifecycleActionEvent {

    START;

	public static final String CATEGORY = "lifecycle.automatic-action";
	public static final long BASE_ID = 15030L;
	private static final EventBaseDescriptor BASE = new EventBaseDescriptor(BASE_ID, CATEGORY);
	
	public static EventBaseDescriptor getBaseDescriptor() {
		return BASE;
	}

}
