/*
 * Audit events CREATE, UPDATE and DELETE share one base descriptor, built once from base id 15500
 * and category lifecycle.process.
 */
package com.hp.systinet.platform.lifecycle.audit;

import com.hp.systinet.audit.EventBaseDescriptor;

public enum LifecycleProcessEvent {

    CREATE, UPDATE, DELETE;

	public static final String CATEGORY = "lifecycle.process";
	public static final long BASE_ID = 15500L;
	private static final EventBaseDescriptor BASE = new EventBaseDescriptor(BASE_ID, CATEGORY);
	
	public static EventBaseDescriptor getBaseDescriptor() {
		return BASE;
	}

}
