/*
 * Audit events GOVERN and UNGOVERN share one base descriptor, built once from base id 15000 and
 * category lifecycle.artifact.
 */
package com.hp.systinet.platform.lifecycle.audit;

import com.hp.systinet.audit.EventBaseDescriptor;

public enum LifecycleGovernaceEvent {

    GOVERN, UNGOVERN;

	public static final String CATEGORY = "lifecycle.artifact";
	public static final long BASE_ID = 15000L;
	private static final EventBaseDescriptor BASE = new EventBaseDescriptor(BASE_ID, CATEGORY);
	
	public static EventBaseDescriptor getBaseDescriptor() {
		return BASE;
	}

}
