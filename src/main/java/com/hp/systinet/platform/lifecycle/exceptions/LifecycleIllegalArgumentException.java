/*
 * Lifecycle error subtype that takes a localized reason and no underlying cause.
 */
package com.hp.systinet.platform.lifecycle.exceptions;

import org.hp.systinet.localization.L10n;

public class LifecycleIllegalArgumentException extends LifecycleException {

	public LifecycleIllegalArgumentException(L10n reason) {
		super(reason);
	}
}
