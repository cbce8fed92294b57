/*
 * Distinct lifecycle error subtype whose only constructor takes a localized reason.
 */
package com.hp.systinet.platform.lifecycle.exceptions;

import org.hp.systinet.localization.L10n;

public class TaskIsNotTrackedException extends LifecycleException {

	public TaskIsNotTrackedException(L10n reason) {
		super(reason);
	}

}
